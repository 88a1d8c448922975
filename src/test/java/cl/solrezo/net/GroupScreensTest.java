/*
 * Tests the screens reached from a group chat's settings: the member grid and full member list,
 * pick mode for @-mentions, the goods list, admin game control, clearing messages and leaving the
 * group. Each test logs in, opens group 1's chat through openChat and moves on through next or
 * built intents. The chat's ActivityController is kept in a field, so tests can pause and resume
 * the chat and see it reload stored state after a settings action.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.view.activity.AllRecordActivity;
import cl.solrezo.net.view.activity.GameDetailActivity;
import cl.solrezo.net.view.activity.GroupGoodListActivity;
import cl.solrezo.net.view.activity.GroupSettingActivity;
import cl.solrezo.net.view.activity.GroupUserListActivity;
import cl.solrezo.net.view.activity.OpenGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Group settings, member list and pick mode, goods list and group control, from the group chat. */
public class GroupScreensTest extends AppTestBase {
	/**
	 * Kept from openChat so a test can run the chat through pause and resume to make it refresh
	 * after changes made on another screen.
	 */
	private ActivityController<ChatActivity> chat;

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View item(Activity a, int listId, int pos, int id) {
		// Draws the cell at pos through the adapter, for both grids and lists, without needing a
		// layout pass.
		AdapterView<?> v = (AdapterView<?>) a.findViewById(listId);
		return v.getAdapter().getView(pos, null, v).findViewById(id);
	}

	static int count(Activity a, int listId) {
		return ((AdapterView<?>) a.findViewById(listId)).getAdapter().getCount();
	}

