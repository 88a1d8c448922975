/*
 * Exercises the base classes through minimal subclasses and real server calls. Worker checks
 * ThreadActivity's worker thread, view setters, message posting, Kill, and the WattingActivity
 * that StartTask opens. Records checks that PullToRefreshListActivity shows its no-record panel
 * after an empty reply and reloads. A one-second sine checks SimpleLame's MP3 output, and uploaded
 * images check CommonUtil and NetClient display, including the fallback to the default head.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.lame.SimpleLame;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.net.NetClient;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.PullToRefreshListActivity;
import com.solrezo.ThreadActivity;
import com.solrezo.WattingActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Waiting screen, list screen, worker thread, MP3 and images, through the smallest callers. */
public class BasePartsTest extends AppTestBase {

	/** A screen with a worker: sets views from it, posts a message, then sleeps until killed. */
	public static class Worker extends ThreadActivity {
		/**
		 * Keeps DoTaskBackGround blocked, so the waiting screen stays up until the test counts it
		 * down.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Set by OtherMsg when message 7 arrives; null until then.
		 */
		volatile Object posted;

		@Override
		public void OnSetContentView() {
			// The layout is built in code with the IDs that the base class setters look up.
			LinearLayout l = new LinearLayout(this);
			l.addView(new TextView(this));
			l.getChildAt(0).setId(R.id.txt_title);
			l.addView(new ImageView(this));
			l.getChildAt(1).setId(R.id.img_back);
			l.addView(new CheckBox(this));
			l.getChildAt(2).setId(R.id.check_audioon);
			setContentView(l);
		}

		@Override
		public int Thread() {
			// These calls run on the worker thread, and the test reads their effect on the views
			// afterwards.
			SetText(R.id.txt_title, "工作中");
			ShowView(R.id.img_back, View.GONE);
			SetChecked(R.id.check_audioon, true);
			PostMessage(7, "完成");
			// Loops until Kill. Each 5 s sleep has to end early on a kill, which the worker test
			// times.
			while (IsRunning()) {
				SleepThread(5000);
			}
			return 0;
		}

		@Override
		public int OtherMsg(Message msg) {
			if (msg.arg1 == 7) posted = msg.obj;
			return 0;
		}

		@Override
		public String DoTaskBackGround(int acType, String... aregs) {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return "";
		}
	}

