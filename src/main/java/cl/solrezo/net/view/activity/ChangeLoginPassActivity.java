/*
 * Screen for changing the login password: initView turns the header's right text into a save
 * button, and pressing it checks both entered passwords, runs them through DES.md5Pwd and posts
 * them to app/setloginpass.php. A reply with ret 0 shows a tip and closes the screen; anything
 * else goes to ShowErrorInfo with a fallback message.
 */
package cl.solrezo.net.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.common.DES;
import cl.solrezo.net.net.BaseJsonRes;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

public class ChangeLoginPassActivity extends ThreadLoadActivity {
	ImageView img_back;
	TextView right_txt;
	@Override
	public void onCreate(Bundle arg0) {
		// Layout first, so its views are present during super.onCreate.
		setContentView(R.layout.activity_changeloginpass);
		
		super.onCreate(arg0);
	}

	@Override
	public void onClick(View v) {
		String oldpas;
		switch (v.getId()) {
		case R.id.img_back:

			finish();
			break;
		case R.id.txt_right:
			oldpas=getInputText(R.id.et_oldpass);
			String newpas=getInputText(R.id.et_newpass);
			// Only lengths below six are rejected: five characters stop here, six pass.
			if(oldpas.length()<6)
			{
				CommonUtil.ShowTip("旧密码必须大于6位");
				return;
			}
			if(newpas.length()<6)
			{
				CommonUtil.ShowTip("新密码必须大于6位");
				return;
			}
			HashMap<String,String> params=new HashMap<String,String>();
			// Both values go through DES.md5Pwd before being put in the request.
			params.put("oldpas", DES.md5Pwd(oldpas));
			params.put("newpas", DES.md5Pwd(newpas));
			getLoadingDialog("修改登录密码中...  ").show();
			HttpPost("app/setloginpass.php",params,new BaseJsonRes(this)
			{
				@Override
				public boolean onHttpRes(String ret) {
					BaseRet obj=FormatJson(ret, BaseRet.class);
					if(obj.ret!=null&&obj.ret==0)
					{
						ShowTip("修改成功");
						ChangeLoginPassActivity.this.finish();
						return true;
					}
					return ShowErrorInfo(obj, "修改失败，请稍后重试");
				}
			});
			
			break;
		default:

			break;
		}

	}

	@Override
	protected void initControl() {

	}

	@Override
	protected void initView() {
		img_back = (ImageView) this.findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		this.ShowView(R.id.txt_right, 1);
		SetText(R.id.txt_right, "保存");
		this.SetClickEvent(R.id.img_back);
		this.SetClickEvent(R.id.txt_right);
		this.SetTitle("修改登录密码");
	}

	@Override
	protected void initData() {
		// Fills the nickname field only when login data exists; otherwise it keeps what the layout
		// defines.
		if(GObject.loginret!=null)
		{
			this.SetText(R.id.et_nickname, GObject.loginret.getDname());
		}
	}

}
