/*
 * Finds the launcher activity the way the home screen would, by asking the package manager for
 * MAIN/LAUNCHER activities in this package. It then launches that class by name and checks that
 * the login form's fields are visible. It also checks that the application object is an
 * ImageLoaderApplication and that its instance is set.
 */
package cl.solrezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher activity opens and shows the login form. */
public class StartTest extends AppTestBase {
	@Test
	public void launcherOpensLoginForm() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("cl.solrezo.net");
		List<ResolveInfo> ls = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one match is required, since with two, get(0) would pick one arbitrarily.
		assertEquals(1, ls.size());
		assertTrue(RuntimeEnvironment.getApplication() instanceof ImageLoaderApplication);
		// The class is loaded from the manifest's name rather than written as LoginActivity.class,
		// so the test follows whatever the manifest declares.
		Class<? extends Activity> cls = Class.forName(ls.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, main).setup().get();
		for (int id : new int[] { R.id.et_usertel, R.id.et_password, R.id.btn_login, R.id.tv_regnewuser, R.id.tv_resetpass }) {
			View v = a.findViewById(id);
			assertNotNull(v);
			assertEquals(View.VISIBLE, v.getVisibility());
		}
		assertNotNull(ImageLoaderApplication.getInstance());
	}
}