	/** A list screen whose pull-down load gets an empty result. */
	public static class Records extends PullToRefreshListActivity {
		/**
		 * Counts pull-down loads, so the test can see that the reload button starts a second one.
		 */
		int loads;

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			loads++;
			HttpPost("/app/getjflist.php", new HashMap<String, String>(), new BaseJsonRes() {
				@Override
				public String onDoAction(HashMap<String, String> params) {
					// Both overrides hand the base class an empty result, which is what brings up
					// the no-record panel.
					return "";
				}

				@Override
				public boolean onHttpRes(String text) {
					return true;
				}
			});
		}
	}

	private static ActivityController<WattingActivity> waiting(ThreadActivity from) {
		// Builds the waiting screen from the next queued intent that from started, so it receives
		// that intent's extras.
		return Robolectric.buildActivity(WattingActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	@Test
	public void waitingScreenShowsTextAndClosesOnHideOrTimeout() {
		Worker a = Robolectric.buildActivity(Worker.class).setup().get();
		// StartTask opens the waiting screen with its default text and runs DoTaskBackGround,
		// which blocks on release.
		a.StartTask(1);
		ActivityController<WattingActivity> c = waiting(a);
		WattingActivity w = c.get();
		assertEquals("正在加载...", ((TextView) w.findViewById(R.id.loadding_text)).getText().toString());
		assertSame(w, CommonUtil.loadding);
		// Releasing the latch ends the task, which has to finish the waiting screen.
		a.release.countDown();
		waitFor("task end closes the waiting screen", w::isFinishing);
		// Ends the first screen's lifecycle before the second is built from the same activity.
		c.pause().stop().destroy();

		a.ShowLoadding(R.string.nodatetoshow);
		// ShowLoadding has just reset nTimeout to 30; setting it to 1 before the screen is built
		// makes it time out after about a second.
		WattingActivity.nTimeout = 1;
		c = waiting(a);
		WattingActivity w2 = c.get();
		assertEquals("暂无数据", ((TextView) w2.findViewById(R.id.loadding_text)).getText().toString());
		// the wait sleeps between its checks instead of spinning
		Thread t = Thread.getAllStackTraces().keySet().stream()
			.filter(th -> Arrays.toString(th.getStackTrace()).contains("WattingActivity.Thread")).findFirst().get();
		assertEquals(Thread.State.TIMED_WAITING, t.getState());
		waitFor("timeout closes the waiting screen", w2::isFinishing);
		c.pause().stop().destroy();
	}

	@Test
	public void listScreenShowsNoRecordPanelAndReloads() {
		Records r = Robolectric.buildActivity(Records.class).setup().get();
		View list = r.findViewById(R.id.pull_refresh_list), panel = r.findViewById(R.id.not_findrecord_list);
		// Pressing at y 10 and moving down to 1000 pulls the list far enough for exactly one
		// pull-down refresh.
		drag(list, 10, 40, 50, 1000);
		assertEquals(1, r.loads);
		waitFor("no-record panel", () -> panel.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertFalse(((PullToRefreshBase<?>) list).isRefreshing());
		click(r, R.id.bnt_reload_record);
		// Reload hides the panel and shows the list at once, before the second empty reply brings
		// the panel back.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, r.loads);
		waitFor("no-record panel again", () -> panel.getVisibility() == View.VISIBLE);
	}

	@Test
	public void workerSetsViewsPostsAndStopsOnKill() {
		Worker a = Robolectric.buildActivity(Worker.class).setup().get();
		// Start(0) runs Thread on the worker thread.
		a.Start(0);
		waitFor("posted message", () -> a.posted != null);
		assertEquals("完成", a.posted);
		assertEquals("工作中", ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.img_back).getVisibility());
		assertTrue(((CheckBox) a.findViewById(R.id.check_audioon)).isChecked());
		assertTrue(a.IsRunning());
		long start = System.currentTimeMillis();
		// Kill has to interrupt the 5 s SleepThread; the 2 s bound tells an early wake from a full
		// sleep.
		a.Kill();
		assertTrue("Kill ends a 5 s sleep early", System.currentTimeMillis() - start < 2000);
		assertFalse(a.IsRunning());
	}

	@Test
	public void mp3EncodesMonoFramesAtTheAskedRate() {
		short[] pcm = new short[44100];
		// One second of a 440 Hz sine at amplitude 8000, sampled at 44100 Hz, well inside the
		// short range.
		for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
		byte[] mp3 = new byte[64 * 1024];
		SimpleLame.init(44100, 1, 44100, 32);
		int n = SimpleLame.encode(pcm, pcm, pcm.length, mp3);
		assertTrue(n >= 0);
		// flush writes its tail into a separate buffer, so mp3 still starts with the first encoded
		// frame; its count only adds to the total.
		int all = n + SimpleLame.flush(new byte[8192]);
		SimpleLame.close();
		// 1 s at 32 kbit/s is about 4000 bytes
		assertTrue("" + all, all > 3000 && all < 6000);
		// a frame header: sync, MPEG-1 layer III, 32 kbit/s, 44100 Hz, mono
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xFA, mp3[1] & 0xFE);
		assertEquals(0x10, mp3[2] & 0xFC);
		assertEquals(0xC0, mp3[3] & 0xC0);
	}

	@Test
	public void imagesLoadServedUrlsAndShowHeadOnFailure() throws Exception {
		login("13800000002", "123456");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// Uploads a 40 by 30 PNG as the logged-in user; the reply's filename field is the stored
		// address.
		String ret = MqttJni.UploadFileEx(12345678, "png", png.toByteArray(), png.size(), "", "");
		String url = JSON.parseObject(ret).getString("filename");
		// Logging in as another user loads the user list, which has to carry the new avatar
		// address.
		login("13800000001", "123456");
		assertEquals(url, GObject.Users.get("10002").getUimg());

		ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		CommonUtil.DisplayImageByUID("10002", iv);
		// The default head is in place right after the call. The test then waits for it to change
		// to the loaded image, which is 40 pixels wide.
		Drawable head = iv.getDrawable();
		waitFor("avatar loaded", () -> iv.getDrawable() != head);
		assertEquals(40, iv.getDrawable().getIntrinsicWidth());

		ImageView banner = new ImageView(RuntimeEnvironment.getApplication());
		// The banner loader is checked separately with the same address.
		NetClient.getBinnerBitmap(banner, url);
		waitFor("banner loaded", () -> banner.getDrawable() != null && banner.getDrawable().getIntrinsicWidth() == 40);

		CommonUtil.DisplayImage(url + "-missing", iv);
		// A missing address first shows a loading drawable; the failure then swaps in the default
		// head, which is compared by width.
		Drawable loading = iv.getDrawable();
		waitFor("failed load", () -> iv.getDrawable() != loading);
		assertEquals(head.getIntrinsicWidth(), iv.getDrawable().getIntrinsicWidth());
	}
}
