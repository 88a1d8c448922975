/*
 * Needs a finished login, because it reads the nickname from GObject.loginret.
 */
package cl.solrezo.net.common;

import android.content.Context;

import cl.solrezo.net.GObject;

/**
 * 登录用户的信息
 */
public class UserUtils {
	/**
	 * 登录用户的昵称
	 */
	public static String getUserName(Context context) {
		return GObject.loginret.getDname();
	}
}
