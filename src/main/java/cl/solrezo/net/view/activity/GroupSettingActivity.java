/*
 * Shows the settings screen for the group held in GObject.gSelectGroup: its name and description,
 * a grid of up to 15 member avatars, and entries to clear local messages, leave the group, open
 * admin control, see all members and see the group's ls list. initData shows the members already
 * cached on the GroupInfo, or fetches them from /app/getgroupuser.php when there are none.
 * Pull-to-refresh runs the same fetch. A reply updates that shared GroupInfo (ls, user), stores
 * the raw JSON through MqttJni and rebuilds the grid adapter. Other screens get the group through
 * their static gGroup field, set just before launch.
 */
package cl.solrezo.net.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.GroupUserList;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.chat.widght.ExpandGridView;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupSettingActivity extends ThreadLoadActivity implements
		View.OnClickListener {
	private ExpandGridView gridview;
	private GridAdapter adapter;
	/**
	 * Count of the member list last shown; written on each load and not read in this class.
	 */
	int m_total = 0;
	ILoadingLayout startLabels,endLabels;
	private TextView tv_groupname;
	private GroupInfo group;
	PullToRefreshScrollView mRefreshView;
	private TextView txt_title;
	private ImageView img_back;
	/**
	 * Recomputed from group.adminuid on every load, then used both to show txt_groupctrl and to
	 * gate its click.
	 */
	boolean is_admin = false;
	/**
	 * Replaced by the fetched list on each reply that carries users, then stored on the group with
	 * setUser.
	 */
	List<UserInfo> members = new ArrayList<UserInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so that findViewById in initControl can find
		// the views.
		setContentView(R.layout.activity_groupsetting);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		mRefreshView = (PullToRefreshScrollView) findViewById(R.id.sw_refreshlist);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("聊天成员");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		tv_groupname = (TextView) findViewById(R.id.txt_groupname);
		gridview = (ExpandGridView) findViewById(R.id.gridview);
		
		if (mRefreshView != null) {
			mRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			// The (true, false) proxy sets the labels of the start (pull-down) header, and (false,
			// true) those of the end footer.
			startLabels = mRefreshView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel(getString(R.string.ptr_pull_to_refresh));
			startLabels.setReleaseLabel(getString(R.string.ptr_release_to_refresh));
			startLabels.setRefreshingLabel(getString(R.string.ptr_loading));
			endLabels = mRefreshView.getLoadingLayoutProxy(false, true);
			endLabels.setPullLabel(getString(R.string.ptr_pulldown_to_refresh));
			endLabels.setReleaseLabel(getString(R.string.ptr_releasedown_to_refresh));
			endLabels.setRefreshingLabel(getString(R.string.ptr_loading));
			mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override 
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					RefreshGroupInfo();
				}
			});
		} 
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
		// A null selection is treated as a dissolved group: a toast, result code 100 for the
		// caller, and the screen closes.
		group = GObject.gSelectGroup;
		if (group == null) {
			Toast.makeText(this, "该群已经被解散...", Toast.LENGTH_SHORT).show();
			setResult(100);
			finish();
		} else {
			String group_name = group.getGname();
			tv_groupname.setText(group_name);
			List<UserInfo> manbers = group.user;
			SetText(R.id.txt_groupadvmsg,group.getInfo());
			// Cached members are shown with no network call, and the admin entry and ls row are
			// set from the cache. With no members, the fetch reply sets them instead.
			if(manbers!=null&&manbers.size()>0){
				m_total = manbers.size();
				showMembers(manbers);

				is_admin = GObject.isMyUid(group.adminuid);
				ShowView(R.id.txt_groupctrl,is_admin?1:View.GONE);
				if(group.ls==null||group.ls.size()==0){
					ShowView(R.id.rl_groupgoodlist,0);
				}else{
					ShowView(R.id.rl_groupgoodlist,1);
				}
			}else{
				group = GObject.gSelectGroup;
				RefreshGroupInfo();
			}
		}
	}

	public void RefreshGroupInfo() {
		// The gid is captured at request time, and the reply is applied only if group still has
		// that gid, so a reply for another group is dropped.
		final String lastGid = GObject.gSelectGroup.gid;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gid", lastGid);
		HttpPost("/app/getgroupuser.php", params, new BaseJsonRes() {
			@Override
			public boolean onHttpRes(String json) {
				// Every reply ends the pull, whether or not it brings members to show.
				if (mRefreshView != null)
					mRefreshView.onRefreshComplete();
				if (group == null)
					return false;
				GroupUserList ginfo = JSON.parseObject(json,
						GroupUserList.class);
				if (group.gid.equals(lastGid)) {
					
					// ls is replaced even when the reply has no users. A missing ls becomes an
					// empty list, so the size checks below read 0.
					if(ginfo.ls!=null){
						group.ls = ginfo.ls;
					}else{
						group.ls = new ArrayList<>();
					}
					if (ginfo.user != null) {
						// The raw JSON is written under the group's gid with the key
						// "groupuserlist", but only when the reply has a user list.
						MqttJni.WriteOneRecordEx(GObject.getHandle(),
								group.gid, "groupuserlist", json);
						members = ginfo.user;
						is_admin = GObject.isMyUid(group.adminuid);
						ShowView(R.id.txt_groupctrl,is_admin?1:View.GONE);
						// Storing the list on the shared GroupInfo lets the next initData, and
						// GroupUserListActivity through gGroup, show it without fetching.
						group.setUser(members);
						
						m_total = members.size();
						showMembers(members);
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
			//显示查看全部群成员入口
			if(members.size()>15){
				ShowView(R.id.rl_moreuseritem,1);
				SetText(R.id.txt_allgroupcnt,"查看全部群成员("+members.size()+")");
			}else{
				ShowView(R.id.rl_moreuseritem,View.GONE);
			}
			// A new adapter is built on each call. The touch listener reads the adapter field, so
			// it always acts on the newest one.
			adapter = new GridAdapter(this, members);
			gridview.setAdapter(adapter);
			gridview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A press while in delete mode leaves that mode and consumes the touch.
						// Otherwise false lets the grid handle it as usual.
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
			if (mRefreshView != null) {
				// A load from the cache also ends any pull still running.
				mRefreshView.onRefreshComplete();
			}
		}
	}

	@Override
	protected void setListener() {
		this.SetClickEvent(R.id.txt_cleargroupmsg);
		this.SetClickEvent(R.id.txt_exitgroup);
		this.SetClickEvent(R.id.txt_groupgoodval);
		this.SetClickEvent(R.id.rl_moreuseritem);
		this.SetClickEvent(R.id.txt_groupctrl);
		img_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.txt_groupctrl:
			// Group control is the admin's: the entry shows only when is_admin.
			if(is_admin){
				CommonUtil.launchActivity(this, AllRecordActivity.class);
			}
			break;
		case R.id.txt_exitgroup:
			DoExitGroup();
			break;
		case R.id.rl_moreuseritem:
			ShowAllGroupUser();
			break;
		case R.id.txt_groupgoodval:
			ShowGroupGoodList();
			break;
		case R.id.txt_cleargroupmsg:
			// A return of 0 from DeleteRecord counts as success, and any other value as failure.
			int nRet = MqttJni.DeleteRecord(GObject.getHandle(), group.gid,"");
			if(nRet==0){
				ShowTip("清除消息成功");
			}else{
				ShowTip("清除消息失败");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 显示全部聊天用户
	 */
	public void ShowAllGroupUser() {
		// The static field is the hand-off to the next screen and must be set before launch;
		// GroupUserListActivity copies it in onCreate.
		GroupUserListActivity.gGroup = group;
		CommonUtil.launchActivity(this, GroupUserListActivity.class);
	}

	/**
	 * 显示群游资列表
	 */

	public void ShowGroupGoodList() {
		GroupGoodListActivity.gGroup = group;
		CommonUtil.launchActivity(this, GroupGoodListActivity.class);
	}

	public void DoExitGroup() {
		if (group != null) {
			// Success means a parsed reply with ret == 0. Then haveadd is reset, the group is
			// dropped from MqttJni and the screen closes. A null reply or any other ret shows an
			// error.
			final String lastGid = group.gid;
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("gid", lastGid);
			HttpPost("/app/exitgroup.php",params,new BaseJsonRes(){
				@Override
				public boolean onHttpRes(String json) {
					BaseRet obj = JSON.parseObject(json, BaseRet.class);
					if (obj != null && obj.ret != null && obj.ret == 0) {
						group.haveadd = 0;
						MqttJni.DelRecvGroup(GObject.getHandle(), lastGid);
						finish();
					}else{
						ShowErrorInfo(obj,"连接网络失败,请稍候重试");
					}
					return false;
				}
				
			});
		}
	}

	/**
	 * Binds member names and avatars into the grid, showing at most the first 15 members of the
	 * list it is given.
	 */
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
			// Recycled cells are reused, but their children are looked up and the click listener
			// is set again on each bind, so a recycled cell always acts for its current user.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_chatsetting_gridview, null);
			}
			ImageView iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar); 
			TextView tv_username = (TextView) convertView
					.findViewById(R.id.tv_username);
			ImageView view = (ImageView) convertView
					.findViewById(R.id.badge_delete);

			final UserInfo user = objects.get(position);

			String usernick = user.getUserName();
			String useravatar = user.getUimg();
			tv_username.setText(usernick);
			CommonUtil.DisplayImage(useravatar, iv_avatar);
			iv_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping your own avatar does nothing. Any other member opens a
					// private ChatActivity for that uid.
					if(!GObject.isMyUid(user.uid)){
						Intent intent = new Intent(GroupSettingActivity.this, ChatActivity.class);
						intent.putExtra("NAME",user.getUserName());
						intent.putExtra("TYPE",1);
						intent.putExtra("User_ID",user.getUid());
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			// Caps the grid at 15: a 40-member list yields 15 cells, and the rest are reached
			// through rl_moreuseritem.
			return objects.size()<= 15?objects.size():15;
		}

		@Override
		public Object getItem(int position) {
			return objects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since UserInfo gives the adapter no numeric key.
			return position;
		}

	}

}
