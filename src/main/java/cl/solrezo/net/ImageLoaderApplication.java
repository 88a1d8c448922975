/*
 * Application subclass that publishes itself as a static singleton on creation, sets up the shared
 * image loader and the vibrator, and lazily resolves the external cache directory path.
 */
package cl.solrezo.net;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.os.Vibrator;

import com.solrezo.CommonUtil;

import java.io.File;

public class ImageLoaderApplication extends Application {
	private static ImageLoaderApplication  instance;
	private String cachePath=null;
	Activity defalutAct;
	public Vibrator mVibrator;
	public void exit() {
	}

	public void addActivity(Activity ac) {
		defalutAct = ac;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this runs, and GObject's preference helpers pass it as
		// their context.
		instance=this;
		CommonUtil.GetImgLoader();
		mVibrator =(Vibrator)getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
	}

	public static ImageLoaderApplication getInstance()
	{
		return instance;
	}

	public String GetCacheDir() {
		// Only a resolved path is cached; when external cache is unavailable the method returns ""
		// and tries again on the next call.
		if (cachePath==null) {
			File filecachdir=getInstance().getExternalCacheDir();
			if (filecachdir == null) {
				return "";
			}
			cachePath = filecachdir.getAbsolutePath();
			if (cachePath==null) {
				return "";
			}
		}
		return cachePath;
	}
}
