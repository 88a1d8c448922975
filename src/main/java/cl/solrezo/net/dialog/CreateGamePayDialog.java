/*
 * Pay-password dialog for sending a red packet. OK checks the password and posts gid, uid, val,
 * bval and the password to /app/creategame.php through DoRefreshTask, showing the waiting dialog
 * until the reply comes. On success it stores the returned balance and closes both itself and the
 * Activity it was opened from.
 */
package cl.solrezo.net.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.net.BaseJsonRes;

import com.solrezo.CommonUtil;
import com.solrezo.DoRefreshTask;

import java.net.URLEncoder;

/**
 * 发红包时输入支付密码的Dialog, 成功后关闭发红包界面。
 */
public class CreateGamePayDialog extends BaseDialog implements View.OnClickListener {
	private String mGid;
	private String mUid;
	private String mVal;
	private String mBval;
	private EditText txt_inputpaypass;

	/**
	 * val 是金币数, 如 "12.34"; bval 是雷数, 最小/最大接龙为 "-1"。
	 */
	public CreateGamePayDialog(Context ctx, String gid, String uid, String val, String bval) {
		super(ctx);
		mGid = gid;
		mUid = uid;
		mVal = val;
		mBval = bval;
		setContentView(R.layout.layout_dialog_creategamepay);
		TextView title_tv = (TextView) findViewById(R.id.dialog_generic_htv_message);
		title_tv.setText("发红包 " + val + " 金币");
		txt_inputpaypass = (EditText) findViewById(R.id.txt_inputpaypass);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok: {
				String inputpass = txt_inputpaypass.getText().toString().trim();
				// Exactly six digits are required; anything else stops here without a request.
				if (!inputpass.matches("\\d{6}")) {
					CommonUtil.ShowTip("输入密码应为6位");
					return;
				}
				CreateGame(inputpass);
				break;
			}
			case R.id.btn_cancel:
				dismiss();
				break;
		}
	}

	private void CreateGame(String inputpass) {
		getLoadingDialog("发红包中...").show();
		// Null fields are sent empty. URLEncoder leaves digits, '.' and '-' as they are, so val
		// "12.34" and bval "-1" go out unchanged. The password needs no encoding because it is six
		// digits.
		String postdata = "gid=" + URLEncoder.encode(mGid == null ? "" : mGid)
				+ "&uid=" + URLEncoder.encode(mUid == null ? "" : mUid)
				+ "&val=" + URLEncoder.encode(mVal == null ? "" : mVal)
				+ "&bval=" + URLEncoder.encode(mBval == null ? "" : mBval)
				+ "&pass=" + inputpass;
		DoRefreshTask task = new DoRefreshTask("/app/creategame.php", postdata, new BaseJsonRes() {
			@Override
			public boolean onHttpRes(String text) {
				HiddenLoadding();
				BaseRet obj = FormatJson(text, BaseRet.class);
				// Without a parsed reply, nothing more happens here.
				if (obj == null) {
					return false;
				}
				if (obj.ret != null && obj.ret == 0) {
					CommonUtil.ShowTip("发红包成功");
					// 应答带回发完后的余额
					if (obj.myjf != null && GObject.loginret != null) {
						GObject.loginret.setMyjf(obj.myjf);
					}
					// mContext is cast to Activity and finished right after, so the dialog must be
					// created with the Activity that should close on success.
					dismiss();
					((Activity) mContext).finish();
					return true;
				}
				return ShowErrorInfo(obj, "发红包失败");
			}

			@Override
			public boolean onError(String text) {
				// Errors also hide the waiting dialog before the base handling runs.
				HiddenLoadding();
				return super.onError(text);
			}
		});
		task.execute("", "", "");
	}
}
