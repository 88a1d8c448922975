/*
 * Backs a contact list: the constructor sorts the given users in place with PinyinComparator, and
 * getView draws each row with a default avatar, the user's name and a catalog header letter. The
 * header is shown only when a row's first-spell letter differs from the previous row's, so users
 * sharing a letter must sit next to each other. getPositionForSection scans the same list for the
 * first user whose uppercased letter matches the requested section; getSections returns null and
 * getSectionForPosition returns 0.
 */
package cl.solrezo.net.adpter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cl.solrezo.net.R;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.common.PingYinUtil;
import cl.solrezo.net.common.PinyinComparator;
import cl.solrezo.net.common.ViewHolder;

import java.util.Collections;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	private List<UserInfo> UserInfos;
	private Context mContext;
	public ContactAdapter(Context mContext, List<UserInfo> UserInfos) {
		super();
		this.mContext = mContext;
		// The caller's list is kept by reference and sorted in place, so its order changes for the
		// caller too.
		this.UserInfos = UserInfos; 
		Collections.sort(UserInfos, new PinyinComparator());
	}
	@Override
	public int getCount() {
		return UserInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return UserInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfo user = UserInfos.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item, null);
		}
		ImageView ivAvatar = ViewHolder.get(convertView, R.id.contactitem_avatar_iv);
		TextView tvCatalog = ViewHolder.get(convertView, R.id.contactitem_catalog);
		TextView tvNick = ViewHolder.get(convertView, R.id.contactitem_nick);
		String catalog;
		// A null or empty name falls into the "#" catalog instead of being passed to the spelling
		// converter.
		if (TextUtils.isEmpty(user.getUname())) {
			catalog = "#";
		} else {
			catalog = PingYinUtil.converterToFirstSpell(user.getUname())
			.substring(0, 1);
		}
		// The first row has no predecessor, so it always shows its header.
		if (position == 0) {
			tvCatalog.setVisibility(View.VISIBLE);
			tvCatalog.setText(catalog);
		} else {
			UserInfo lastUser = UserInfos.get(position - 1);
			String lastCatalog;
			if (TextUtils.isEmpty(lastUser.getUname())) {
				lastCatalog = "#";
			} else {
				lastCatalog = PingYinUtil.converterToFirstSpell(lastUser.getUname())
						.substring(0, 1);
			}

			// For example, previous "Z" and current "Z" hides the header; setting GONE explicitly
			// matters because a recycled row may still have it visible.
			if (catalog.equals(lastCatalog)) {
				tvCatalog.setVisibility(View.GONE);
			} else {
				tvCatalog.setVisibility(View.VISIBLE);
				tvCatalog.setText(catalog);
			}
		}
		ivAvatar.setImageResource(R.drawable.head);
		tvNick.setText(user.getUname());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < UserInfos.size(); i++) {
			UserInfo user = UserInfos.get(i);
			String catalog;
			if (TextUtils.isEmpty(user.getUname())) {
				catalog = "#";
			} else {
				catalog = PingYinUtil.converterToFirstSpell(user.getUname()).substring(0, 1);
			}
			// The section int is compared as a char code, so 65 matches 'A'; if no user matches,
			// position 0 is returned.
			char firstChar = catalog.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i; 
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

}
