/*
 * Minimal waiting dialog; BaseDialog creates it lazily and changes its text through setText.
 */
package cl.solrezo.net.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cl.solrezo.net.R;

/**
 * 等待对话框, 显示一行提示文字, 如 "正在登录..."。
 */
public class FlippingLoadingDialog extends Dialog {
	private TextView mText;

	public FlippingLoadingDialog(Context context, String text) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_flippingloading);
		// Touching outside does not close it; code such as BaseDialog.HiddenLoadding dismisses it.
		setCanceledOnTouchOutside(false);
		mText = (TextView) findViewById(R.id.loadding_text);
		setText(text);
	}

	public void setText(String text) {
		mText.setText(text == null ? "" : text);
	}
}
