/*
 * Base for screens: on creation it registers the activity with the application, creates a
 * NetClient, then runs the subclass setup hooks in a fixed order, each guarded so a failure is
 * reported through CommonUtil.ShowException and the rest still run. One lazily built loading
 * dialog serves both ShowLoadding and HiddenLoadding.
 */
package cl.solrezo.net.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import cl.solrezo.net.ImageLoaderApplication;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.dialog.FlippingLoadingDialog;
import cl.solrezo.net.net.NetClient;

import com.solrezo.CommonUtil;

public abstract class BaseActivity extends Activity {


	protected Activity context;
	protected NetClient netClient;
	protected abstract void initView();
	protected abstract void initData();
	protected abstract void initControl();
	protected abstract void setListener();
	protected void initEvents()
	{
		
	}
	protected void initViews()
	{
		
	}
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		
		context = this;
		
		ImageLoaderApplication.getInstance().addActivity(this);

		 netClient=new NetClient(this);
		
		// Each hook has its own try, so an exception in initView still lets initData and
		// setListener run.
		try {
			initControl();
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
		try {
			initView();
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
		try {
			initViews();
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
		try {
			initData();
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
		try {
			initEvents();
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
		try {
			setListener();
		} catch (Exception e) {
			CommonUtil.ShowException(e);
		}
	
	
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key by finishing directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	 public boolean isNetworkAvailable(Context context) {
			return Utils.isNetworkAvailable(context);
		}
	 protected FlippingLoadingDialog mLoadingDialog;

		public FlippingLoadingDialog getLoadingDialog(String Msg) {
			// Built once and reused; on later calls a null Msg keeps the current text.
			if (mLoadingDialog == null) {
				mLoadingDialog = new FlippingLoadingDialog(this, Msg);
			} else {
				if (Msg != null) {
					mLoadingDialog.setText(Msg);
				}
			}
			return mLoadingDialog;
		}

		public void HiddenLoadding() {
			// If no dialog exists yet, this creates one just to dismiss it.
			getLoadingDialog("").dismiss();
		}

		public void ShowLoadding(String Msg) {
			getLoadingDialog(Msg).show();
		}
	 
}
