/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi) that the app imports: only the members the
 * app calls. No WeChat app is installed here, so nothing is sent to WeChat; IWXAPI.handleIntent turns an
 * intent's extras into the response WeChat would deliver (see WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	/** Whether the WeChat app (package com.tencent.mm) is installed. */
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	/** Sends req to WeChat; false when it could not be sent. */
	boolean sendReq(BaseReq req);

	/** Hands the request or response that intent carries to handler; false when it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
