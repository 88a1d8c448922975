/*
 * JUnit base for the Robolectric app tests. For each class it starts the Python server on a free
 * port and kills it afterwards. Before each test it points the native client at that port; after
 * each test it stops the client and clears the static GObject and MainActivity state. Helpers
 * type, click and drag views, pump the main looper until a condition holds, catch the next started
 * activity of a class, and log in through LoginActivity.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cl.solrezo.net.view.activity.LoginActivity;

import com.solrezo.MqttJni;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test class gets its own server stand-in (stubs/server/server.py) on a free port, so its
 * state starts from the seed; the app's native client is pointed at it as InputDebugDialog does.
 * The broker (mosquitto on 127.0.0.1:1883) must be up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static int port;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port, and the socket is closed so the server
		// process can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + port)
			.redirectErrorStream(true).redirectOutput(new File("target/stub-server-" + port + ".log")).start();
		// Tries to connect every 50 ms until the server accepts, and rethrows the last connection
		// error after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void pointAtServer() {
		// Set before every test so each login reaches this class's server.
		MqttJni.SetNetWorkDebug("127.0.0.1", "" + port, 1);
	}

	@After
	public void freeClient() {
		// Stops and frees the native client and nulls the shared statics so the next test's login
		// starts from nothing. Without this, a client and a login reply would carry over into the
		// next test in the same JVM.
		if (GObject.g_object != null) {
			GObject.g_object.Stop();
			GObject.g_object.FreeLib();
			GObject.g_object = null;
		}
		GObject.gGroupChat = null;
		GObject.gUserChat = null;
		GObject.loginret = null;
		MainActivity.mMainActivity = null;
	}

	/** Runs the main looper until the condition holds, while background tasks and replies arrive. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idle runs everything queued on the main looper, including replies posted by
			// background threads. The 30 ms sleep gives those threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
	}

	/** A finger on v: down at the first y, moves through the others, up at the last. */
	public static void drag(View v, int... ys) {
		long t = SystemClock.uptimeMillis();
		// Sends ys.length + 1 events. drag(v, 10, 40, 1000) sends down at 10, moves at 40 and
		// 1000, then up again at 1000. x is always 100, every event shares the time t, and ys must
		// not be empty.
		for (int i = 0; i <= ys.length; i++) {
			int ac = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, ac, 100, ys[Math.min(i, ys.length - 1)], 0));
		}
	}

	/** The activity that a started with, built and shown as the system would. */
	public static <T extends Activity> T next(Activity a, Class<T> cls) {
		Intent[] box = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), () -> {
			Intent i = shadowOf(a).getNextStartedActivity();
			// Started activities queue up; those of other classes, such as a waiting screen, are
			// drained and dropped.
			while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
				i = shadowOf(a).getNextStartedActivity();
			}
			box[0] = i;
			return i != null;
		});
		// setup runs create, start and resume and makes the activity visible, as a real start
		// would.
		return Robolectric.buildActivity(cls, box[0]).setup().get();
	}

	/** Logs in through the launcher's login form and opens the main screen it starts. */
	public static MainActivity login(String account, String password) {
		// Builds a fresh LoginActivity on each call, so a test may log in repeatedly, also as
		// another user.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = c.get();
		type(a, R.id.et_usertel, account);
		type(a, R.id.et_password, password);
		click(a, R.id.btn_login);
		return next(a, MainActivity.class);
	}
}
