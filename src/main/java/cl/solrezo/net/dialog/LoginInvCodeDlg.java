/*
 * Invitation-code step of login. The caller passes the account and the hashed password with
 * setUserPass; OK then posts them to app/login.php together with the code and this install's id.
 * On success the reply and credentials are stored in GObject and in Utils' preferences. The main
 * screen is then started, and the login screen and the opening Activity are closed.
 */
package cl.solrezo.net.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.MainActivity;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.LoginRet;
import cl.solrezo.net.common.DES;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.view.activity.LoginActivity;
import cl.solrezo.net.wxapi.WXEntryActivity;

import com.solrezo.CommonUtil;
import com.solrezo.DoRefreshTask;

import java.net.URLEncoder;

/**
 * 新帐号(如第一次用微信登录)需要填写邀请码的Dialog, 填好后用这个帐号重新登录。
 */
public class LoginInvCodeDlg extends BaseDialog implements View.OnClickListener {
	private EditText et_invcode;
	/**
	 * Set by setUserPass; if that is never called, empty strings are posted.
	 */
	private String mUser = "";
	private String mMd5Pass = "";

	public LoginInvCodeDlg(Context context, View.OnClickListener listener) {
		super(context);
		setContentView(R.layout.layout_dialog_logininvcode);
		setCanceledOnTouchOutside(false);
		TextView title_tv = (TextView) findViewById(R.id.dialog_generic_htv_message);
		title_tv.setText("请输入邀请码");
		et_invcode = (EditText) findViewById(R.id.et_invcode);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/**
	 * 要登录的帐号和已经md5过的密码。
	 */
	public void setUserPass(String user, String md5pass) {
		mUser = user == null ? "" : user;
		mMd5Pass = md5pass == null ? "" : md5pass;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok: {
				final String invcode = et_invcode.getText().toString().trim();
				// An empty code is refused without a request.
				if (invcode.length() == 0) {
					CommonUtil.ShowTip("请输入邀请码");
					return;
				}
				Login(invcode);
				break;
			}
			case R.id.btn_cancel:
				dismiss();
				// 微信登录的中转界面没有内容, 不登录就一起关掉
				if (mContext instanceof WXEntryActivity) {
					((Activity) mContext).finish();
				}
				break;
		}
	}

	private void Login(String invcode) {
		getLoadingDialog("正在登录...").show();
		// Copied into finals so the callback stores exactly the values that were posted.
		final String user = mUser;
		final String md5pass = mMd5Pass;
		String postdata = "u=" + URLEncoder.encode(user) + "&p=" + URLEncoder.encode(md5pass)
				+ "&mac=" + URLEncoder.encode(DES.getUniqueId()) + "&sid=5001"
				+ "&invcode=" + URLEncoder.encode(invcode);
		DoRefreshTask task = new DoRefreshTask("app/login.php", postdata, new BaseJsonRes() {
			@Override
			public boolean onHttpRes(String json) {
				HiddenLoadding();
				LoginRet obj = FormatJson(json, LoginRet.class);
				if (obj == null) {
					return false;
				}
				if (obj.ret != null && obj.ret == 0) {
					GObject.UpdateLoginRet(obj);

					// The raw reply JSON and the hashed password are saved under these keys, with
					// LoginState set to true.
					Utils.putValue(null, "UserInfo", json);
					Utils.putBooleanValue(null, "LoginState", true);
					Utils.putValue(null, "NAME", user);
					Utils.putValue(null, "PWD", md5pass);

					GObject.user = user;
					// MainActivity.StartMqttSvr connects with GObject.pass, so it is set before
					// OpenMain starts the main screen.
					GObject.pass = md5pass;

					OpenMain();
					return false;
				}
				return ShowErrorInfo(obj, "登录失败，请稍后重试");
			}

			@Override
			public boolean onError(String text) {
				HiddenLoadding();
				return super.onError(text);
			}
		});
		task.execute("", "", "");
	}

	/**
	 * 打开主界面, 关掉登录界面和打开这个对话框的界面。
	 */
	private void OpenMain() {
		// mContext must be an Activity, since it is cast and finished below.
		mContext.startActivity(new Intent(mContext, MainActivity.class));

		// The static login screen reference is finished and cleared, so going back does not return
		// to it.
		if (LoginActivity.lastLoginActivity != null) {
			LoginActivity.lastLoginActivity.finish();
			LoginActivity.lastLoginActivity = null;
		}
		dismiss();
		((Activity) mContext).finish();
	}
}
