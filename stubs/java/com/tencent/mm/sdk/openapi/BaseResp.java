/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi) that the app imports: only the members the
 * app calls. No WeChat app is installed here, so nothing is sent to WeChat; IWXAPI.handleIntent turns an
 * intent's extras into the response WeChat would deliver (see WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

/**
 * A response from WeChat; errCode is one of ErrCode.
 */
public abstract class BaseResp {
	public int errCode;

	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}
}
