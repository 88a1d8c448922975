/*
 * Subclasses show getLoadingDialog before a request and call HiddenLoadding in its callbacks, so
 * one waiting dialog is reused per dialog.
 */
package cl.solrezo.net.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 对话框基类: 不带标题栏, 可以在上面显示一个等待框。
 */
public class BaseDialog extends Dialog {
	/**
	 * 创建对话框时传入的Context, 通常是打开它的Activity(getContext()返回的是包装后的Context)。
	 */
	protected Context mContext;
	private FlippingLoadingDialog mLoadingDialog;

	public BaseDialog(Context context) {
		super(context);
		mContext = context;
		// Window features must be requested before content is set. Subclass constructors call
		// setContentView only after this constructor returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public FlippingLoadingDialog getLoadingDialog(String Msg) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new FlippingLoadingDialog(mContext, Msg);
		} else if (Msg != null) {
			mLoadingDialog.setText(Msg);
		}
		return mLoadingDialog;
	}

	public void HiddenLoadding() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
}
