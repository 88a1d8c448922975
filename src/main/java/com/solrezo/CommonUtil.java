/*
 * Static helpers shared by the screens: toasts and error logging, image display through the
 * ImageLoader that NetClient configures, and money stored in hundredths. Also version comparison
 * against the login reply, the WattingActivity waiting screen, intent building, and blocking HTTP
 * through MqttJni. Waiting screen state is static: ShowLoadding sets WattingActivity's fields
 * before starting it, the screen registers itself in loadding, and HideLoadding finishes whatever
 * is registered. GetImgLoader must run before any NetClient image call.
 */
package com.solrezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cl.solrezo.net.GObject;
import cl.solrezo.net.ImageLoaderApplication;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.net.NetClient;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.message.BasicNameValuePair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * 公共工具: 提示、图片、金币格式、版本、等待界面、打开界面和HTTP请求
 */
public class CommonUtil {

	/**
	 * GetMapInt的失败值; 它在int范围内, 所以 (int)GetMapInt(..)==HTTP_DEFAULT_ERROR 也能判断。
	 */
	public static final long HTTP_DEFAULT_ERROR = Integer.MIN_VALUE;

	/**
	 * 当前显示的等待界面, 由WattingActivity自己设置和清除。
	 */
	public static WattingActivity loadding = null;

	/**
	 * Kept only so that GetImgLoader builds the NetClient once.
	 */
	private static NetClient mNetClient = null;

	/**
	 * 读取map中key的数值, 没有或不是整数时返回HTTP_DEFAULT_ERROR; "12" 得 12。
	 */
	public static long GetMapInt(HashMap<String, String> map, String key) {
		long nRet = HTTP_DEFAULT_ERROR;
		if (map != null) {
			String val = map.get(key);
			if (val != null) {
				// Surrounding spaces are ignored, so " 12 " gives 12. "1.5", "" and values beyond
				// the long range throw and map to HTTP_DEFAULT_ERROR.
				val = val.trim();
				try {
					nRet = Long.parseLong(val);
				} catch (NumberFormatException evp) {
					nRet = HTTP_DEFAULT_ERROR;
				}
			}
		}
		return nRet;
	}

	/**
	 * 在主线程调用。
	 */
	public static void ShowTip(String info) {
		Context app = ImageLoaderApplication.getInstance();
		// Does nothing before the application instance exists or when the text is null.
		if (app == null || info == null) {
			return;
		}
		Toast.makeText(app, info, Toast.LENGTH_SHORT).show();
	}

	public static void ShowException(Exception evp) {
		if (evp != null) {
			// Concatenating with "" turns a null message into the text null.
			Log.e("CommonUtil", "" + evp.getMessage(), evp);
		}
	}

	/**
	 * 返回NetClient的静态块配置好的ImageLoader; 第一次调用时创建NetClient, 让那个静态块先运行。
	 */
	public static ImageLoader GetImgLoader() {
		if (mNetClient == null) {
			mNetClient = new NetClient(ImageLoaderApplication.getInstance());
		}
		return ImageLoader.getInstance();
	}

	/**
	 * 用头像的显示参数显示图片, 地址为空或加载失败时显示默认头像。
	 */
	public static void DisplayImage(String url, ImageView iv) {
		if (iv == null) {
			return;
		}
		// Configures the loader before NetClient displays anything.
		GetImgLoader();
		NetClient.getIconBitmap(iv, url == null ? "" : url);
	}

	/**
	 * 按用户ID显示头像: 用户列表里的头像。
	 */
	public static void DisplayImageByUID(String uid, ImageView iv) {
		String url = "";
		if (uid != null) {
			// GObject.Users is keyed by the user ID string; an unknown or null ID leaves the url
			// empty, which shows the default head.
			UserInfo user = GObject.Users.get(uid);
			if (user != null) {
				url = user.getUimg();
			}
		}
		DisplayImage(url, iv);
	}

	/**
	 * 金币以百分之一为单位保存: 1234 得 "12.34", -50 得 "-0.50", 空或不是数字得 "0.00";
	 * bUnit为true时后面加 " 金币", 只有一个参数的写法不加单位, 等于 (v, false)。
	 */
	public static String GetMoneyFormat(long v, boolean bUnit) {
		// valueOf(v, 2) treats v as an unscaled value with two decimals, so no floating point is
		// involved: 5 gives 0.05.
		String money = BigDecimal.valueOf(v, 2).toPlainString();
		return bUnit ? money + " 金币" : money;
	}

	public static String GetMoneyFormat(String v, boolean bUnit) {
		long val = 0;
		if (v != null) {
			try {
				// Decimal input is rounded half up to whole hundredths first: "12.5" becomes 13
				// and prints 0.13, and "-0.5" becomes -1.
				val = new BigDecimal(v.trim()).setScale(0, RoundingMode.HALF_UP).longValue();
			} catch (NumberFormatException evp) {
				val = 0;
			}
		}
		return GetMoneyFormat(val, bUnit);
	}

