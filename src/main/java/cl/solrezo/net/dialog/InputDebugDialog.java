/*
 * Dialog that checks a host and port typed by the user and passes them to MqttJni.SetNetWorkDebug.
 * It closes only when both checks pass.
 */
package cl.solrezo.net.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.solrezo.net.R;

import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;

/**
 * 设置调试服务器地址的Dialog: 服务器IP和端口。
 */
public class InputDebugDialog extends BaseDialog implements View.OnClickListener {
	private EditText et_debugip;
	private EditText et_debugport;

	public InputDebugDialog(Context context, View.OnClickListener listener) {
		super(context);
		setContentView(R.layout.layout_dialog_inputdebug);
		TextView title_tv = (TextView) findViewById(R.id.dialog_generic_htv_message);
		title_tv.setText("设置调试地址");
		et_debugip = (EditText) findViewById(R.id.et_debugip);
		et_debugport = (EditText) findViewById(R.id.et_debugport);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok: {
				String ip = et_debugip.getText().toString().trim();
				String port = et_debugport.getText().toString().trim();
				// The IP is only checked for being non-empty, not for its format.
				if (ip.length() == 0) {
					CommonUtil.ShowTip("IP输入错误");
					return;
				}
				// The regex runs first, so parseInt never sees more than five digits and cannot
				// overflow. Examples: "8080" passes, "0" and "70000" are rejected, and "123456"
				// fails the regex.
				if (!port.matches("\\d{1,5}") || Integer.parseInt(port) == 0 || Integer.parseInt(port) > 65535) {
					CommonUtil.ShowTip("端口输入错误");
					return;
				}
				MqttJni.SetNetWorkDebug(ip, port, 1);
				CommonUtil.ShowTip("调试地址已设置");
				dismiss();
				break;
			}
			case R.id.btn_cancel:
				dismiss();
				break;
		}
	}
}
