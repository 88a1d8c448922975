/*
 * Shows every member of a group in a grid, either for browsing, where a tap opens a private chat,
 * or, when launched with the extra "ac" equal to "selectuser", for picking one member whose
 * nickname is returned to the caller. The group comes from the static gGroup field, which the
 * launcher sets before starting the screen. Cached members on that GroupInfo are shown directly.
 * Otherwise they are fetched from /app/getgroupuser.php, and the reply updates the group's ls list
 * and stores the raw JSON through MqttJni.
 */
package cl.solrezo.net.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.GroupUserList;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.chat.widght.ExpandGridView;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupUserListActivity extends ThreadLoadActivity implements
View.OnClickListener {
	private ExpandGridView gridview;
	private GridAdapter adapter;
	/**
	 * Set by the launching screen before start, and copied into group in onCreate.
	 */
	public static GroupInfo gGroup;
	public GroupInfo group;
	int m_total = 0;
	private TextView tv_groupname;
	private TextView txt_title;
	private ImageView img_back;
	/**
	 * True only when the intent carries "ac" = "selectuser"; this switches the title and what a
	 * tap on an avatar does.
	 */
	public boolean isSelectAtUser = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent is read before super.onCreate, so that initControl can pick the title from
		// isSelectAtUser.
		String ac = getIntent().getStringExtra("ac");
		if(ac!=null&&ac.equals("selectuser")){
			isSelectAtUser = true;
		}
		group = gGroup;
		setContentView(R.layout.activity_groupuserlist);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		if(isSelectAtUser){
			txt_title.setText("选择用户");
		}else{	
			txt_title.setText("聊天成员");
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		gridview = (ExpandGridView) findViewById(R.id.gridview);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
		// A null group, meaning gGroup was not set, closes the screen with result code 100.
		if (group == null) {
			Toast.makeText(this, "该群已经被解散...", Toast.LENGTH_SHORT).show();
			setResult(100);
			finish();
		} else {
			List<UserInfo> manbers = group.user;
			if(manbers!=null&&manbers.size()>0){
				m_total = manbers.size();
				showMembers(manbers);
			}else{
				RefreshGroupInfo();
			}
		}
	}

	public void RefreshGroupInfo() {
		// The gid is taken from GObject.gSelectGroup, not from group. The reply is applied only
		// when the two gids match.
		final String lastGid = GObject.gSelectGroup.gid;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gid", lastGid);
		HttpPost("/app/getgroupuser.php", params, new BaseJsonRes() {
			@Override
			public boolean onHttpRes(String json) {
				if (group == null)
					return false;
				GroupUserList ginfo = JSON.parseObject(json,
						GroupUserList.class);
				if (group.gid.equals(lastGid)) {
					// A missing ls becomes an empty list, so the size check below reads 0.
					if(ginfo.ls!=null){
						group.ls = ginfo.ls;
					}else{
						group.ls = new ArrayList<>();
					}
					
					if (ginfo.user != null) {
						MqttJni.WriteOneRecordEx(GObject.getHandle(),
								group.gid, "groupuserlist", json);
						// The fetched list is shown, but group.user keeps its old value.
						List<UserInfo> manbers =ginfo.user;
						m_total = manbers.size();
						showMembers(manbers);
					}
					if(group.ls==null||group.ls.size()==0){
						ShowView(R.id.rl_groupgoodlist,0);
					}else{
						ShowView(R.id.rl_groupgoodlist,1);
					}
				}
				return true;
			}
		});
	}

	private void showMembers(List<UserInfo> members) {
		if (members != null) {
			// Unlike the settings screen, the grid is not capped here: all members get a cell.
			adapter = new GridAdapter(this, members);
			gridview.setAdapter(adapter);
			gridview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (adapter.isInDeleteMode) {
							adapter.isInDeleteMode = false;
							adapter.notifyDataSetChanged();
							return true;
						}
						break;

					default:
						break;
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void setListener() {
		// onClick handles only img_back, so clicks on the other registered ids do nothing here.
		this.SetClickEvent(R.id.txt_cleargroupmsg);
		this.SetClickEvent(R.id.txt_exitgroup);
		this.SetClickEvent(R.id.txt_groupgoodval);
		this.SetClickEvent(R.id.rl_moreuseritem);
		img_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		}
	}
	
	/**
	 * Returns RESULT_OK with the chosen nickname under "selectnick", then closes.
	 */
	protected void SelectAtUser(String usernick){
		setResult(Activity.RESULT_OK,new Intent().putExtra("selectnick", usernick));
		finish();
	}
	
	private class GridAdapter extends BaseAdapter {
		public boolean isInDeleteMode;
		private List<UserInfo> objects;
		Context context;

		public GridAdapter(Context context, List<UserInfo> objects) {
			this.objects = objects;
			this.context = context;
			isInDeleteMode = false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_chatsetting_gridview, null);
			}
			ImageView iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar); 
			TextView tv_username = (TextView) convertView
					.findViewById(R.id.tv_username);

			// user and usernick are final so that the click listener bound to this cell can read
			// them.
			final UserInfo user = objects.get(position);

			final String usernick = user.getUserName();
			String useravatar = user.getUimg();
			tv_username.setText(usernick);
			CommonUtil.DisplayImage(useravatar, iv_avatar);
			iv_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In select mode any member, yourself included, can be picked. Otherwise your
					// own avatar does nothing, and other members open a chat with the telephone
					// passed as User_ID.
					if(isSelectAtUser){
						SelectAtUser(usernick);
					}else {
						if(!GObject.isMyUid(user.uid)){
							Intent intent = new Intent(GroupUserListActivity.this, ChatActivity.class);
							intent.putExtra("NAME",user.getUserName());
							intent.putExtra("TYPE",1);
							intent.putExtra("User_ID",user.getTelephone());
							startActivity(intent);
						}
					}
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			// Every member gets a cell; there is no cap.
			return objects.size();
		}

		@Override
		public Object getItem(int position) {
			return objects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

}
