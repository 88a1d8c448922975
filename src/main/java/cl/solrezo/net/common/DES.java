/*
 * Two static helpers: a hex MD5 digest of a password, and a per-install id. LoginInvCodeDlg sends
 * the id as the mac field of its login post. The id's fallback value is kept under UniqueId in
 * Utils' preferences.
 */
package cl.solrezo.net.common;

import android.provider.Settings;
import android.text.TextUtils;

import cl.solrezo.net.ImageLoaderApplication;

import com.solrezo.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 密码摘要和本机标识
 */
public class DES {
	private static final String UNIQUE_ID_KEY = "UniqueId";

	/**
	 * UTF-8字节的MD5, 32位小写十六进制; "123456" 得 "e10adc3949ba59abbe56e057f20f883e", null 按 "" 算。
	 */
	public static String md5Pwd(String pwd) {
		String text = pwd == null ? "" : pwd;
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
			for (byte b : digest) {
				// Each of the 16 digest bytes becomes two lowercase hex digits, giving 32
				// characters. The & 0xff keeps negative bytes positive.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception evp) {
			// If MD5 is unavailable, the result is an empty string.
			CommonUtil.ShowException(evp);
		}
		return sb.toString();
	}

	/**
	 * 本机安装的固定标识: 系统的ANDROID_ID, 没有时生成一个UUID保存下来, 以后都用它。
	 */
	public static String getUniqueId() {
		ImageLoaderApplication app = ImageLoaderApplication.getInstance();
		String id = null;
		try {
			id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception evp) {
			CommonUtil.ShowException(evp);
		}
		if (TextUtils.isEmpty(id)) {
			id = Utils.getValue(app, UNIQUE_ID_KEY);
			if (TextUtils.isEmpty(id)) {
				// With the dashes removed, the id is 32 hex characters.
				id = UUID.randomUUID().toString().replace("-", "");
				Utils.putValue(app, UNIQUE_ID_KEY, id);
			}
		}
		return id;
	}
}
