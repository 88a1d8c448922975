/*
 * Tests the me tab, the notices tab and the web page a notice opens. The me helper logs in and
 * switches to the profile tab, and tipShown waits for a toast and then clears the toast record, so
 * each check sees only the toast from its own click. The tests cover clipboard copy, sign-in and
 * its repeat, the version check, logout clearing stored credentials, the per-account sound switch,
 * a debug address dialog, and notice rows that load either a URL or inline HTML.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.chat.JFChangeRecordActivity;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.dialog.InputDebugDialog;
import cl.solrezo.net.view.activity.LoginActivity;
import cl.solrezo.net.view.activity.MyInfoActivity;
import cl.solrezo.net.view.activity.WebViewActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The me tab, the notices tab and the web page it opens. */
public class ProfileTest extends AppTestBase {
	static void tipShown(String text) {
		// Resetting after a match stops an older toast with the same text from satisfying a later
		// check.
		waitFor("tip " + text, () -> ShadowToast.showedToast(text));
		ShadowToast.reset();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MainActivity me(String account) {
		MainActivity m = login(account, "123456");
		click(m, R.id.tab_me);
		waitFor("me tab", () -> m.findViewById(R.id.tvname) != null);
		return m;
	}

	@Test
	public void meTab() {
		MainActivity m = me("13800000001");
		assertEquals("张三", text(m, R.id.tvname));
		assertEquals("10001", text(m, R.id.txt_showmyuid));
		assertEquals("A10001", text(m, R.id.txt_invcode));
		assertEquals("1000.00", text(m, R.id.txt_myjf));
		assertEquals("0.00", text(m, R.id.txt_invalljf));
		click(m, R.id.txt_showinvcode);
		tipShown("邀请码已复制到粘贴板");
		ClipboardManager cm = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("A10001", cm.getText().toString());
		click(m, R.id.txt_signedin);
		tipShown("签到成功");
		// A successful sign-in updates GObject.loginret.myjf to "100100" once its answer has been
		// handled.
		waitFor("points", () -> "100100".equals(GObject.loginret.myjf));
		click(m, R.id.txt_signedin);
		tipShown("今天已经签到过了");
		click(m, R.id.txt_checknewver);
		tipShown("有可更新版本，请升级更新");
		// The version check opens the download page on the test server through an app-level start,
		// which is why the application's shadow is asked instead of the activity's.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://127.0.0.1:" + port + "/download/andapp.html", web.getDataString());
		assertEquals(View.VISIBLE, m.findViewById(R.id.txt_newversion).getVisibility());
		click(m, R.id.view_user);
		next(m, MyInfoActivity.class);
		click(m, R.id.txt_showmyjf);
		assertEquals(JFChangeRecordActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		click(m, R.id.btnexit);
		next(m, LoginActivity.class);
		assertTrue(m.isFinishing());
		// Logout turns off LoginState and empties the stored NAME, PWD and UserInfo values, and
		// the test concatenates all three to check them in one assertion.
		assertFalse(Utils.getBooleanValue(null, "LoginState"));
		assertEquals("", Utils.getValue(null, "NAME") + Utils.getValue(null, "PWD") + Utils.getValue(null, "UserInfo"));
	}

	@Test
	public void soundSwitchIsKeptPerUser() {
		MainActivity m = me("13800000001");
		CheckBox cb = (CheckBox) m.findViewById(R.id.check_audioon);
		assertFalse(cb.isChecked());
		cb.performClick();
		// Ticking the box turns audio on. Logging in as the other account shows it off, and
		// returning to the first account shows it on again.
		assertTrue(GObject.GetAudioOn());
		m = me("13800000002");
		assertFalse(((CheckBox) m.findViewById(R.id.check_audioon)).isChecked());
		m = me("13800000001");
		assertTrue(((CheckBox) m.findViewById(R.id.check_audioon)).isChecked());
	}

	@Test
	public void hiddenTapsSetDebugAddress() {
		MainActivity m = me("13800000002");
		// Three sign-in taps, each waited on and cleared, and then five taps on the invite code
		// bring up the debug address dialog.
		for (int i = 0; i < 3; i++) {
			click(m, R.id.txt_signedin);
			waitFor("sign-in answer", () -> ShadowToast.getTextOfLatestToast() != null);
			ShadowToast.reset();
		}
		for (int i = 0; i < 5; i++) {
			click(m, R.id.txt_showinvcode);
		}
		InputDebugDialog dlg = (InputDebugDialog) ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.btn_ok).performClick();
		// An empty IP is rejected. Local port 1 is accepted, and the next version check then fails
		// with the network error text.
		tipShown("IP输入错误");
		((TextView) dlg.findViewById(R.id.et_debugip)).setText("127.0.0.1");
		((TextView) dlg.findViewById(R.id.et_debugport)).setText("1");
		dlg.findViewById(R.id.btn_ok).performClick();
		tipShown("调试地址已设置");
		click(m, R.id.txt_checknewver);
		tipShown("网络连接错误");
	}

	@Test
	public void noticesOpenWebPages() {
		MainActivity m = login("13800000001", "123456");
		click(m, R.id.tab_notice);
		waitFor("notices tab", () -> m.findViewById(R.id.pull_refresh_list) != null);
		PullToRefreshListView pv = (PullToRefreshListView) m.findViewById(R.id.pull_refresh_list);
		ListView lv = pv.getRefreshableView();
		int h = lv.getHeaderViewsCount();
		// Waits for the first load to finish with two data rows, not counting the wrapper's header
		// and footer rows.
		waitFor("notes", () -> !pv.isRefreshing() && lv.getCount() - h - lv.getFooterViewsCount() == 2);
		drag(pv, 50, 80, 100, 1000);
		assertTrue(pv.isRefreshing());
		waitFor("notes again", () -> !pv.isRefreshing());
		// A nick containing "$" has to appear unchanged in the first notice's HTML data.
		GObject.loginret.dname = "张$三";
		lv.performItemClick(null, h, lv.getItemIdAtPosition(h));
		WebViewActivity w = next(m, WebViewActivity.class);
		assertEquals("欢迎使用邻居畅聊", text(w, R.id.txt_title));
		assertEquals("<p>欢迎 张$三</p>", w.getIntent().getStringExtra("data"));
		// The first notice loads its URL with the user's uid and the app type as query parameters.
		assertEquals("http://127.0.0.1:" + port + "/note?uid=10001&app=and", shadowOf((WebView) w.findViewById(R.id.wv_content)).getLastLoadedUrl());
		click(w, R.id.img_back);
		assertTrue(w.isFinishing());
		lv.performItemClick(null, h + 1, lv.getItemIdAtPosition(h + 1));
		w = next(m, WebViewActivity.class);
		// The second notice loads inline HTML that contains the user's invite code.
		assertTrue(shadowOf((WebView) w.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data.contains("您的邀请码是 A10001"));
	}
}
