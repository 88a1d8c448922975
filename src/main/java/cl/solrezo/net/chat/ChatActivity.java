/*
 * Chat screen for one conversation, keyed by mKey: a gid for a group chat or the peer's uid for a
 * private one. onResume registers the screen as GObject.gGroupChat or gUserChat, so that
 * MainActivity's message callback can reload it. onDestroy clears that slot only if it still
 * points here. Messages are never pushed into the list directly; RefreshMsgList always rereads the
 * stored records for mKey.
 */
package cl.solrezo.net.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.MainActivity;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.GroupRefreshInfo;
import cl.solrezo.net.bean.MessageInfo;
import cl.solrezo.net.bean.SearchMessageList;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.common.ViewHolder;
import cl.solrezo.net.dialog.PayToUesrDialog;
import cl.solrezo.net.view.activity.GroupSettingActivity;
import cl.solrezo.net.view.activity.GroupUserListActivity;
import cl.solrezo.net.view.activity.OpenGameActivity;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 聊天界面: 群聊(GROUP_ID)或私聊(TYPE=1, User_ID, NAME)。打开期间是GObject.gGroupChat或gUserChat,
 * 收到这个会话的消息时MainActivity调用RefreshMsgList。
 */
public class ChatActivity extends ThreadLoadActivity {

