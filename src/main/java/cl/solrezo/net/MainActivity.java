/*
 * Main screen with four tabs that also owns the message client. StartMqttSvr subscribes the client
 * to every group and to the user's own uid. OnRecvMsg then runs on the client's thread, updates
 * the per-group records in GroupRefInfo and posts a refresh to the UI thread. GroupAdapter draws
 * the group list from those records. The chat screen held in GObject.gGroupChat or gUserChat
 * reloads when the incoming key equals its mKey.
 */
package cl.solrezo.net;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.adpter.ContactAdapter;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.GroupRefreshInfo;
import cl.solrezo.net.bean.MessageInfo;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.common.ViewHolder;
import cl.solrezo.net.view.fragment.Fragment_Profile;
import cl.solrezo.net.view.fragment.Fragment_Pubadv;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * 主界面: 群聊、通讯录、公告、我 四个页签。创建消息客户端, 订阅用户的群和自己的uid(私聊),
 * 收到消息时更新群的未读数、最后消息, 并刷新群列表和打开着的聊天界面。
 */
public class MainActivity extends ThreadLoadActivity implements MqttJni.OnRecvMqttMsg {

	public static MainActivity mMainActivity = null;
	/** 每个群(gid)的未读数、最后一条消息和时间; 消息线程和界面线程都会访问 */
	public static Map<String, GroupRefreshInfo> GroupRefInfo = new ConcurrentHashMap<String, GroupRefreshInfo>();