	/** Opens group 1's chat from the main screen's list, as a tap does. */
	private ChatActivity openChat(MainActivity m) {
		((ListView) m.findViewById(R.id.lv_group)).performItemClick(null, 0, 0);
		// The chat is built from the intent the tap queued and taken through setup.
		chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(m).getNextStartedActivity()).setup();
		return chat.get();
	}

	private GroupSettingActivity openSettings(MainActivity m) {
		ChatActivity c = openChat(m);
		click(c, R.id.img_setting);
		return next(c, GroupSettingActivity.class);
	}

	/** Settings of group 1 after its login answer got 14 more members. */
	private GroupSettingActivity settingsOf16() {
		MainActivity m = login("13800000001", "123456");
		GroupInfo g = GObject.GroupInfos.get("1");
		// Adds uids 20003 to 20016 to the group's two members from login, for 16 in all, which is
		// more than the settings grid shows.
		for (int i = 3; i <= 16; i++) {
			UserInfo u = new UserInfo();
			u.uid = "" + (20000 + i);
			u.uname = "邻居" + i;
			g.user.add(u);
		}
		return openSettings(m);
	}

	@Test
	public void settingsShowsFifteenMembersOpensPrivateChatAndRefreshes() {
		GroupSettingActivity s = settingsOf16();
		assertEquals("邻居畅聊一群", text(s, R.id.txt_groupname));
		// The settings grid caps at 15 cells, shows the extra "more" row and gives the full count
		// of 16 in its label.
		assertEquals(15, count(s, R.id.gridview));
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl_moreuseritem).getVisibility());
		assertEquals("查看全部群成员(16)", text(s, R.id.txt_allgroupcnt));
		item(s, R.id.gridview, 1, R.id.iv_avatar).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
		// Tapping a member's avatar opens a private chat, with TYPE 1 and that member's uid.
		assertEquals(1, i.getIntExtra("TYPE", 0));
		assertEquals("10002", i.getStringExtra("User_ID"));

		// A pull-down reloads members from the server. The locally added ones are gone, so the
		// grid drops below 15, matches gSelectGroup.user and hides the "more" row.
		drag(s.findViewById(R.id.sw_refreshlist), 10, 40, 50, 1000);
		waitFor("members from the server", () -> count(s, R.id.gridview) < 15);
		assertEquals(GObject.gSelectGroup.user.size(), count(s, R.id.gridview));
		assertEquals(View.GONE, s.findViewById(R.id.rl_moreuseritem).getVisibility());
	}

	@Test
	public void memberListShowsEveryMember() {
		GroupSettingActivity s = settingsOf16();
		click(s, R.id.rl_moreuseritem);
		GroupUserListActivity u = next(s, GroupUserListActivity.class);
		assertEquals("聊天成员", text(u, R.id.txt_title));
		assertEquals(16, count(u, R.id.gridview));
		// The full list shows all 16 members, and the last cell is the uid added last.
		item(u, R.id.gridview, 15, R.id.iv_avatar).performClick();
		assertEquals("20016", shadowOf(u).getNextStartedActivity().getStringExtra("User_ID"));
	}

	@Test
	public void pickModeReturnsTheNickToTheChat() {
		ChatActivity c = openChat(login("13800000001", "123456"));
		click(c, R.id.btn_at);
		Intent req = shadowOf(c).getNextStartedActivity();
		// The mention button starts the member list in pick mode, built here from the chat's own
		// request intent.
		GroupUserListActivity u = Robolectric.buildActivity(GroupUserListActivity.class, req).setup().get();
		assertEquals("选择用户", text(u, R.id.txt_title));
		item(u, R.id.gridview, 1, R.id.iv_avatar).performClick();
		assertTrue(u.isFinishing());
		// Tapping a member finishes the list with a result, which is delivered back to the chat;
		// the chat then writes "@" plus the nick and a space into the input.
		shadowOf(c).receiveResult(req, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
		assertEquals("@李四 ", text(c, R.id.et_sendmsg));
	}

	@Test
	public void goodsListShowsTheGroupsRules() {
		GroupSettingActivity s = openSettings(login("13800000001", "123456"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl_groupgoodlist).getVisibility());
		click(s, R.id.txt_groupgoodval);
		GroupGoodListActivity g = next(s, GroupGoodListActivity.class);
		assertEquals(2, count(g, R.id.lv_groupgoodlist));
		// The first goods rule shows its get value and pay value with two decimals.
		assertEquals("8.88", ((TextView) item(g, R.id.lv_groupgoodlist, 0, R.id.tv_getval)).getText().toString());
		assertEquals("1.00", ((TextView) item(g, R.id.lv_groupgoodlist, 0, R.id.tv_payval)).getText().toString());
	}

	@Test
	public void adminControlsGamesOfTheGroup() {
		ChatActivity c = openChat(login("13800000001", "123456"));
		// A game must exist first, so that the ban and allow actions can be seen in the open-game
		// screen.
		GameTest.createGame(c, "2", "1", "123456");
		OpenGameActivity og = GameTest.openRow(c);
		click(c, R.id.img_setting);
		GroupSettingActivity s = next(c, GroupSettingActivity.class);
		click(s, R.id.txt_groupctrl);
		AllRecordActivity a = next(s, AllRecordActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_groupctrl).getVisibility());
		// The second control button bans games, and opening the packet is then refused; the first
		// button allows them again, and opening leads to the detail.
		click(a, R.id.btn_groupctrl2);
		waitFor("games banned", () -> "已禁止游戏".equals(ShadowToast.getTextOfLatestToast()));
		click(og, R.id.img_openpacks);
		GameTest.tip("您被禁止游戏功能");
		click(a, R.id.btn_groupctrl0);
		waitFor("games allowed", () -> "已开启游戏".equals(ShadowToast.getTextOfLatestToast()));
		click(og, R.id.img_openpacks);
		next(og, GameDetailActivity.class);
	}

	@Test
	public void clearingMessagesEmptiesTheChat() {
		ChatActivity c = openChat(login("13800000001", "123456"));
		type(c, R.id.et_sendmsg, "清除前的消息");
		click(c, R.id.btn_send);
		waitFor("message back", () -> count(c, R.id.lv_chatmsg) > 0);
		click(c, R.id.img_setting);
		GroupSettingActivity s = next(c, GroupSettingActivity.class);
		click(s, R.id.txt_cleargroupmsg);
		assertEquals("清除消息成功", ShadowToast.getTextOfLatestToast());
		// The chat re-reads its stored messages on resume, so after clearing it shows no rows.
		chat.pause().resume();
		assertEquals(0, count(c, R.id.lv_chatmsg));
	}

	@Test
	public void memberExitsTheGroup() {
		MainActivity m = login("13800000002", "123456");
		GroupSettingActivity s = openSettings(m);
		// User 10002 does not get the group-control entry.
		assertEquals(View.GONE, s.findViewById(R.id.txt_groupctrl).getVisibility());
		click(s, R.id.txt_exitgroup);
		waitFor("screen closed", s::isFinishing);
		chat.pause().resume();
		// After leaving, the chat finishes when it resumes and the main list has no groups left.
		assertTrue(chat.get().isFinishing());
		assertEquals(0, count(m, R.id.lv_group));
	}
}
