/*
 * Turns the result of a WeChat authorization, delivered through the SDK's event handler, into an
 * app login. onCreate and onNewIntent pass the incoming intent to the IWXAPI, which calls back
 * onResp. A successful SendAuth response's token is stored in lastCode and posted to the login
 * endpoint by getCodeRequest. The JSON reply then opens an invitation-code dialog, saves the
 * credentials and moves on to MainActivity, or closes the activity with an error. Incoming
 * requests and every non-OK response code simply finish the activity.
 */
package cl.solrezo.net.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cl.solrezo.net.GObject;
import cl.solrezo.net.MainActivity;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.LoginRet;
import cl.solrezo.net.common.DES;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.dialog.LoginInvCodeDlg;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.view.activity.LoginActivity;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.HashMap;

public class WXEntryActivity extends ThreadLoadActivity implements IWXAPIEventHandler ,View.OnClickListener{

	private IWXAPI api;

	public static String WX_APP_ID = "YOUR_WX_APP_ID";
	
	private BaseResp resp = null;
	public static String lastCode ="";

	public String lastLoginUer = "";
	public String lastLoginPass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is kept in a field because onNewIntent hands later intents to the same
		// object.
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		// handleIntent dispatches the intent to onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {

		// Only ERR_OK continues to the server; cancel, denied and any other code close the
		// activity without a request.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// The cast relies on the OK response coming from an auth request.
			SendAuth.Resp newResp = (SendAuth.Resp) resp;
			// lastCode is static, so the latest token outlives this activity instance.
			lastCode = newResp.token;
		
			getCodeRequest(lastCode);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	private void getUserInfo(String user_info_url) {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the newest intent rather than the one that
		// first created the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			
			break;

		default:
			// Any other view id falls through to the base class handler, while btn_ok does nothing
			// here.
			super.onClick(v);
			break;
		}
	}


	public String codeval="";
    /**
     * The returned string is always empty, because the login outcome is handled later in the
     * BaseJsonRes callback.
     */
    private String getCodeRequest(String code) {
            String result = "";
            codeval =code;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("code", code);
            params.put("invcode", "");
            
            // The loading dialog shown here is dismissed in the callback before any branch runs.
            getLoadingDialog("\u767b\u5f55\u4e2d...").show();

            HttpPost("/app/wxlogin.php",params, new BaseJsonRes() {
                            @Override
                            public boolean onHttpRes(String json) {
                                    boolean isHttpSuccess = true;

                                    LoginRet obj = FormatJson(json, LoginRet.class);
                                    getLoadingDialog("").dismiss();
                                    // The null check avoids a NullPointerException when the
                                    // Integer ret is unboxed. A ret of -10000088 opens
                                    // LoginInvCodeDlg pre-filled with the returned user and hashed
                                    // password, and the callback returns false.
                                    if(obj.ret!=null && obj.ret == -10000088){
                                    	
                            			lastLoginUer = obj.u;
                            			lastLoginPass = DES.md5Pwd(obj.p);
                            			LoginInvCodeDlg dlg = new LoginInvCodeDlg(WXEntryActivity.this,null);
                            			
                            			
                            			dlg.setUserPass(lastLoginUer, lastLoginPass);
                            			dlg.show();
                            			
                            			
                            			getLoadingDialog("").dismiss();
                                    	
                                    	isHttpSuccess = false;
                                    	return isHttpSuccess;
                                    }
                                    
                                    // On ret 0, the raw JSON, the login flag, the user name and
                                    // the DES.md5Pwd hash of the password are saved through Utils
                                    // and copied into GObject.
                                    if (obj.ret != null && obj.ret == 0) {
                                            

                                    		GObject.UpdateLoginRet(obj);

                                    		
                                            Utils.putValue(null, "UserInfo", json);
                                            Utils.putBooleanValue(null, "LoginState", true);
                                            Utils.putValue(null, "NAME", obj.u);
                                            Utils.putValue(null, "PWD", DES.md5Pwd(obj.p));
                                            
                                            GObject.user = obj.u;
                                            GObject.pass = DES.md5Pwd(obj.p);


                                            startMqttSvr(GObject.user, GObject.pass);

                                            HiddenLoadding();
                                    }else{
                                            // On failure, the activity is finished first, then
                                            // ShowErrorInfo's return value becomes the callback's
                                            // result.
                                            finish();
                                            isHttpSuccess = ShowErrorInfo(obj,"\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                    }
                                    return isHttpSuccess;
                            }
                    });
            return result;
    }
    /**
     * Starts MainActivity, finishes any LoginActivity still held in lastLoginActivity, clears that
     * reference, then finishes this activity.
     */
    protected void startMqttSvr(String user, String pass){
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        
        if(LoginActivity.lastLoginActivity!=null){
        	LoginActivity.lastLoginActivity.finish();
        	LoginActivity.lastLoginActivity=null;
        }
        finish();
    }
	
	private String getUserInfo(String access_token, String openid){
		
		return "";
	}
	
	/**
	 * Encodes str for use in a URL as UTF-8. If encoding throws, CommonUtil shows the exception
	 * and the input is returned unchanged.
	 */
	private String urlEnodeUTF8(String str){
		String result = str;
		try {
			result = URLEncoder.encode(str,"UTF-8");
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
		return result;
	}
}
