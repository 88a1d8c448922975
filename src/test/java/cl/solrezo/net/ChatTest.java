/*
 * Drives the chat screens end to end under Robolectric, with the logged-in app as user 10001 and a
 * second native MQTT client acting as user 10002. The peer is created per test by startPeer,
 * subscribes to group or user topics, and collects every payload it receives into got as
 * MessageInfo, which the tests poll with waitFor. Messages flow both ways: the app's send button
 * must reach the peer, and the peer's SendMsgEx must show up as rows in the chat list. The @After
 * hook frees the native peer so each test starts without a live second client.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.bean.MessageInfo;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.chat.CreateGameActivity;
import cl.solrezo.net.dialog.PayToUesrDialog;
import cl.solrezo.net.view.activity.GroupSettingActivity;

import com.alibaba.fastjson.JSON;
import com.solrezo.MqttJni;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen, group and private chat against a second user's own client, contacts, PubMessage. */
public class ChatTest extends AppTestBase {
	/**
	 * Filled from the peer's receive callback while the tests read its size in waitFor, so it uses
	 * a list that allows concurrent add and read without locking.
	 */
	private final List<MessageInfo> got = new CopyOnWriteArrayList<>();
	/**
	 * Native handle returned by MqttJni.Init; it stays 0 when a test never starts a peer, which is
	 * why freePeer checks it before calling Free.
	 */
	private long peer;

	@After
	public void freePeer() {
		if (peer > 0) MqttJni.Free(peer);
	}

	/** User 10002 (李四) as a native client of its own, holding the given topics. */
	private void startPeer(String... topics) {
		peer = MqttJni.Init(new MqttJni.OnRecvMqttMsg() {
			// Every payload the peer receives is parsed as a MessageInfo, so a test can check the
			// sender uid, the target uid and the text of what the app sent.
			public int OnRecvMsg(String clientid, long msgid, String topic, String message, int len, int retained) {
				got.add(JSON.parseObject(message, MessageInfo.class));
				return 0;
			}
		}, "10002", "");
		// Topics are added before StartEx, so the subscriptions exist once the connection is up: a
		// group id such as "1" catches group chat, and a uid such as "10002" catches private
		// messages.
		for (String t : topics) MqttJni.AddRecvGroup(peer, t);
		// The start call must answer 0, or the test fails at once instead of timing out later in
		// waitFor.
		assertEquals(0, MqttJni.StartEx(peer, 5));
	}

	private static String cell(ListView lv, int pos, int id) {
		// Draws a fresh row through the adapter instead of reading on-screen children, so rows can
		// be checked even though the list has had no layout pass.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private static Intent started(Activity a, Class<?> cls) {
		// Takes the next queued start intent from the activity's shadow and fails if it targets
		// another class. For example, started(chat, CreateGameActivity.class) returns the intent,
		// so the caller can read its extras.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static ActivityController<ChatActivity> open(MainActivity main, int list, int pos) {
		ListView lv = (ListView) main.findViewById(list);
		// The tap only queues an intent; the chat screen is built from that intent and taken
		// through create, start and resume by setup().
		lv.performItemClick(null, pos, pos);
		return Robolectric.buildActivity(ChatActivity.class, started(main, ChatActivity.class)).setup();
	}

