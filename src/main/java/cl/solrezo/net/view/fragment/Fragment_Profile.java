/*
 * Shows the signed-in user's profile page: name, id, avatar, points, invite code, app version and
 * an audio toggle. It routes taps to the account screens, sign-out, daily sign-in and a version
 * check. The layout is inflated once and kept. initData fills it from the shared GObject.loginret
 * and runs again on every onResume and from refresh, so values changed elsewhere appear when the
 * page comes back. Sign-in and the version check go through HttpPost with callbacks that dismiss
 * the loading dialog first and then update shared state and this view. Two click counters, shared
 * by the sign-in and invite-code handlers, unlock a debug input dialog.
 */
package cl.solrezo.net.view.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.MainActivity;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.CheckNewVerRet;
import cl.solrezo.net.bean.LoginRet;
import cl.solrezo.net.chat.JFChangeRecordActivity;
import cl.solrezo.net.common.UserUtils;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.dialog.InputDebugDialog;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.view.activity.LoginActivity;
import cl.solrezo.net.view.activity.MyInfoActivity;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;

import java.util.HashMap;

public class Fragment_Profile extends BaseFragment {
	private CheckBox chkBox;
	private TextView tvname;
	private TextView tv_accout;
	private TextView tvnewVersion;
	/**
	 * Counts sign-in taps. A value of exactly 3 lets invite-code taps be counted below; at any
	 * other value an invite-code tap resets both counters.
	 */
	private int nClickCntSignin = 0;
	private int nClickCntInvCode = 0;
	TextView tv_oldappversion;
	TextView txt_invalljf,txt_myjf,txt_invcode;

