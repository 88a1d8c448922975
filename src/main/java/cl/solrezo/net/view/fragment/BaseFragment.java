/*
 * Base for the main screen's pages: click listeners are attached to views inside this page's
 * layout and routed to the subclass's onClick. Tips, loading dialogs, image loading and HTTP posts
 * are forwarded to the host ThreadLoadActivity. Lookups go through layout, so they only work once
 * a subclass has set it.
 */
package cl.solrezo.net.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import cl.solrezo.net.dialog.FlippingLoadingDialog;
import cl.solrezo.net.net.BaseJsonRes;

import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

/**
 * 主界面各页的基类: layout是本页的内容, ctx是所在的Activity; 提示、等待框和HTTP请求交给所在的Activity(MainActivity)处理。
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected View layout;
	protected Activity ctx;

	/**
	 * 所在的Activity; 已经离开Activity时用onCreateView里记下的ctx。
	 */
	private ThreadLoadActivity GetHostActivity() {
		Activity act = getActivity();
		// Every forwarding method below relies on this cast, so the host must be a
		// ThreadLoadActivity.
		return (ThreadLoadActivity) (act != null ? act : ctx);
	}

	public View findViewById(int id) {
		// Returns null before layout is assigned, so SetClickEvent then reports 0 instead of
		// throwing.
		return layout == null ? null : layout.findViewById(id);
	}

	/**
	 * 本页layout里的控件单击时调用本页的onClick。
	 */
	public int SetClickEvent(int id) {
		View ctrl = findViewById(id);
		if (ctrl != null) {
			ctrl.setOnClickListener(this);
			// Returns 1 when a listener was attached and 0 when the id is not found in layout.
			return 1;
		}
		return 0;
	}

	public int SetImageView(int ctrlid, String url, View v) {
		// A null url is passed on as an empty string.
		return GetHostActivity().SetImageView(ctrlid, url == null ? "" : url, v);
	}

	public FlippingLoadingDialog getLoadingDialog(String Msg) {
		return GetHostActivity().getLoadingDialog(Msg);
	}

	/**
	 * 表单方式提交, 应答交给req(在主线程)。
	 */
	public boolean HttpPost(String url, HashMap<String, String> params, BaseJsonRes req) {
		return GetHostActivity().HttpPost(url, params, req);
	}

	public void ShowTip(String info) {
		GetHostActivity().ShowTip(info);
	}
}