	@Test
	public void groupChatBothWaysAndStored() {
		MainActivity main = login("13800000001", "123456");
		assertSame(main, MainActivity.mMainActivity);
		// The new-version marker shows after login and hides only once loginret.andversion is set
		// and OnChangeVersion runs.
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_newversion).getVisibility());
		GObject.loginret.andversion = "1.0.0";
		main.OnChangeVersion();
		assertEquals(View.GONE, main.findViewById(R.id.iv_newversion).getVisibility());
		ListView groups = (ListView) main.findViewById(R.id.lv_group);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals("邻居畅聊一群", cell(groups, 0, R.id.tv_groupname));
		startPeer("1");

		ActivityController<ChatActivity> c = open(main, R.id.lv_group, 0);
		ChatActivity chat = c.get();
		assertSame(chat, GObject.gGroupChat);
		assertEquals("1", GObject.gSelectGroup.gid);
		ListView lv = (ListView) chat.findViewById(R.id.lv_chatmsg);
		// Text made only of spaces counts as empty: nothing is sent, and a toast asks for content.
		type(chat, R.id.et_sendmsg, "  ");
		click(chat, R.id.btn_send);
		assertEquals("请输入要发送的内容", ShadowToast.getTextOfLatestToast());
		type(chat, R.id.et_sendmsg, "大家好");
		click(chat, R.id.btn_send);
		// The peer has to receive the text with the sender uid 10001, and the app's own message
		// then arrives back as the first chat row.
		waitFor("the peer gets the text", () -> got.size() == 1);
		assertEquals("大家好", got.get(0).msg);
		assertEquals("10001", got.get(0).uid);
		waitFor("own text back in the chat", () -> lv.getAdapter().getCount() == 1);

		// The peer publishes on topic "1", the group id, so its text becomes row 2 and carries the
		// peer's nick.
		MqttJni.SendMsgEx(peer, "1", "你好张三", 0, "");
		waitFor("the peer's text in the chat", () -> lv.getAdapter().getCount() == 2);
		assertEquals("李四", cell(lv, 1, R.id.tv_chatname));
		assertEquals("你好张三", cell(lv, 1, R.id.tv_chatmsg));

		click(chat, R.id.btn_creategame);
		// The create-game screen gets the current group id through the GROUP_ID extra.
		assertEquals("1", started(chat, CreateGameActivity.class).getStringExtra("GROUP_ID"));
		click(chat, R.id.img_setting);
		started(chat, GroupSettingActivity.class);

		// closed chat: the group row counts what comes in; reopened, the stored conversation shows
		c.pause().stop().destroy();
		// Destroying the chat clears GObject.gGroupChat, so incoming group messages go to the
		// group row's unread count instead of an open screen.
		assertNull(GObject.gGroupChat);
		MqttJni.SendMsgEx(peer, "1", "在吗", 0, "");
		waitFor("unread count", () -> "1".equals(cell(groups, 0, R.id.tv_unread)));
		assertEquals("在吗", cell(groups, 0, R.id.tv_lastmsg));
		ChatActivity again = open(main, R.id.lv_group, 0).get();
		ListView lv2 = (ListView) again.findViewById(R.id.lv_chatmsg);
		// Three stored rows: the app's own text, the peer's first reply and the message that came
		// in while the chat was closed.
		assertEquals(3, lv2.getAdapter().getCount());
		assertEquals("大家好", cell(lv2, 0, R.id.tv_chatmsg));
		// Reopening the chat resets the row's unread marker to hidden.
		assertEquals(View.GONE, groups.getAdapter().getView(0, null, groups).findViewById(R.id.tv_unread).getVisibility());
	}

	@Test
	public void tabsContactsByLetterAndPrivateChat() {
		MainActivity main = login("13800000001", "123456");
		// The peer subscribes to its own uid as the topic, which is where private messages to
		// 10002 arrive.
		startPeer("10002");
		click(main, R.id.tab_me);
		waitFor("the me tab", () -> main.findViewById(R.id.btnexit) != null && main.findViewById(R.id.btnexit).isShown());
		click(main, R.id.tab_notice);
		waitFor("the notices tab", () -> main.findViewById(R.id.pull_refresh_list).isShown() && !main.findViewById(R.id.btnexit).isShown());
		click(main, R.id.tab_contact);
		ListView contacts = (ListView) main.findViewById(R.id.lv_contact);
		assertEquals(View.VISIBLE, contacts.getVisibility());
		assertEquals("李四", cell(contacts, 0, R.id.contactitem_nick));
		// Contacts are ordered by their catalog letter, so the nick under "l" comes before the one
		// under "z".
		assertEquals("l", cell(contacts, 0, R.id.contactitem_catalog));
		assertEquals("张三", cell(contacts, 1, R.id.contactitem_nick));
		assertEquals("z", cell(contacts, 1, R.id.contactitem_catalog));

		ChatActivity chat = open(main, R.id.lv_contact, 0).get();
		assertSame(chat, GObject.gUserChat);
		type(chat, R.id.et_sendmsg, "私聊你好");
		click(chat, R.id.btn_send);
		waitFor("the peer gets it", () -> got.size() == 1);
		// A private message carries touid set to the contact, rather than a group id.
		assertEquals("10002", got.get(0).touid);
		assertEquals("私聊你好", got.get(0).msg);
		ListView lv = (ListView) chat.findViewById(R.id.lv_chatmsg);
		assertEquals(1, lv.getAdapter().getCount());

		// Publishing on topic "10001", the app user's uid, delivers a private reply into the open
		// one-to-one chat.
		MqttJni.SendMsgEx(peer, "10001", "收到", 0, "");
		waitFor("the reply in the chat", () -> lv.getAdapter().getCount() == 2);
		assertEquals("李四", cell(lv, 1, R.id.tv_chatname));
		assertEquals("收到", cell(lv, 1, R.id.tv_chatmsg));

		click(chat, R.id.btn_transfer);
		PayToUesrDialog dlg = (PayToUesrDialog) ShadowDialog.getLatestDialog();
		// The transfer dialog's message names the contact taken from the chat.
		assertEquals("转帐给李四", ((TextView) dlg.findViewById(R.id.dialog_generic_htv_message)).getText().toString());
	}

	@Test
	public void pubMessageReachesTheChat() {
		MainActivity main = login("13800000001", "123456");
		ChatActivity chat = open(main, R.id.lv_group, 0).get();
		// A game payload is built by hand and published through the app's own client on group 1,
		// so no second client is needed; newgameid marks it as a red-packet row.
		String game = "{\"msgid\":\"g77\",\"uid\":\"10002\",\"gid\":\"1\",\"type\":\"game\",\"newgameid\":\"77\","
			+ "\"newgameuid\":\"10002\",\"newgameuname\":\"李四\",\"msg\":\"恭喜发财\",\"time\":\"2020-01-01 10:00:00\"}";
		assertEquals(0, GObject.g_object.PubMessage("1", game, 0, 0));
		ListView lv = (ListView) chat.findViewById(R.id.lv_chatmsg);
		waitFor("the game message", () -> lv.getAdapter().getCount() == 1);
		// Game rows show the message text with the "[红包] " prefix.
		assertEquals("[红包] 恭喜发财", cell(lv, 0, R.id.tv_chatmsg));
	}
}
