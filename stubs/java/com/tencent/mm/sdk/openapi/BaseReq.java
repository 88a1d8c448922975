/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi) that the app imports: only the members the
 * app calls. No WeChat app is installed here, so nothing is sent to WeChat; IWXAPI.handleIntent turns an
 * intent's extras into the response WeChat would deliver (see WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

/**
 * A request to or from WeChat; SendAuth.Req is the one the app sends.
 */
public abstract class BaseReq {
}
