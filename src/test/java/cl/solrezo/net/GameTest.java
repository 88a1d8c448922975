/*
 * Tests the red-packet game flow: creating a game from a group chat, opening it as each user, its
 * detail page, the points ledger and transfers between users. Static helpers chain screens
 * together (groupChat, createGame, openRow, ledger) and are shared with other test classes. Most
 * steps start an activity, build the next one from the queued intent through next, and then wait
 * on toast text or view contents, because server answers arrive asynchronously.
 * gameCreatedByOneOpenedByOther keeps two logged-in clients alive by swapping GObject.g_object, so
 * one game is seen from both sides.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.bean.GameRecordItem;
import cl.solrezo.net.bean.MessageInfo;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.bean.UserJfRecordItem;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.chat.CreateGameActivity;
import cl.solrezo.net.chat.JFChangeRecordActivity;
import cl.solrezo.net.dialog.CreateGamePayDialog;
import cl.solrezo.net.view.activity.GameDetailActivity;
import cl.solrezo.net.view.activity.OpenGameActivity;

import com.solrezo.MqttJni;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Red-packet games from the group chat, their detail, the points ledger and transfers. */
public class GameTest extends AppTestBase {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tip(String expected) {
		// Runs the main looper's pending tasks first, so a toast posted by a click is shown before
		// the latest toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	static void waitText(Activity a, int id, String part) {
		// Waits until the view exists and its text contains part, so a partial label such as
		// "已领取1/2,共" can match while the amounts still vary.
		waitFor(part, () -> a.findViewById(id) != null && text(a, id).contains(part));
	}

	static ChatActivity groupChat(MainActivity m) {
		((ListView) m.findViewById(R.id.lv_group)).performItemClick(null, 0, 0);
		return next(m, ChatActivity.class);
	}

