package cl.solrezo.net.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import cl.solrezo.net.dialog.FlippingLoadingDialog;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.net.NetClient;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

/**
 * 主界面各页的基类: layout是本页的内容, ctx是所在的Activity; 提示、等待框和HTTP请求交给所在的Activity处理。
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected View layout;
	protected Activity ctx;
	private FlippingLoadingDialog mLoadingDialog;

	/**
	 * 所在的Activity; 已经离开Activity时用onCreateView里记下的ctx。
	 */
	private Activity GetHostActivity() {
		Activity act = getActivity();
		return act != null ? act : ctx;
	}

	public View findViewById(int id) {
		return layout == null ? null : layout.findViewById(id);
	}

	/**
	 * 本页layout里的控件单击时调用本页的onClick。
	 */
	public int SetClickEvent(int id) {
		View ctrl = findViewById(id);
		if (ctrl != null) {
			ctrl.setOnClickListener(this);
			return 1;
		}
		return 0;
	}

	public int SetImageView(int ctrlid, String url, View v) {
		View parent = v != null ? v : layout;
		Activity act = GetHostActivity();
		if (act instanceof com.solrezo.BaseActivity) {
			return ((com.solrezo.BaseActivity) act).SetImageView(ctrlid, url == null ? "" : url, parent);
		}
		View ctrl = parent == null ? null : parent.findViewById(ctrlid);
		if (ctrl instanceof ImageView) {
			CommonUtil.DisplayImage(url, (ImageView) ctrl);
		}
		return 0;
	}

	public FlippingLoadingDialog getLoadingDialog(String Msg) {
		Activity act = GetHostActivity();
		if (act instanceof cl.solrezo.net.view.BaseActivity) {
			return ((cl.solrezo.net.view.BaseActivity) act).getLoadingDialog(Msg);
		}
		if (mLoadingDialog == null) {
			mLoadingDialog = new FlippingLoadingDialog(act, Msg);
		} else if (Msg != null) {
			mLoadingDialog.setText(Msg);
		}
		return mLoadingDialog;
	}

	/**
	 * 表单方式提交, 应答交给req(在主线程)。
	 */
	public boolean HttpPost(String url, HashMap<String, String> params, BaseJsonRes req) {
		Activity act = GetHostActivity();
		if (act instanceof ThreadLoadActivity) {
			return ((ThreadLoadActivity) act).HttpPost(url, params, req);
		}
		return new NetClient(act).post(url, params, req);
	}

	public void ShowTip(String info) {
		Activity act = GetHostActivity();
		if (act instanceof com.solrezo.BaseActivity) {
			((com.solrezo.BaseActivity) act).ShowTip(info);
		} else {
			CommonUtil.ShowTip(info);
		}
	}
}
