/*
 * Registration screen: the register button checks the three required fields, posts them to
 * app/reg.php with the hashed password and the invitation code, and on a ret of 0 shows a tip and
 * closes this screen. Any other reply goes to ShowErrorInfo.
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
 * 注册新用户: 账号、昵称、密码(和登录一样以DES.md5Pwd发送)、可选的邀请码; 成功后回到登录界面。
 */
public class RegisterActivity extends ThreadLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		SetTitle("注册");
		ShowView(R.id.img_back, 1);
	}

	@Override
	protected void setListener() {
		SetClickEvent(R.id.img_back);
		SetClickEvent(R.id.btn_register);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_register:
			DoRegister();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void DoRegister() {
		String userName = getInputText(R.id.et_usertel).trim();
		String nickName = getInputText(R.id.et_nickname).trim();
		String password = getInputText(R.id.et_password).trim();
		// The fields were trimmed first, so input of only spaces counts as empty and no request is
		// sent.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(nickName) || TextUtils.isEmpty(password)) {
			ShowTip("请填写账号、昵称和密码！");
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", userName);
		params.put("p", DES.md5Pwd(password));
		params.put("uname", nickName);
		// The invitation code is always sent, as an empty string when the field is left blank.
		params.put("invcode", getInputText(R.id.et_invcode).trim());
		getLoadingDialog("正在注册...").show();
		HttpPost("app/reg.php", params, new BaseJsonRes(this) {
			@Override
			public boolean onHttpRes(String json) {
				BaseRet obj = FormatJson(json, BaseRet.class);
				// An unparseable reply returns false without a tip of its own.
				if (obj == null) {
					return false;
				}
				// A missing ret is treated like a failure code and goes to ShowErrorInfo with the
				// fallback message.
				if (obj.ret != null && obj.ret == 0) {
					ShowTip("注册成功，请登录");
					finish();
					return false;
				}
				return ShowErrorInfo(obj, "注册失败，请稍后重试");
			}
		});
	}
}
