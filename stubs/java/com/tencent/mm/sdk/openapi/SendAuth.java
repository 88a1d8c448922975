/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi) that the app imports: only the members the
 * app calls. No WeChat app is installed here, so nothing is sent to WeChat; IWXAPI.handleIntent turns an
 * intent's extras into the response WeChat would deliver (see WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

/**
 * WeChat sign-in: Req asks for authorisation, Resp carries the code (token) the server exchanges.
 */
public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String token;
	}
}