	/**
	 * Inflates and wires the layout only on the first call; later calls reuse the same view tree
	 * and its listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		if (layout == null) {
			ctx = getActivity();
			layout = inflater.inflate(R.layout.fragment_profile, container,
					false);
		
			initViews();		
			initData();
			setOnListener();
		} else {
			// A view can have only one parent, so the cached layout is detached from its previous
			// container before it is returned again.
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}
		}
		return layout;
	}

	private void initViews() {
		tv_oldappversion = (TextView)layout.findViewById(R.id.tv_oldappversion);

		tvname = (TextView) layout.findViewById(R.id.tvname);
		tv_accout = (TextView) layout.findViewById(R.id.txt_showmyuid);
		chkBox = (CheckBox) layout.findViewById(R.id.check_audioon);
		tvnewVersion  = (TextView)layout.findViewById(R.id.txt_newversion);
		
		
		txt_invalljf = (TextView)layout.findViewById(R.id.txt_invalljf);
		txt_myjf = (TextView)layout.findViewById(R.id.txt_myjf);
		txt_invcode = (TextView)layout.findViewById(R.id.txt_invcode);
		
		// Shows the stored id first; initData runs right after and overwrites this label and the
		// name with values from GObject.loginret.
		String id = Utils.getValue(getActivity(), "User_ID");
		tv_accout.setText(getString(R.string.wechat_id) + "：" + id);
		if (GObject.UserInfos != null) {

			String name = UserUtils.getUserName(ctx);
			if (name != null && !TextUtils.isEmpty(name)) {
				tvname.setText(name);
			}
		}

		
	}

	private void setOnListener() {
		layout.findViewById(R.id.view_user).setOnClickListener(this);
		layout.findViewById(R.id.txt_showinvcode).setOnClickListener(this);
		layout.findViewById(R.id.txt_signedin).setOnClickListener(this);
		layout.findViewById(R.id.txt_checknewver).setOnClickListener(this);
		layout.findViewById(R.id.check_audioon).setOnClickListener(this);
		layout.findViewById(R.id.btnexit).setOnClickListener(this);
		layout.findViewById(R.id.txt_showmyjf).setOnClickListener(this);
	
	}

	/**
	 * Reads every value from GObject.loginret inside one try block, so an exception stops the
	 * remaining fields from being set and is only reported through ShowException.
	 */
	private void initData() {
		try
		{
			if (chkBox != null) {
				chkBox.setChecked(GObject.GetAudioOn());
			}
			
			
			if (txt_invcode != null) {
				txt_invcode.setText(GObject.loginret.getInvcode());
			}
		
			String showmyjf = CommonUtil.GetMoneyFormat(GObject.loginret.getMyjf());
			if (txt_myjf != null) {	
				txt_myjf.setText(showmyjf);
			}
			
		
			showmyjf = CommonUtil.GetMoneyFormat(GObject.loginret.getAlljf());
			if (txt_invalljf != null) {	
				txt_invalljf.setText(showmyjf);
			}
			
			// Looks the three views up again by id, replacing the references that initViews
			// stored.
			tvname = (TextView) layout.findViewById(R.id.tvname);
			tv_accout = (TextView) layout.findViewById(R.id.txt_showmyuid);
			chkBox = (CheckBox) layout.findViewById(R.id.check_audioon);
			
			if (tvname!= null)
			{
			    tvname.setText(GObject.loginret.getDname());
		
			}
			
			if (tv_accout != null)
			{
				tv_accout.setText(GObject.loginret.getUid());
			}
		
			SetImageView(R.id.head,GObject.loginret.getHeadimg(),layout);
			
			if (tv_oldappversion!= null)
			{
				tv_oldappversion.setText(CommonUtil.getVersion());
			}
			

		    // The new-version label is visible only while CommonUtil.HaveNewVersion reports an
		    // update, and hidden otherwise.
		    boolean bHaveNewUrl = HaveNewVersion();
		    if (tvnewVersion != null)
		    {
		    	if (bHaveNewUrl)
		    	{
		    		tvnewVersion.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		tvnewVersion.setVisibility(View.GONE);
		    	}
		    }
		}catch(Exception evp)
		{
			CommonUtil.ShowException(evp);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_user:
			CommonUtil.launchActivity(ctx, MyInfoActivity.class);
			break;

		case R.id.btnexit:
			//here only exit and goto login view
			Utils.putValue(null, "UserInfo","");
			Utils.putBooleanValue(null, "LoginState",false);	
			Utils.putValue(null, "NAME","");				
			Utils.putValue(null, "PWD","");		
			
			CommonUtil.launchActivity(ctx, LoginActivity.class);
			
		    // 告诉控制器finish掉自己
			ctx.finish();
			break;
		case R.id.txt_showinvcode:
		{
			// Example: tap sign-in 3 times, then this label 5 times, and the fifth tap opens the
			// debug dialog; a sixth tap only counts to 6 and does not reopen it.
			if (nClickCntSignin != 3)
			{
				nClickCntSignin = 0;
				nClickCntInvCode = 0;
			}
			else
			{
				nClickCntInvCode++;
				if (nClickCntInvCode == 5)
				{
				   InputDebugDialog dlg = new InputDebugDialog(getActivity(),null);
				   dlg.show();
				}
			}
			
			// Every tap, counted or not, copies the invite code to the clipboard and shows a tip.
			ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			  String myinvcode = GObject.loginret.getInvcode();
			  cm.setText(myinvcode);
			  CommonUtil.ShowTip("邀请码已复制到粘贴板");
			
		}
		break;
		
		case R.id.txt_showmyjf:
			CommonUtil.launchActivity(getActivity(), JFChangeRecordActivity.class);
			break;
			
		case R.id.txt_signedin:
		{
		   // The counter grows on every tap and is never reset here; only the third tap gets a
		   // different loading text.
		   nClickCntSignin ++;
		   if (nClickCntSignin == 3)
		   {
			   getLoadingDialog("正在签到中...").show();
		   }
		   else
		   {
			   getLoadingDialog("签到中...").show();
		   }
		   HashMap<String, String> params = new HashMap<String, String>();
		
		   HttpPost("app/signedin.php", params , new BaseJsonRes(null) {
		    @Override
			 public boolean onHttpRes(String json) {
			   // Dismisses the dialog before parsing, so it closes on both success and failure.
			   Fragment_Profile.this.getLoadingDialog("").dismiss();
			   boolean bLogin = false;
		       LoginRet obj = FormatJson(json, LoginRet.class);
		       // A missing ret counts as failure. On success only the points are refreshed,
		       // through GObject.RefreshMyJf, and false is returned; on failure the result of
		       // ShowErrorInfo is returned.
		       if (obj.ret == null || obj.ret != 0) {
			  		bLogin = ShowErrorInfo(obj,"签到失败，请稍后重试");
			   }
		       else
		       {
		    	   GObject.RefreshMyJf();
		    	   ShowTip("签到成功");
		       }
			  return bLogin;
			 }
			});
		}
		break;
		
		case R.id.check_audioon:
            // The CheckBox has already toggled when onClick runs, so isChecked gives the new state
            // to store.
            if (chkBox != null)
            {
            	GObject.SetAudioOn(chkBox.isChecked());
            }
			break;
		case R.id.txt_checknewver:
		{
		    HashMap<String, String> data = new HashMap<String, String>();
		    getLoadingDialog("读取版本中...").show();
		    HttpPost("/app/getversion.php?type=and", data,
				new BaseJsonRes() {
					@Override
					public boolean onHttpRes(String json) {
						Fragment_Profile.this.getLoadingDialog("读取版本中...").dismiss();
						CheckNewVerRet obj = JSON.parseObject(json,CheckNewVerRet.class);
						if (obj.ret != null && obj.ret == 0) {
							// Writes the server's version fields into the shared login result
							// before HaveNewVersion and OnChangeVersion run.
							GObject.loginret.version  = obj.version;
							GObject.loginret.andversion = obj.andversion;

						    boolean bHaveNewUrl = Fragment_Profile.this.HaveNewVersion();

						    if (MainActivity.mMainActivity != null)
						    {
						    	MainActivity.mMainActivity.OnChangeVersion();
						    	// bVersionHaveChange is set only when a main activity instance
						    	// exists to be told.
						    	GObject.bVersionHaveChange = true;
						    }
						    
						    if (bHaveNewUrl)
						    {
								tvnewVersion.setVisibility(View.VISIBLE);
						        CommonUtil.ShowTip("有可更新版本，请升级更新");
				
						        // Falls back to a fixed download page when the response has no
						        // andurl.
						        String url = "http://download.example/andapp.html";
						        if (obj.andurl != null)
						      	{
						      		url = obj.andurl;
						      	}
						     	CommonUtil.OpenUrl(url);
						    }
						    else
						    {
								tvnewVersion.setVisibility(View.GONE);
						        CommonUtil.ShowTip("当前版本为最新版本");
						    }
				    		
						} else {
							ShowErrorInfo(obj,"查询版本失败");
						}
						// Always returns false, whether the check succeeded or not.
						return false;
					}
				});
		}
		break;
	
		}
	}

	/**
	 * Delegates to CommonUtil; both initData and the version-check callback use it.
	 */
	public boolean HaveNewVersion()
	{
		return CommonUtil.HaveNewVersion();
	}
	
	/**
	 * Re-reads everything from GObject.loginret without any network call.
	 */
	public void refresh() {
		initData();
	}
}
