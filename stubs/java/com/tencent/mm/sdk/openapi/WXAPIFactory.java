/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi) that the app imports: only the members the
 * app calls. No WeChat app is installed here, so nothing is sent to WeChat; IWXAPI.handleIntent turns an
 * intent's extras into the response WeChat would deliver (see WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WXAPIFactory {
	static final String WECHAT_PACKAGE = "com.tencent.mm";

	/**
	 * This stub ignores appId and checkSignature. In the real SDK the returned API is tied to
	 * appId and, when checkSignature is true, verifies the signature of the WeChat app it talks
	 * to.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LocalWXAPI(context);
	}

	/**
	 * Talks to no WeChat app: sendReq returns false. handleIntent reads the extras WeChat puts in the
	 * intent it starts the app's WXEntryActivity with:
	 *   _wxapi_command_type 1 (sign-in) -> SendAuth.Resp: errCode from _wxapi_baseresp_errcode (default 0),
	 *   token from _wxapi_sendauth_resp_token; handler.onResp.
	 * Extras may be numbers or strings.
	 */
	static class LocalWXAPI implements IWXAPI {
		private final Context context;

		LocalWXAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean registerApp(String appId) {
			// Registering needs the WeChat app to register with.
			return isWXAppInstalled();
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || intent.getExtras() == null) {
				return false;
			}
			Bundle extras = intent.getExtras();
			if (number(extras, "_wxapi_command_type", 0) == 1) {
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = number(extras, "_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK);
				resp.token = text(extras, "_wxapi_sendauth_resp_token");
				handler.onResp(resp);
				return true;
			}
			return false;
		}

		private static String text(Bundle extras, String key) {
			Object value = extras.get(key);
			return value == null ? null : value.toString();
		}

		private static int number(Bundle extras, String key, int def) {
			Object value = extras.get(key);
			if (value == null) {
				return def;
			}
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}
}