	/** Sends a game through the create screen and its pay dialog; returns with the dialog's answer shown. */
	static Dialog createGame(ChatActivity chat, String val, String bval, String pass) {
		// Fills in the total and the mine count, confirms in the pay dialog with pass, and waits
		// for the server's toast, which starts with "发红包" whether the game succeeded or failed;
		// the dialog is returned so callers can check whether it is still showing.
		click(chat, R.id.btn_creategame);
		CreateGameActivity cg = next(chat, CreateGameActivity.class);
		type(cg, R.id.et_gameval, val);
		type(cg, R.id.et_gamebval, bval);
		click(cg, R.id.bnt_creategame);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.txt_inputpaypass)).setText(pass);
		d.findViewById(R.id.btn_ok).performClick();
		waitFor("create answer", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("发红包"));
		return d;
	}

	/** Opens the newest red-packet row of the chat, once it shows. */
	static OpenGameActivity openRow(ChatActivity chat) {
		ListView lv = (ListView) chat.findViewById(R.id.lv_chatmsg);
		// A one-element array lets the lambda record the index. The loop keeps overwriting it, so
		// the last row with a newgameid wins, which is the newest game.
		int[] pos = { -1 };
		waitFor("game row", () -> {
			for (int i = 0; i < lv.getCount(); i++) {
				if (((MessageInfo) lv.getItemAtPosition(i)).newgameid != null) pos[0] = i;
			}
			return pos[0] >= 0;
		});
		lv.performItemClick(null, pos[0], pos[0]);
		return next(chat, OpenGameActivity.class);
	}

	/** The profile tab's points ledger; its rows once loaded. */
	static ListView ledger(MainActivity m) {
		click(m, R.id.tab_me);
		waitFor("profile", () -> m.findViewById(R.id.txt_showmyjf) != null);
		click(m, R.id.txt_showmyjf);
		// The ledger's rows live in the pull-to-refresh wrapper's inner ListView, which is what
		// the helpers index into.
		ListView lv = next(m, JFChangeRecordActivity.class).mPullRefreshListView.getRefreshableView();
		waitFor("ledger", () -> row(lv, 0) != null);
		return lv;
	}

	/** Data row idx of a list with header rows, drawn by its adapter. */
	static View row(ListView lv, int idx) {
		// Data index idx is shifted past the header rows, and null comes back when it lands on a
		// footer or past the end. Example: with 1 header, 1 footer and a count of 4, idx 1 gives
		// pos 2, which is below 3, so a view is returned; idx 2 gives pos 3 and returns null.
		int pos = lv.getHeaderViewsCount() + idx;
		return pos < lv.getCount() - lv.getFooterViewsCount() ? lv.getAdapter().getView(pos, null, lv) : null;
	}

	@Test
	public void gameCreatedByOneOpenedByOther() {
		login("13800000002", "123456");
		// 李四's phone stays connected (out of the static GObject) while 张三 logs in on his, so the
		// game message reaches 李四's record store too
		MqttJni phone2 = GObject.g_object;
		GObject.g_object = null;
		MainActivity m1 = login("13800000001", "123456");
		ChatActivity chat = groupChat(m1);
		click(chat, R.id.btn_creategame);
		CreateGameActivity cg = next(chat, CreateGameActivity.class);
		type(cg, R.id.et_gameval, "5");
		assertEquals("¥ 5.0 金币", text(cg, R.id.tv_showgamevaltip));
		type(cg, R.id.et_gamebval, "3");
		click(cg, R.id.bnt_creategame);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.txt_inputpaypass)).setText("123456");
		d.findViewById(R.id.btn_ok).performClick();
		// A valid create closes the create screen and the pay dialog.
		waitFor("create closes", cg::isFinishing);
		assertFalse(d.isShowing());

		// the sender sees the detail before the game ends, and a pull-down brings his own claim
		OpenGameActivity og = openRow(chat);
		click(og, R.id.tv_viewdetail);
		GameDetailActivity gd = next(og, GameDetailActivity.class);
		// Before anyone claims, the detail shows 0 of 2 claimed out of the 5.00 total.
		waitText(gd, R.id.tv_gamestate, "已领取0/2,共0.00/5.00");
		click(og, R.id.img_openpacks);
		next(og, GameDetailActivity.class);
		// A pull-down on the detail list reloads it, and the sender's own claim now counts as 1 of
		// 2.
		drag(gd.mPullRefreshListView, 10, 40, 60, 800);
		waitText(gd, R.id.tv_gamestate, "已领取1/2,共");

		ListView lv = ledger(m1);
		UserJfRecordItem got = (UserJfRecordItem) lv.getItemAtPosition(lv.getHeaderViewsCount());
		UserJfRecordItem paid = (UserJfRecordItem) lv.getItemAtPosition(lv.getHeaderViewsCount() + 1);
		// The ledger lists newest first: the claim has a higher jfid and a positive injf, and sits
		// above the payment for the same game.
		assertTrue(got.jfid > paid.jfid && got.injf > 0);
		assertEquals(got.gameid, paid.gameid);
		// The payment row shows the game's total of 5 as a negative amount.
		assertEquals("-5.00", text(row(lv, 1), R.id.tv_momeyval));
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), lv.getItemIdAtPosition(lv.getHeaderViewsCount()));
		// Tapping a ledger row opens that game's detail with its id in the Game_ID extra.
		assertEquals(got.gameid, next((Activity) lv.getContext(), GameDetailActivity.class).getIntent().getStringExtra("Game_ID"));

		freeClient();
		// The first client, which stayed connected and stored the game message, is put back before
		// the second account logs in again.
		GObject.g_object = phone2;
		MainActivity m2 = login("13800000002", "123456");
		ChatActivity chat2 = groupChat(m2);
		og = openRow(chat2);
		click(og, R.id.tv_viewdetail);
		// While the game is still open, the other user's detail link starts nothing.
		assertNull(shadowOf(og).getNextStartedActivity());
		click(og, R.id.img_openpacks);
		gd = next(og, GameDetailActivity.class);
		// The second claim uses up the game, so the detail reports it as fully claimed with a
		// time, and shows this user's amount.
		waitText(gd, R.id.tv_gamestate, "秒钟全部领完");
		assertEquals(View.VISIBLE, gd.findViewById(R.id.tv_getvalue).getVisibility());
		ListView claims = gd.mPullRefreshListView.getRefreshableView();
		// Finds the largest getval among the two claims and checks that the row marked best shows
		// that same amount.
		int best = -1, max = 0;
		for (int i = 0; i < 2; i++) {
			GameRecordItem it = (GameRecordItem) claims.getItemAtPosition(claims.getHeaderViewsCount() + i);
			max = Math.max(max, it.getval);
			if (row(claims, i).findViewById(R.id.tv_bestval).getVisibility() == View.VISIBLE) best = it.getval;
		}
		assertEquals(max, best);
		// No third data row, so the list holds exactly the two claims.
		assertNull(row(claims, 2));

		// opened again: the end code's text, and the detail now opens for anyone
		og = openRow(chat2);
		click(og, R.id.img_openpacks);
		// Opening a game this user has already claimed shows the already-claimed text instead of a
		// new claim.
		waitText(og, R.id.tvname, "您已经领取过该红包");
		click(og, R.id.tv_viewdetail);
		next(og, GameDetailActivity.class);

		lv = ledger(m2);
		assertEquals(got.gameid, ((UserJfRecordItem) lv.getItemAtPosition(lv.getHeaderViewsCount())).gameid);
	}

	@Test
	public void createChecks() {
		ChatActivity chat = groupChat(login("13800000001", "123456"));
		click(chat, R.id.btn_creategame);
		CreateGameActivity cg = next(chat, CreateGameActivity.class);
		// Each case is a total, a mine count and the toast expected for them: empty total, empty
		// mine count, a malformed number, and totals above 1000.00 or below 1.00.
		String[][] cases = { { "", "3", "请先输入总金币数" }, { "5", "", "请输入雷数" }, { "1.2.3", "3", "输入总金币数错误" },
			{ "1001", "3", "输入总金币不能大于1000.00" }, { "0.5", "3", "输入总金币不能小于1.00" } };
		for (String[] c : cases) {
			type(cg, R.id.et_gameval, c[0]);
			type(cg, R.id.et_gamebval, c[1]);
			click(cg, R.id.bnt_creategame);
			tip(c[2]);
		}
		// None of the rejected inputs got as far as opening the pay dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof CreateGamePayDialog);
		type(cg, R.id.et_gameval, "5");
		click(cg, R.id.bnt_creategame);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.txt_inputpaypass)).setText("12345");
		d.findViewById(R.id.btn_ok).performClick();
		// A five-digit password is rejected locally. "000000" reaches the server, which answers
		// with a wrong-password text while the dialog and the create screen both stay open.
		tip("输入密码应为6位");
		((TextView) d.findViewById(R.id.txt_inputpaypass)).setText("000000");
		d.findViewById(R.id.btn_ok).performClick();
		waitFor("server text", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertFalse(cg.isFinishing());

		// a chain group (ty 2) has no mine count: the game goes with bval -1
		GObject.GroupInfos.get("1").ty = "2";
		click(chat, R.id.btn_creategame);
		cg = next(chat, CreateGameActivity.class);
		// For a ty "2" group the mine-count input is hidden, and the total alone is enough to open
		// the pay dialog.
		assertEquals(View.GONE, cg.findViewById(R.id.ll_leishulayout).getVisibility());
		type(cg, R.id.et_gameval, "4.35");
		// The preview repeats the total as typed, for example "4.35" becomes "¥ 4.35 金币".
		assertEquals("¥ 4.35 金币", text(cg, R.id.tv_showgamevaltip));
		click(cg, R.id.bnt_creategame);
		assertEquals("发红包 4.35 金币", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_generic_htv_message));
	}

	static int rows(ListView lv) {
		// Counts data rows only. Example: a count of 32 with one header and one footer gives 30.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void ledgerReloadsFromItsPanelAndPagesOnPullUp() {
		MainActivity m = login("13800000001", "123456");
		// Thirty-one transfers of 1 give the sender's ledger more rows than fit on the first page,
		// which holds 30.
		for (int i = 0; i < 31; i++) MqttJni.HttpPost("/app/sendjftouser.php", "touid=10002&jfval=1&pass=123456", -1);
		click(m, R.id.tab_me);
		waitFor("profile", () -> m.findViewById(R.id.txt_showmyjf) != null);
		// The network is pointed at an unreachable local port, so the first ledger load fails and
		// shows the no-record panel; pointAtServer restores the address before reload is tapped.
		MqttJni.SetNetWorkDebug("127.0.0.1", "1", 1);
		click(m, R.id.txt_showmyjf);
		JFChangeRecordActivity j = next(m, JFChangeRecordActivity.class);
		waitFor("no-record panel", () -> j.findViewById(R.id.not_findrecord_list).isShown());
		pointAtServer();
		click(j, R.id.bnt_reload_record);
		ListView lv = j.mPullRefreshListView.getRefreshableView();
		waitFor("first page", () -> rows(lv) == 30);
		assertFalse(j.findViewById(R.id.not_findrecord_list).isShown());
		// scrolled to the last row, then pulled up past the end
		lv.setSelection(lv.getCount() - lv.getFooterViewsCount() - 1);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		drag(j.mPullRefreshListView, 400, 370, 340, -400);
		waitFor("second page", () -> rows(lv) > 30);
	}

	@Test
	public void transfer() {
		MainActivity m1 = login("13800000001", "123456");
		click(m1, R.id.tab_contact);
		ListView contacts = (ListView) m1.findViewById(R.id.lv_contact);
		for (int i = 0; i < contacts.getCount(); i++) {
			// Taps the contact whose uid is 10002, wherever the letter ordering placed it.
			if ("10002".equals(((UserInfo) contacts.getItemAtPosition(i)).uid)) contacts.performItemClick(null, i, i);
		}
		ChatActivity chat = next(m1, ChatActivity.class);
		click(chat, R.id.btn_transfer);
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty amount and a five-digit password are each rejected locally with their own
		// toast.
		String[][] cases = { { "", "123456", "输入金币数错误" }, { "2.3", "12345", "输入密码应为6位" } };
		for (String[] c : cases) {
			((TextView) d.findViewById(R.id.txt_alljfval)).setText(c[0]);
			((TextView) d.findViewById(R.id.txt_inputpaypass)).setText(c[1]);
			d.findViewById(R.id.btn_ok).performClick();
			tip(c[2]);
		}
		((TextView) d.findViewById(R.id.txt_inputpaypass)).setText("000000");
		d.findViewById(R.id.btn_ok).performClick();
		waitFor("server text", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) d.findViewById(R.id.txt_inputpaypass)).setText("123456");
		d.findViewById(R.id.btn_ok).performClick();
		// The correct password completes the transfer and closes the dialog, after the wrong one
		// left it open.
		waitFor("transfer", () -> !d.isShowing());
		tip("积分转帐号成功");

		ListView lv = ledger(m1);
		assertEquals("转帐(转给:李四)", text(row(lv, 0), R.id.tv_name));
		// The sender's newest ledger row names the receiver and shows -2.30. After switching
		// accounts, the receiver's row names the sender and shows 2.30.
		assertEquals("-2.30", text(row(lv, 0), R.id.tv_momeyval));
		freeClient();
		lv = ledger(login("13800000002", "123456"));
		assertEquals("转帐(转自:张三)", text(row(lv, 0), R.id.tv_name));
		assertEquals("2.30", text(row(lv, 0), R.id.tv_momeyval));
	}
}