	/**
	 * Request code that ties onActivityResult to the member picker.
	 */
	private static final int REQ_SELECT_AT = 1001;
	/** 会话的记录键: 群聊是gid, 私聊是对方uid */
	public String mKey = "";
	public boolean bPrivate = false;
	private String mName = "";
	/** 发送时带上的@用户昵称 */
	private String mAtUser = "";
	/**
	 * Replaced as a whole on each refresh. The adapter and onItemClick read it by position.
	 */
	private List<MessageInfo> mMsgList = new ArrayList<MessageInfo>();
	private ChatMsgAdapter mMsgAdapter = null;
	private ListView lv_chatmsg = null;
	/**
	 * One shared task object, so removeCallbacks can cancel a pending delayed refresh before a new
	 * one is posted.
	 */
	private Runnable mRefreshTask = new Runnable() {
		@Override
		public void run() {
			RefreshMsgList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The conversation type and key come from the intent; a missing extra leaves mKey null.
		bPrivate = getIntent().getIntExtra("TYPE", 0) == 1;
		mKey = getIntent().getStringExtra(bPrivate ? "User_ID" : "GROUP_ID");
		setContentView(R.layout.activity_chat);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		ShowView(R.id.img_back, 1);
		lv_chatmsg = (ListView) findViewById(R.id.lv_chatmsg);
		mMsgAdapter = new ChatMsgAdapter();
		lv_chatmsg.setAdapter(mMsgAdapter);
		lv_chatmsg.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		if (bPrivate) {
			mName = getIntent().getStringExtra("NAME");
			SetTitle(mName);
			ShowView(R.id.btn_at, View.GONE);
			ShowView(R.id.btn_creategame, View.GONE);
			ShowView(R.id.img_setting, View.GONE);
			ShowView(R.id.btn_transfer, 1);
		} else {
			// A group chat needs its group in GObject.GroupInfos, or the screen closes at once. A
			// found group becomes gSelectGroup, which the @ button hands to the member list.
			GroupInfo group = GObject.GroupInfos.get(mKey);
			if (group == null) {
				ShowTip("该群已经被解散...");
				finish();
				return;
			}
			GObject.gSelectGroup = group;
			SetTitle(group.getGname());
		}
	}

	@Override
	protected void setListener() {
		SetClickEvent(R.id.img_back);
		SetClickEvent(R.id.btn_send);
		SetClickEvent(R.id.btn_at);
		SetClickEvent(R.id.btn_creategame);
		SetClickEvent(R.id.img_setting);
		SetClickEvent(R.id.btn_transfer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bPrivate) {
			GObject.gUserChat = this;
		} else {
			// 在群设置里退出了这个群, 回到这里时关闭
			GroupInfo group = GObject.GroupInfos.get(mKey);
			if (group != null && group.haveadd == 0) {
				finish();
				return;
			}
			// Registering here lets MainActivity reload this chat, and it stops unread counting
			// for this group while the registration lasts.
			GObject.gGroupChat = this;
			// Opening the group clears its unread badge in the main list.
			GroupRefreshInfo refinfo = MainActivity.GroupRefInfo.get(mKey);
			if (refinfo != null) {
				refinfo.nAllCnt = 0;
			}
		}
		// Reloads to pick up messages that arrived while the screen was paused.
		RefreshMsgList();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending delayed refresh, so it cannot run after the screen is gone.
		handler.removeCallbacks(mRefreshTask);
		// Each slot is cleared only if it still points here, since a newer chat screen may have
		// registered in the meantime.
		if (GObject.gGroupChat == this) {
			GObject.gGroupChat = null;
		}
		if (GObject.gUserChat == this) {
			GObject.gUserChat = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_send:
			SendMsg();
			break;
		case R.id.btn_at:
			GroupUserListActivity.gGroup = GObject.gSelectGroup;
			CommonUtil.launchActivityForResult(this, GroupUserListActivity.class, REQ_SELECT_AT,
					new BasicNameValuePair("ac", "selectuser"));
			break;
		case R.id.btn_creategame:
			CommonUtil.launchActivity(this, CreateGameActivity.class, new BasicNameValuePair("GROUP_ID", mKey));
			break;
		case R.id.img_setting:
			CommonUtil.launchActivity(this, GroupSettingActivity.class);
			break;
		case R.id.btn_transfer: {
			// A peer missing from GObject.Users gets a minimal UserInfo built from mKey and the
			// name from the intent, so the transfer dialog always has a target.
			UserInfo user = GObject.Users.get(mKey);
			if (user == null) {
				user = new UserInfo();
				user.uid = mKey;
				user.uname = mName;
			}
			PayToUesrDialog dlg = new PayToUesrDialog(this, null);
			dlg.setUser(user);
			dlg.show();
		}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void SendMsg() {
		String text = getInputText(R.id.et_sendmsg);
		// Text made only of whitespace is rejected before sending.
		if (text.trim().length() == 0) {
			ShowTip("请输入要发送的内容");
			return;
		}
		if (GObject.SendTextMsg(mKey, text, mAtUser)) {
			SetText(R.id.et_sendmsg, "");
			// The @ target applies to one message only, so it is cleared after a successful send.
			mAtUser = "";
			// 私聊消息不会从服务器返回, 客户端已经存在对方uid下
			if (bPrivate) {
				RefreshMsgList();
			}
		} else {
			ShowTip("发送失败");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_SELECT_AT && resultCode == RESULT_OK && data != null) {
			String nick = data.getStringExtra("selectnick");
			if (!TextUtils.isEmpty(nick)) {
				EditText et = (EditText) findViewById(R.id.et_sendmsg);
				// Appends "@nick " and moves the cursor to the end. A second pick adds another
				// mention to the text, but mAtUser keeps only the last nick.
				et.append("@" + nick + " ");
				et.setSelection(et.getText().length());
				mAtUser = nick;
			}
		}
	}

	/**
	 * 读取这个会话保存的最新50条消息
	 */
	public void RefreshMsgList() {
		try {
			// Reads the stored records for mKey with a limit of 50. Any failure is shown and
			// leaves the list unchanged.
			String json = MqttJni.ReadRecords(GObject.getHandle(), mKey, 50, 0);
			SearchMessageList ret = JSON.parseObject(json, SearchMessageList.class);
			if (ret != null && ret.ls != null) {
				mMsgList.clear();
				mMsgList.addAll(ret.ls);
				mMsgAdapter.notifyDataSetChanged();
				// Scrolls to the newest message at the bottom.
				lv_chatmsg.setSelection(mMsgList.size() - 1);
			}
		} catch (Exception evp) {
			CommonUtil.ShowException(evp);
		}
	}

	public void RefreshMsgListPostDelay(int ms) {
		// Debounces refreshes, because each call cancels the pending one. Example: calls at 0 ms
		// and at 100 ms with ms 300 give a single refresh at 400 ms.
		handler.removeCallbacks(mRefreshTask);
		handler.postDelayed(mRefreshTask, ms);
	}

	/**
	 * 点红包消息打开红包
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MessageInfo info = mMsgList.get(position);
		if (!TextUtils.isEmpty(info.newgameid)) {
			// Only red-packet messages react to a tap. GROUP_ID falls back to mKey when the
			// message has no gid, as in a private chat.
			CommonUtil.launchActivity(this, OpenGameActivity.class,
					new BasicNameValuePair("Game_ID", info.newgameid),
					new BasicNameValuePair("GROUP_ID", TextUtils.isEmpty(info.gid) ? mKey : info.gid),
					new BasicNameValuePair("User_ID", info.uid));
		}
	}

	class ChatMsgAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_chat_msg, parent, false);
			}
			MessageInfo info = mMsgList.get(position);
			TextView tvName = ViewHolder.get(convertView, R.id.tv_chatname);
			TextView tvTime = ViewHolder.get(convertView, R.id.tv_chattime);
			TextView tvMsg = ViewHolder.get(convertView, R.id.tv_chatmsg);
			tvName.setText(GObject.GetUsernickByUid(info.uid));
			tvTime.setText(info.getTimeInfo());
			tvMsg.setText(TextUtils.isEmpty(info.newgameid) ? info.msg : "[红包] " + info.msg);
			return convertView;
		}
	}
}
