/*
 * Drives the account screens end to end against the test server. It opens my info from the me tab,
 * checks the profile fields and the clipboard copy, then uploads avatars of several sizes plus an
 * unreadable file and a missing media entry. It also changes the nickname, login password and pay
 * password, passing through their validation tips. The server keeps its state for the whole class,
 * so the static pass and nick follow every successful change and each test logs in with them.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cl.solrezo.net.view.activity.ChangeLoginPassActivity;
import cl.solrezo.net.view.activity.ChangePayPassActivity;
import cl.solrezo.net.view.activity.ModifyUNameActivity;
import cl.solrezo.net.view.activity.MyInfoActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

/** My info and avatar, nickname, login and pay passwords, as the account-edit user 13800000003. */
public class AccountTest extends AppTestBase {
	/** The user's password and nickname as the tests, run in any order, leave them. */
	static String pass = "123456", nick = "王五";

	/**
	 * Waits for the user view on the me tab, because it only appears once the main looper has run,
	 * and then opens MyInfoActivity from it.
	 */
	static MyInfoActivity myInfo() {
		MainActivity m = login("13800000003", pass);
		click(m, R.id.tab_me);
		waitFor("me tab", () -> m.findViewById(R.id.view_user) != null);
		click(m, R.id.view_user);
		return next(m, MyInfoActivity.class);
	}

	/** Types the old and new password, saves, and waits for the tip. */
	static void save(Activity a, String oldpas, String newpas, String tip) {
		type(a, R.id.et_oldpass, oldpas);
		type(a, R.id.et_newpass, newpas);
		click(a, R.id.txt_right);
		ProfileTest.tipShown(tip);
	}

	@Test
	public void myInfoUploadsAvatar() throws Exception {
		MyInfoActivity a = myInfo();
		assertEquals(nick, ProfileTest.text(a, R.id.tv_infoinuname));
		assertEquals("10003", ProfileTest.text(a, R.id.tv_infomycode));
		assertEquals("A10003", ProfileTest.text(a, R.id.tv_infoinvcode));
		click(a, R.id.tv_myuid);
		ProfileTest.tipShown("用户帐号已复制到粘贴板");
		assertEquals("10003", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		String url = uploadHead(a, new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB));
		// The server answers with an address under its own files path on the local port.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + port + "/files/"));
		// Logging in again shows that the server stored the new avatar, not only the local login
		// reply.
		login("13800000003", pass);
		assertEquals(url, GObject.loginret.headimg);

		// a square photo is downsampled too, and a detailed one still goes up after the lowest quality
		assertEquals(256, ImageIO.read(new URL(uploadHead(a, new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB)))).getWidth());
		BufferedImage detailed = new BufferedImage(511, 510, BufferedImage.TYPE_INT_RGB);
		// A fixed seed makes the noise image the same on every run.
		Random r = new Random(1);
		for (int y = 0; y < 510; y++) for (int x = 0; x < 511; x++) detailed.setRGB(x, y, r.nextInt());
		uploadHead(a, detailed);

		// a file that is no image is not sent, and throws nothing on the way
		File txt = new File(a.getCacheDir(), "head.txt");
		Files.write(txt.toPath(), "不是图片".getBytes("UTF-8"));
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder answers
		ShadowLog.clear();
		pickHead(a, Uri.fromFile(txt));
		ProfileTest.tipShown("网络连接错误");
		// ShowException logs under the CommonUtil tag, so an empty log means no exception reached
		// it.
		assertTrue(ShadowLog.getLogsForTag("CommonUtil").isEmpty());

		// a picked media entry that has no row tells that the picture is not found
		pickHead(a, Uri.parse("content://media/external/images/media/7"));
		ProfileTest.tipShown("找不到图片");
	}

	static void pickHead(MyInfoActivity a, Uri uri) {
		click(a, R.id.tv_myheadimg);
		// The avatar click starts a picker for a result; the shadow hands the URI back as if the
		// user had chosen it.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Picks img as a PNG file and returns the address of the avatar that went up. */
	static String uploadHead(MyInfoActivity a, BufferedImage img) throws Exception {
		// Every upload overwrites the same cache file.
		File png = new File(a.getCacheDir(), "head.png");
		ImageIO.write(img, "png", png);
		pickHead(a, Uri.fromFile(png));
		ProfileTest.tipShown("上传头像成功");
		return GObject.loginret.headimg;
	}

	@Test
	public void nicknameIsChanged() {
		MyInfoActivity a = myInfo();
		click(a, R.id.tv_tipmyuname);
		ModifyUNameActivity n = next(a, ModifyUNameActivity.class);
		assertEquals(nick, ProfileTest.text(n, R.id.et_nickname));
		// An empty nickname is rejected with a tip before any request.
		type(n, R.id.et_nickname, "");
		click(n, R.id.txt_right);
		ProfileTest.tipShown("请输入昵称");
		type(n, R.id.et_nickname, "王小五");
		click(n, R.id.txt_right);
		ProfileTest.tipShown("修改成功");
		// nick changes only after the success tip, so a failed assertion leaves it matching the
		// server.
		nick = "王小五";
		assertTrue(n.isFinishing());
		assertEquals("王小五", GObject.loginret.dname);
		// A fresh login checks that the server kept the new nickname.
		login("13800000003", pass);
		assertEquals("王小五", GObject.loginret.dname);
	}

	@Test
	public void loginPasswordIsChanged() {
		MyInfoActivity a = myInfo();
		click(a, R.id.tv_editloginpass);
		ChangeLoginPassActivity c = next(a, ChangeLoginPassActivity.class);
		// The order covers each check: a short old password, a short new password, a wrong old
		// password, then success. Each rejected attempt leaves the screen open for the next one.
		save(c, "12345", "abcdef", "旧密码必须大于6位");
		save(c, pass, "abcde", "新密码必须大于6位");
		save(c, "654321", "abcdef", "原密码错误");
		save(c, pass, "abcdef", "修改成功");
		assertTrue(c.isFinishing());
		// Later tests in this class log in with the new password.
		pass = "abcdef";
		login("13800000003", pass);
		assertEquals("10003", GObject.loginret.uid);
	}

	@Test
	public void payPasswordIsChanged() {
		MyInfoActivity a = myInfo();
		click(a, R.id.tv_editpaypass);
		ChangePayPassActivity c = next(a, ChangePayPassActivity.class);
		// Pay passwords must be exactly 6 characters. The test expects 111111 as the current pay
		// password, which no other test here changes.
		save(c, "11111", "222222", "旧密码必须6位");
		save(c, "111111", "22222", "新密码必须6位");
		save(c, "333333", "222222", "原密码错误");
		save(c, "111111", "222222", "修改成功");
		assertTrue(c.isFinishing());
	}
}
