package cl.solrezo.net.common;

import android.content.Context;
import android.text.TextUtils;

import cl.solrezo.net.GObject;

/**
 * 登录用户的信息
 */
public class UserUtils {
	/**
	 * 登录用户的昵称; 还没有登录结果时用保存的登录名 "NAME"。
	 */
	public static String getUserName(Context context) {
		if (GObject.loginret != null && !TextUtils.isEmpty(GObject.loginret.getDname())) {
			return GObject.loginret.getDname();
		}
		return Utils.getValue(context, "NAME");
	}
}
