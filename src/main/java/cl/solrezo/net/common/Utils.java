/*
 * Thin wrappers over one private SharedPreferences file, plus a network check. DES keeps its
 * fallback id here, and LoginInvCodeDlg keeps the login reply, the login state and the credentials
 * here.
 */
package cl.solrezo.net.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cl.solrezo.net.ImageLoaderApplication;

/**
 * 保存在一个配置文件里的字符串和开关值; context为null时使用应用。
 */
public class Utils {
	private static final String PREFS_NAME = "solrezo_config";

	private static SharedPreferences getPrefs(Context context) {
		// A null context falls back to the application, so callers without an Activity can pass
		// null.
		Context ctx = context == null ? ImageLoaderApplication.getInstance() : context;
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 没有保存过时返回 ""。
	 */
	public static String getValue(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static boolean putValue(Context context, String key, String value) {
		// commit writes synchronously and returns whether the write succeeded.
		return getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * 没有保存过时返回false。
	 */
	public static boolean getBooleanValue(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void putBooleanValue(Context context, String key, boolean value) {
		// Writes synchronously like putValue, but reports no result.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean isNetworkAvailable(Context context) {
		Context ctx = context == null ? ImageLoaderApplication.getInstance() : context;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service and having no active connected network both count as
		// offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