	/**
	 * Parallel arrays: index i of each array is the same tab, and i is the idx that ShowTab takes.
	 */
	private static final int[] TAB_IDS = { R.id.tab_group, R.id.tab_contact, R.id.tab_notice, R.id.tab_me };
	private static final String[] TAB_TITLES = { "群聊", "通讯录", "公告", "我" };
	private GroupAdapter mGroupAdapter = null;
	private ContactAdapter mContactAdapter = null;
	private Fragment_Pubadv mPubadv = null;
	private Fragment_Profile mProfile = null;
	/**
	 * Stays null when no login reply exists, and then onDestroy releases nothing.
	 */
	private MqttJni mClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout goes in first because initControl and initData look up views by id.
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
		mMainActivity = this;
		StartMqttSvr();
	}

	@Override
	protected void initControl() {
		ShowView(R.id.img_back, View.GONE);
		ListView lv = (ListView) findViewById(R.id.lv_group);
		mGroupAdapter = new GroupAdapter();
		lv.setAdapter(mGroupAdapter);
		lv.setOnItemClickListener(this);
		lv = (ListView) findViewById(R.id.lv_contact);
		mContactAdapter = new ContactAdapter(this, GObject.LoadUser());
		lv.setAdapter(mContactAdapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		OnChangeVersion();
		ShowTab(0);
	}

	@Override
	protected void setListener() {
		for (int id : TAB_IDS) {
			SetClickEvent(id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws unread counts that ChatActivity.onResume may have reset to 0 while this screen
		// was hidden.
		mGroupAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// 只释放自己创建的客户端, 新的主界面可能已经换了一个
		if (mClient != null && GObject.g_object == mClient) {
			mClient.Stop();
			mClient.FreeLib();
			GObject.g_object = null;
		}
		if (mMainActivity == this) {
			mMainActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		for (int idx = 0; idx < TAB_IDS.length; idx++) {
			if (v.getId() == TAB_IDS[idx]) {
				ShowTab(idx);
				return;
			}
		}
		super.onClick(v);
	}

	/**
	 * 切换页签: 0群聊 1通讯录 2公告 3我; 公告和我两个Fragment第一次显示时才加入。
	 */
	public void ShowTab(int idx) {
		// idx must be 0 to 3, because it indexes both arrays directly.
		SetTitle(TAB_TITLES[idx]);
		ShowView(R.id.lv_group, idx == 0 ? 1 : View.GONE);
		ShowView(R.id.lv_contact, idx == 1 ? 1 : View.GONE);
		ShowView(R.id.fl_fragment, idx >= 2 ? 1 : View.GONE);
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setBackgroundColor(i == idx ? 0xffd6d6dc : 0);
		}
		if (idx == 1) {
			mContactAdapter.notifyDataSetChanged();
		}
		// The list tabs run no fragment transaction, so the fragments keep their state and are
		// hidden together with their container.
		if (idx < 2) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Each fragment is added once and from then on only shown or hidden. Example: the first
		// open of tab 3 adds mProfile and, if tab 2 was visited before, hides mPubadv in the same
		// commit.
		if (idx == 2 && mPubadv == null) {
			mPubadv = new Fragment_Pubadv();
			ft.add(R.id.fl_fragment, mPubadv);
		}
		if (idx == 3 && mProfile == null) {
			mProfile = new Fragment_Profile();
			ft.add(R.id.fl_fragment, mProfile);
		}
		if (mPubadv != null) {
			if (idx == 2) ft.show(mPubadv); else ft.hide(mPubadv);
		}
		if (mProfile != null) {
			if (idx == 3) ft.show(mProfile); else ft.hide(mProfile);
		}
		ft.commit();
	}

	/**
	 * 有新版本时在"我"页签上显示标记
	 */
	public void OnChangeVersion() {
		ShowView(R.id.iv_newversion, CommonUtil.HaveNewVersion() ? 1 : View.GONE);
	}

	/**
	 * 群列表显示的群: 已退出(haveadd为0)的不显示
	 */
	private static List<GroupInfo> LoadJoinedGroup() {
		// Rebuilt on every call. The adapter and onItemClick rely on it giving the same order each
		// time, so that positions match.
		List<GroupInfo> ls = new ArrayList<GroupInfo>();
		for (GroupInfo g : GObject.LoadGroup()) {
			if (g.haveadd != 0) {
				ls.add(g);
			}
		}
		return ls;
	}

	/**
	 * synchronized makes the lookup and the insert one step, so the message thread and the UI
	 * thread never create two records for one gid. A group without messages gets an empty record.
	 */
	private static synchronized GroupRefreshInfo GetRefInfo(String gid) {
		GroupRefreshInfo refinfo = GroupRefInfo.get(gid);
		if (refinfo == null) {
			refinfo = new GroupRefreshInfo();
			refinfo.mStrGid = gid;
			GroupRefInfo.put(gid, refinfo);
		}
		return refinfo;
	}

	/**
	 * 连接消息服务器, 订阅用户的群和自己的uid(私聊消息)
	 */
	private void StartMqttSvr() {
		if (GObject.loginret == null) {
			return;
		}
		String uid = GObject.loginret.uid;
		// Only one client lives at a time: the global one is stopped and freed before it is
		// replaced.
		if (GObject.g_object != null) {
			GObject.g_object.Stop();
			GObject.g_object.FreeLib();
		}
		mClient = new MqttJni(this, uid, uid, GObject.pass);
		GObject.g_object = mClient;
		mClient.Start();
		for (GroupInfo g : GObject.LoadGroup()) {
			MqttJni.AddRecvGroup(GObject.getHandle(), g.gid);
		}
		// The own uid is subscribed too, because private messages arrive on that topic.
		MqttJni.AddRecvGroup(GObject.getHandle(), uid);
	}

	/**
	 * 在消息客户端的线程上调用: 主题是自己的uid时为私聊(会话键是发送者uid), 否则主题是群id。
	 */
	@Override
	public int OnRecvMsg(String clientid, long msgid, String topic, String message, int payloadlen, int retained) {
		final MessageInfo info = JSON.parseObject(message, MessageInfo.class);
		if (info == null) {
			return 0;
		}
		// Example: a topic equal to the own uid, with sender uid u2, gives key u2, which is the
		// key a private chat uses. Any other topic is a gid.
		final boolean bPrivate = GObject.isMyUid(topic);
		final String key = bPrivate ? info.uid : topic;
		if (!bPrivate) {
			GroupRefreshInfo refinfo = GetRefInfo(topic);
			ChatActivity chat = GObject.gGroupChat;
			// A message for the group whose chat is open leaves that group's unread count as it
			// is. Any other group's count rises by one.
			if (chat == null || !topic.equals(chat.mKey)) {
				refinfo.nAllCnt++;
			}
			refinfo.mStrLastMsg = TextUtils.isEmpty(info.newgameid) ? info.msg : "[红包]" + info.msg;
			refinfo.mStrLastTime = info.getTimeInfo();
		}
		// View work must run on the UI thread. The captured key and bPrivate choose which open
		// chat reloads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGroupAdapter.notifyDataSetChanged();
				ChatActivity chat = bPrivate ? GObject.gUserChat : GObject.gGroupChat;
				if (chat != null && key != null && key.equals(chat.mKey)) {
					chat.RefreshMsgList();
				}
			}
		});
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.lv_group) {
			// Recomputed with the same filter the adapter used, so position picks the row that was
			// tapped.
			GroupInfo g = LoadJoinedGroup().get(position);
			GObject.gSelectGroup = g;
			CommonUtil.launchActivity(this, ChatActivity.class, new BasicNameValuePair("GROUP_ID", g.gid));
		} else {
			UserInfo user = (UserInfo) mContactAdapter.getItem(position);
			// Tapping one's own entry does nothing. Other entries open a private chat with the
			// extras that ChatActivity.onCreate reads.
			if (!GObject.isMyUid(user.uid)) {
				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra("TYPE", 1);
				intent.putExtra("User_ID", user.uid);
				intent.putExtra("NAME", user.getUname());
				startActivity(intent);
			}
		}
	}

	class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return LoadJoinedGroup().size();
		}

		@Override
		public Object getItem(int position) {
			return LoadJoinedGroup().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_group, parent, false);
			}
			GroupInfo g = LoadJoinedGroup().get(position);
			// Creates an empty record the first time a group is drawn, so refinfo is never null
			// here.
			GroupRefreshInfo refinfo = GetRefInfo(g.gid);
			TextView tvName = ViewHolder.get(convertView, R.id.tv_groupname);
			TextView tvMsg = ViewHolder.get(convertView, R.id.tv_lastmsg);
			TextView tvTime = ViewHolder.get(convertView, R.id.tv_lasttime);
			TextView tvCnt = ViewHolder.get(convertView, R.id.tv_unread);
			tvName.setText(g.getGname());
			tvMsg.setText(refinfo.mStrLastMsg);
			tvTime.setText(refinfo.mStrLastTime);
			tvCnt.setText("" + refinfo.nAllCnt);
			tvCnt.setVisibility(refinfo.nAllCnt > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
