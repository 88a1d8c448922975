/*
 * Runs the login screen, which takes an account and password, or starts a WeChat authorization
 * request. Typing in either field re-checks both fields to enable or disable the login button. A
 * tap on login sends the trimmed account, an MD5 form of the password, a device id and a fixed sid
 * to app/login.php. A zero ret stores the raw reply and the credentials in preferences and in
 * GObject, then opens MainActivity and closes this screen. Any other reply shows an error and
 * leaves the screen open.
 */
package cl.solrezo.net.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.MainActivity;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.LoginRet;
import cl.solrezo.net.common.DES;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.wxapi.WXEntryActivity;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class LoginActivity extends ThreadLoadActivity implements View.OnClickListener {

    /**
     * Points at the most recently created login screen, set in each onCreate; this class never
     * clears it, so it can outlive a finished instance.
     */
    public static LoginActivity lastLoginActivity = null;
    /**
     * Built again on every WeChat button tap rather than once per screen.
     */
    IWXAPI WXapi = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
        lastLoginActivity = this;
    }

    private TextView txt_title;
    private ImageView img_back;
    private Button btn_login;
    private EditText et_usertel;
    private EditText et_password;

    @Override
    protected void initControl() {
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("登陆");
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        btn_login = (Button) findViewById(R.id.btn_login);
        et_usertel = (EditText) findViewById(R.id.et_usertel);
        et_password = (EditText) findViewById(R.id.et_password);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListener() {
        img_back.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        findViewById(R.id.tv_regnewuser).setOnClickListener(this);
        findViewById(R.id.tv_resetpass).setOnClickListener(this);
        et_usertel.addTextChangedListener(new TextChange());
        et_password.addTextChangedListener(new TextChange());
        // The WeChat button is handled in the bnt_wxlogin case of onClick below.
        SetClickEvent(R.id.bnt_wxlogin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                getLogin();
                break;
            case R.id.tv_resetpass:
                CommonUtil.launchActivity(this, ResetpassActivity.class);
                break;
            case R.id.tv_regnewuser:
                CommonUtil.launchActivity(this, RegisterActivity.class);
                break;
            case R.id.bnt_wxlogin:
                // The app is registered and the request sent only when the client exists and
                // reports WeChat as installed; otherwise a tip is shown and nothing is sent.
                WXapi = WXAPIFactory.createWXAPI(this, WXEntryActivity.WX_APP_ID, true);
                if (WXapi != null && WXapi.isWXAppInstalled()) {
                    WXapi.registerApp(WXEntryActivity.WX_APP_ID);
                    // send oauth request
                    SendAuth.Req req = new SendAuth.Req();
                    // Asks for the user-info scope; under OAuth the state value comes back
                    // unchanged in the response.
                    req.scope = "snsapi_userinfo";
                    req.state = "邻居畅聊";
                    WXapi.sendReq(req);
                } else {
                    CommonUtil.ShowTip("请选安装官方正式版");
                }
                break;
            case R.id.img_back:
                this.finish();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Both fields are trimmed first, so "  abc " is sent as "abc" and an all-space field counts as
     * empty.
     */
    private void getLogin() {
        String userName = et_usertel.getText().toString().trim();
        String password = et_password.getText().toString().trim();

        getLogin(userName, password);
    }

    /**
     * Nothing is sent and no dialog opens unless both values are non-empty; otherwise only a tip
     * appears.
     */
    private void getLogin(String userName, String password) {

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("u", userName);
            // The server gets the hash, never the plain password; the same hash is recomputed for
            // storage and for GObject.pass, so all three must use the same DES.md5Pwd.
            params.put("p", DES.md5Pwd(password));
            params.put("mac", DES.getUniqueId());
            params.put("sid", "5001");
            this.getLoadingDialog("正在登录...  ").show();

            HttpPost("app/login.php", params,
                new BaseJsonRes(this) {
                    public boolean onHttpRes(String json) {
                        LoginRet obj = FormatJson(json, LoginRet.class);
                        // A reply without ret, or with any ret other than 0, goes to the error
                        // branch with the fallback text.
                        if (obj.ret != null && obj.ret == 0) {

                            LoginActivity.this.getLoadingDialog("").dismiss();

                            GObject.UpdateLoginRet(obj);

                            // The whole JSON reply is kept under "UserInfo", beside the login flag
                            // and the stored name and hash.
                            Utils.putValue(null, "UserInfo", json);
                            
                            Utils.putBooleanValue(null, "LoginState", true);
                            Utils.putValue(null, "NAME", userName);
                            Utils.putValue(null, "PWD", DES.md5Pwd(password));

                            GObject.user = userName;
                            GObject.pass = DES.md5Pwd(password);

                            // Opens MainActivity and finishes, so the back key does not return to
                            // the login screen.
                            startMqttSvr(GObject.user, GObject.pass);

                            LoginActivity.this.HiddenLoadding();

                        } else {
                            return this.ShowErrorInfo(obj, "登录失败，请稍后重试");
                        }

                        return false;
                    }
                }
            );
        } else {
            ShowTip("请填写账号或密码！");
        }
    }

    private void startMqttSvr(String userName, String password) {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * One instance watches each field, and every change re-checks both fields together.
     */
    class TextChange implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before,
                                  int count) {
            boolean bHaveUser = et_usertel.getText().length() > 0;
            // The password must be longer than 4 characters: "12345" with any non-empty account
            // enables the button, and "1234" disables it.
            boolean bHavePass = et_password.getText().length() > 4;
            if (bHaveUser & bHavePass) {
                btn_login.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.btn_bg_green));
                btn_login.setEnabled(true);
            } else {
                // The disabled state also sets a pale text colour.
                btn_login.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.btn_enable_green));
                btn_login.setTextColor(0xffd0efc6);
                btn_login.setEnabled(false);
            }
        }

    }
}
