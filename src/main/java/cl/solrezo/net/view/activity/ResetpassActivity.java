/*
 * Password reset screen: the reset button checks the account and new password, posts them to
 * app/resetpass.php with the password hashed, and on a ret of 0 shows a tip and closes this
 * screen. Other replies go to ShowErrorInfo.
 */
package cl.solrezo.net.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cl.solrezo.net.R;
import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.common.DES;
import cl.solrezo.net.net.BaseJsonRes;

import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

/**
 * 重置密码: 账号和新密码(以DES.md5Pwd发送); 成功后回到登录界面用新密码登录。
 */
public class ResetpassActivity extends ThreadLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_resetpass);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		SetTitle("重置密码");
		ShowView(R.id.img_back, 1);
	}

	@Override
	protected void setListener() {
		SetClickEvent(R.id.img_back);
		SetClickEvent(R.id.btn_resetpass);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_resetpass:
			DoResetPass();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void DoResetPass() {
		String userName = getInputText(R.id.et_usertel).trim();
		String password = getInputText(R.id.et_password).trim();
		// Both fields are trimmed, so input of only spaces is rejected before any request is made.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			ShowTip("请填写账号和新密码！");
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", userName);
		params.put("p", DES.md5Pwd(password));
		getLoadingDialog("正在提交...").show();
		HttpPost("app/resetpass.php", params, new BaseJsonRes(this) {
			@Override
			public boolean onHttpRes(String json) {
				BaseRet obj = FormatJson(json, BaseRet.class);
				if (obj == null) {
					return false;
				}
				// A null ret fails this check and is handled like any error code.
				if (obj.ret != null && obj.ret == 0) {
					ShowTip("密码重置成功，请重新登录");
					finish();
					return false;
				}
				return ShowErrorInfo(obj, "重置密码失败，请稍后重试");
			}
		});
	}
}