	public static String GetMoneyFormat(Integer v, boolean bUnit) {
		// A null Integer prints as 0.00.
		return GetMoneyFormat(v == null ? 0L : v.longValue(), bUnit);
	}

	public static String GetMoneyFormat(String v) {
		return GetMoneyFormat(v, false);
	}

	public static String GetMoneyFormat(Integer v) {
		return GetMoneyFormat(v, false);
	}

	/**
	 * 服务器上的安卓版本比本机版本新时返回true, 逐段按数字比较: "1.0.10" 比 "1.0.9" 新。
	 */
	public static boolean HaveNewVersion() {
		if (GObject.loginret == null) {
			return false;
		}
		String[] newVer = GObject.loginret.getAndversion().trim().split("\\.");
		String[] nowVer = getVersion().trim().split("\\.");
		// Missing trailing parts count as 0. So 1.0 and 1.0.0 are equal and give false, while 1.2
		// against 1.2.1 gives false at the third part, where 0 < 1.
		int nCount = Math.max(newVer.length, nowVer.length);
		for (int idx = 0; idx < nCount; idx++) {
			long newPart = idx < newVer.length ? GetVersionPart(newVer[idx]) : 0;
			long nowPart = idx < nowVer.length ? GetVersionPart(nowVer[idx]) : 0;
			if (newPart != nowPart) {
				return newPart > nowPart;
			}
		}
		return false;
	}

	/**
	 * 取版本号一段前面的数字, "10" 得 10, "2beta" 得 2, 没有数字得 0。
	 */
	private static long GetVersionPart(String part) {
		int nEnd = 0;
		// The 18-digit cap keeps Long.parseLong from overflowing, since eighteen nines are below
		// Long.MAX_VALUE. Longer runs of digits are cut to their first 18.
		while (nEnd < part.length() && nEnd < 18 && Character.isDigit(part.charAt(nEnd))) {
			nEnd++;
		}
		return nEnd == 0 ? 0 : Long.parseLong(part.substring(0, nEnd));
	}

	/**
	 * 本机安装包的versionName, 读不到时为 ""。
	 */
	public static String getVersion() {
		String version = "";
		try {
			Context app = ImageLoaderApplication.getInstance();
			// Any failure here, including a null application instance, is logged and leaves the
			// empty string.
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			if (info.versionName != null) {
				version = info.versionName;
			}
		} catch (Exception evp) {
			ShowException(evp);
		}
		return version;
	}

	public static void ShowLoadding(Context ctx, int resId) {
		// The resource string is resolved through ctx, which must not be null.
		ShowLoadding(ctx, ctx.getString(resId));
	}

	/**
	 * 打开等待界面WattingActivity, 它显示text, 最多等30秒。
	 */
	public static void ShowLoadding(Context ctx, String text) {
		// The waiting screen reads these static fields, so they are set before it starts. Every
		// call resets the timeout to 30, so a caller that wants another value must set nTimeout
		// afterwards.
		WattingActivity.titleText = text == null ? "" : text;
		WattingActivity.nTimeout = 30;
		launchActivity(ctx, WattingActivity.class);
	}

	public static void HideLoadding() {
		// Taking a local copy and clearing the field before finish makes a repeated call do
		// nothing.
		WattingActivity now = loadding;
		if (now != null) {
			loadding = null;
			now.finish();
		}
	}

	public static Intent getIntentOpenBrowser(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static Intent getIntentCallPhone(String num) {
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
	}

	/**
	 * 用浏览器打开url, 从应用启动, 所以不需要界面。
	 */
	public static void OpenUrl(String url) {
		Intent intent = getIntentOpenBrowser(url);
		// Starting an activity from the application context rather than an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ImageLoaderApplication.getInstance().startActivity(intent);
	}

	/**
	 * 从界面ctx打开cls, extras作为字符串参数放进Intent。
	 */
	public static void launchActivity(Context ctx, Class<?> cls, BasicNameValuePair... extras) {
		ctx.startActivity(getIntent(ctx, cls, extras));
	}

	public static void launchActivityForResult(Activity act, Class<?> cls, int requestCode, BasicNameValuePair... extras) {
		act.startActivityForResult(getIntent(act, cls, extras), requestCode);
	}

	private static Intent getIntent(Context ctx, Class<?> cls, BasicNameValuePair... extras) {
		Intent intent = new Intent(ctx, cls);
		// An explicit null array and null pairs are skipped, and each value goes in as a String
		// extra.
		if (extras != null) {
			for (BasicNameValuePair pair : extras) {
				if (pair != null) {
					intent.putExtra(pair.getName(), pair.getValue());
				}
			}
		}
		return intent;
	}

	/**
	 * 服务器地址由客户端库决定, url是相对地址; 失败时返回 ""。
	 */
	public static String doGet(String url) {
		// A GET is sent through the same post call with an empty body.
		return doPost(url, "");
	}

	public static String doPost(String url, String data) {
		// Null data is sent as an empty string and a null reply is returned as "", so callers
		// never receive null.
		String xml = MqttJni.HttpPost(url, data == null ? "" : data, -1);
		return xml == null ? "" : xml;
	}
}
