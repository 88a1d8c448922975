/*
 * Drives the sign-in screens through Robolectric and checks what each path leaves behind:
 * GObject's session fields, values stored through Utils, the tips shown and which activities
 * finish. The WeChat tests launch WXEntryActivity directly, with the extras that the stub
 * LocalWXAPI.handleIntent turns into a SendAuth.Resp. The uids and names they expect are the ones
 * the tests assume for the phone numbers and codes they use.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import cl.solrezo.net.common.DES;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.dialog.LoginInvCodeDlg;
import cl.solrezo.net.view.activity.LoginActivity;
import cl.solrezo.net.view.activity.RegisterActivity;
import cl.solrezo.net.view.activity.ResetpassActivity;
import cl.solrezo.net.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log in, register, reset password and WeChat sign-in, from the launcher's login screen. */
public class SignInTest extends AppTestBase {
	/**
	 * setup() takes the activity through create, start and resume, so its views are laid out and
	 * its listeners attached before a test types or clicks.
	 */
	static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void loginSavesSessionAndOpensMain() {
		LoginActivity a = start();
		type(a, R.id.et_usertel, "13800000001");
		type(a, R.id.et_password, "123456");
		click(a, R.id.btn_login);
		next(a, MainActivity.class);
		assertEquals("10001", GObject.loginret.uid);
		assertEquals("张三", GObject.loginret.dname);
		assertTrue(Utils.getBooleanValue(null, "LoginState"));
		assertEquals("13800000001", Utils.getValue(null, "NAME"));
		// Both the stored PWD and GObject.pass hold DES.md5Pwd of the typed password rather than
		// the plain text. Comparing against the same call keeps the test independent of the hash's
		// actual output.
		assertEquals(DES.md5Pwd("123456"), Utils.getValue(null, "PWD"));
		assertEquals(DES.md5Pwd("123456"), GObject.pass);
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginChecksFieldsAndShowsServerError() {
		LoginActivity a = start();
		type(a, R.id.et_usertel, "13800000001");
		// Pins the button's enable rule at its boundary: four password characters leave it
		// disabled, five enable it, and an empty phone field disables it again.
		type(a, R.id.et_password, "1234");
		assertFalse(a.findViewById(R.id.btn_login).isEnabled());
		type(a, R.id.et_password, "12345");
		assertTrue(a.findViewById(R.id.btn_login).isEnabled());
		type(a, R.id.et_usertel, "");
		assertFalse(a.findViewById(R.id.btn_login).isEnabled());
		// Three spaces count as non-empty, so the button stays enabled. The click path still
		// rejects them as blank, and no loading dialog opens.
		type(a, R.id.et_usertel, "   ");
		click(a, R.id.btn_login);
		ProfileTest.tipShown("请填写账号或密码！");
		assertFalse(a.getLoadingDialog(null).isShowing());
		// With a real phone number and the five-character password, the failure still leaves
		// loginret null and the activity open.
		type(a, R.id.et_usertel, "13800000001");
		click(a, R.id.btn_login);
		ProfileTest.tipShown("账号或密码错误");
		assertNull(GObject.loginret);
		assertFalse(a.isFinishing());
	}

	@Test
	public void registerThenLogIn() {
		LoginActivity a = start();
		click(a, R.id.tv_regnewuser);
		RegisterActivity r = next(a, RegisterActivity.class);
		type(r, R.id.et_usertel, "13900000009");
		type(r, R.id.et_password, "abcdef");
		// Phone and password alone are refused because the nickname is missing. The invitation
		// code is filled in as well before the second, successful try.
		click(r, R.id.btn_register);
		ProfileTest.tipShown("请填写账号、昵称和密码！");
		type(r, R.id.et_nickname, "赵六");
		type(r, R.id.et_invcode, "A10001");
		click(r, R.id.btn_register);
		ProfileTest.tipShown("注册成功，请登录");
		assertTrue(r.isFinishing());
		login("13900000009", "abcdef");
		assertEquals("赵六", GObject.loginret.dname);
	}

	@Test
	public void resetPasswordThenLogIn() {
		LoginActivity a = start();
		click(a, R.id.tv_resetpass);
		ResetpassActivity r = next(a, ResetpassActivity.class);
		type(r, R.id.et_usertel, "13800000002");
		type(r, R.id.et_password, "newpass");
		click(r, R.id.btn_resetpass);
		ProfileTest.tipShown("密码重置成功，请重新登录");
		assertTrue(r.isFinishing());
		login("13800000002", "newpass");
		assertEquals("10002", GObject.loginret.uid);
	}

	/**
	 * Builds the intent WeChat would send back. Command type 1 makes the stub report a sign-in
	 * response, errcode becomes errCode and code becomes the token; for example, errcode -2 is
	 * ERR_USER_CANCEL.
	 */
	static WXEntryActivity wechat(String code, int errcode) {
		Intent i = new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", errcode)
			.putExtra("_wxapi_sendauth_resp_token", code);
		return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
	}

	@Test
	public void wechatSignIn() {
		// No com.tencent.mm package is installed under Robolectric, so the stub's isWXAppInstalled
		// is false and the button shows a tip instead of signing in.
		click(start(), R.id.bnt_wxlogin);
		ProfileTest.tipShown("请选安装官方正式版");
		// A cancelled response finishes WXEntryActivity at once. The same code with errcode 0 then
		// opens MainActivity as uid 10001.
		assertTrue(wechat("wxcode-10001", -2).isFinishing());
		WXEntryActivity w = wechat("wxcode-10001", 0);
		next(w, MainActivity.class);
		assertEquals("10001", GObject.loginret.uid);
		assertTrue(w.isFinishing());
	}

	@Test
	public void wechatNewAccountNeedsInvitationCode() {
		WXEntryActivity w = wechat("wxcode-new", 0);
		// A code for an unknown account makes the app ask for an invitation code, so the test
		// waits until a LoginInvCodeDlg is the latest dialog before using it.
		waitFor("invitation dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginInvCodeDlg);
		LoginInvCodeDlg dlg = (LoginInvCodeDlg) ShadowDialog.getLatestDialog();
		// Pressing OK with the code field empty is refused with a tip, and the dialog stays open
		// for the second try.
		dlg.findViewById(R.id.btn_ok).performClick();
		ProfileTest.tipShown("请输入邀请码");
		((TextView) dlg.findViewById(R.id.et_invcode)).setText("A10002");
		dlg.findViewById(R.id.btn_ok).performClick();
		next(w, MainActivity.class);
		// The new WeChat account gets a user name beginning with "wx", and GObject.user and
		// loginret.u agree.
		assertTrue(GObject.user.startsWith("wx"));
		assertEquals(GObject.user, GObject.loginret.u);
		assertTrue(w.isFinishing());
	}
}
