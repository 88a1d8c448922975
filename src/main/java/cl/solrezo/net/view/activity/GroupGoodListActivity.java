/*
 * Lists the entries of a group's rule list, one row per GroupJfRule showing its getval and payval
 * as money. The group is handed in through the static gGroup, which onCreate copies into group
 * before super.onCreate. initData either closes with a toast and result code 100 when group is
 * null, or builds the adapter when the rule list is non-empty. The back image finishes the
 * activity through onClick.
 */
package cl.solrezo.net.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cl.solrezo.net.R;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.GroupJfRule;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;

import java.util.List;

/**
 * 群游资列表界面
 **/
public class GroupGoodListActivity extends ThreadLoadActivity implements
		View.OnClickListener {

	private ImageView img_back;
	private TextView txt_title;

	public GroupInfo group;
	/**
	 * Static handoff set by the caller; it is read here but not reset, so it keeps pointing at the
	 * last group passed in.
	 */
	public static GroupInfo gGroup;
	// 显示游资的ListView
	public ListView nListView;
	private GroupGoodAdapter adapter;
	private TextView tv_groupname;
	/**
	 * Number of rules shown; it stays 0 when the list is null or empty.
	 */
	int m_total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// group is taken from the static before super.onCreate, and initData reads only this
		// field.
		group = gGroup;
		setContentView(R.layout.activity_groupgoodlist);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("聊天成员");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);

		nListView = (ListView) findViewById(R.id.lv_groupgoodlist);

	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
		// 群不存在时提示并关闭
		if (group == null) {
			Toast.makeText(GroupGoodListActivity.this, "该群已经被解散...",
					Toast.LENGTH_SHORT).show();
			// Result code 100 is set before finishing whenever there is no group.
			setResult(100);
			finish();
		} 
		else
		{
			List<GroupJfRule> rules = group.ls;
			// With a null or empty list, no adapter is set, the list stays blank and
			// m_total stays 0.
			if (rules != null && rules.size() > 0)
			{
				m_total = rules.size();
				showRules(rules);
			}
		}
	}

	private void showRules(List<GroupJfRule> rules) {

		if (rules != null) 
		{
			// The adapter wraps the same list object, so the rows reflect group.ls as it stands.
			adapter = new GroupGoodAdapter(GroupGoodListActivity.this, rules);
			nListView.setAdapter(adapter);
		}
	}

	@Override
	protected void setListener() {
		SetClickEvent(R.id.txt_cleargroupmsg);
		SetClickEvent(R.id.txt_exitgroup);
		SetClickEvent(R.id.txt_groupgoodval);
		SetClickEvent(R.id.rl_moreuseritem);

		// img_back is assigned in initControl, which must run before this. The other ids go
		// through SetClickEvent, while the back image is wired straight to this activity's
		// onClick.
		img_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back://返回
			finish();
			break;
		default:
			break;
		}
	}



	//------------------------------------------------------------------------------------
	/**
	 * 列表适配器，显示每条记录的领取值和支付值
	 */
	private class GroupGoodAdapter extends BaseAdapter
	{
		private List<GroupJfRule> objects;

		Context context;
		public boolean isInDeleteMode;

		public GroupGoodAdapter(Context context, List<GroupJfRule> objects)
		{
			this.objects = objects;
			this.context = context;
			isInDeleteMode = false;
		}

		@Override
		public View getView(final int position, View convertView , ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate( R.layout.item_groupgooditem, null);
			}

			// Views are found again on every call rather than cached. A missing id gives null and
			// is skipped, so that row simply lacks the value.
			TextView getval = (TextView) convertView.findViewById(R.id.tv_getval);
			TextView payval = (TextView) convertView.findViewById(R.id.tv_payval);
			GroupJfRule rule = objects.get(position);
			
			if(getval != null)
			{
				getval.setText(CommonUtil.GetMoneyFormat(rule.getval));
			}
			if(payval != null)
			{
				payval.setText(CommonUtil.GetMoneyFormat(rule.payval));
			}

			return convertView;
		}

		@Override
		public int getCount()
		{
			return objects.size();
		}

		@Override
		public Object getItem(int position)
		{
			return objects.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the row id.
			return position;
		}

	}
	//------------------------------------------------------------------------------------
}
