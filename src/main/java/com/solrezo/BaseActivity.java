/*
 * Serves as a common activity base with several groups of helpers: finding views by id (optionally
 * inside a parent view first) and setting their text, images, checked state, visibility and click
 * routing; toasts, dialogs and a loading indicator; and intents for the browser, the phone and
 * other installed apps. It also hosts local pages in a WebView. The web helpers share two fields:
 * strBaseUrl, the asset prefix put before every page path, and lastWebObj, the WebView last set up
 * by OpenUrl(int,...) or SetupWebView. ShowUrl, ExeJscript and ExeJs act on lastWebObj and do
 * nothing until one of those two has found a WebView.
 */
package com.solrezo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.solrezo.net.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 基类
 */
public class BaseActivity extends cl.solrezo.net.view.BaseActivity implements View.OnClickListener{

    protected Handler handler = null;
	/**
	 * The toast currently on screen, kept so the next ShowTip can cancel it and only one tip is
	 * visible at a time.
	 */
	Toast tipobj=null;

    @Override
    protected void initControl() {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setListener() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Writes into the view with id txt_title, so the current layout must contain that id;
     * otherwise SetText finds nothing and nothing changes.
     */
    public void SetTitle(String txt) {
        SetText(R.id.txt_title, txt);
    }

    /**
     * 切换语言
     */
    public void switchLanguage(Locale locale) {      
        //设置应用语言类型      
        final Resources resources = getResources();      
        // Changes the shared Resources configuration in place, so strings read after this call use
        // the new locale, but views already inflated keep their old text until they are set again.
        final Configuration config = resources.getConfiguration();      
        final DisplayMetrics dm = resources.getDisplayMetrics();  
        config.locale = locale;      
        resources.updateConfiguration(config, dm);      
    } 

	/**
	 * Reads an integer stored as a view tag, for example tag "12" gives 12. A null view, a null
	 * tag or text that does not parse returns defalutval; a parse failure is also passed to
	 * CommonUtil.ShowException.
	 */
	public int GetObjectTagIntValue( View v,int defalutval)
	{
		int nValue=defalutval;
		if (null!= v )
		{
			Object obj=v.getTag();
			if (obj!=null )
			{
				try{
					nValue=Integer.parseInt(obj.toString());
				}catch (Exception evp)
				{
					CommonUtil.ShowException( evp );
				}
			}
		}
		return nValue;
	}
	
    /**
     * Looks for the control inside v first and falls back to the activity's own views, so a row
     * view can be searched before the whole screen. url must not be null because startsWith is
     * called on it.
     */
    public int SetImageView(int ctrlid, String url, View v) {
        int nRet = 0;
		View ctrl = null;
		if (v!= null)
		{
			ctrl = v.findViewById(ctrlid);
		} 
		if (ctrl == null)
		{
			ctrl = findViewById(ctrlid);
		} 
        if (ctrl!= null)
        {
			// 相对地址补全为完整的图片地址
			if (!url.startsWith("http"))
			{
				if (!url.startsWith("/"))
				{
					url="http://img.example/"+url;
				}
				else
				{
					url="http://img.example"+url;
				}             
			} 
            if (ctrl instanceof ImageView) {
                ImageView img2 = (ImageView)ctrl;
                CommonUtil.DisplayImage(url,img2);
            }
            else if (ctrl instanceof ImageButton) {
                ImageButton img2 = (ImageButton)ctrl;
                CommonUtil.DisplayImage(url,img2);
            }
        }
        return nRet;
    }
	public void ShowLoadding()
	{
        ShowLoadding(R.string.loading);
	}
	
    public void ShowLoadding( int resId)
    {
        CommonUtil.ShowLoadding(this,resId);
    }

    @Override
    public void HiddenLoadding()
	{
		CommonUtil.HideLoadding();
	}

	 /**
	  * Highlights tab id in a bar whose tabs are LinearLayout children holding at least two views:
	  * the first gets the background and the second is the underline.
	  */
	 public void SetUnderLineButton(LinearLayout lv, int id) {
        if (lv != null) {
            // The index counts only LinearLayout children, so other views between tabs are
            // skipped. A LinearLayout with fewer than two children still takes an index but is not
            // coloured; for example, children [LinearLayout, TextView, LinearLayout] with id 1
            // select the third child.
            int nowindex = 0;
            int nCount = lv.getChildCount();
            for (int idx = 0; idx < nCount; idx++) {
                View nowitem = lv.getChildAt(idx);
                if (nowitem instanceof LinearLayout) {
                    LinearLayout item = (LinearLayout) nowitem;
                    if (null != item && item.getChildCount() >= 2) {
                        // The selected tab gets a white background and an orange underline; all
                        // other tabs get the same light grey on both views, which hides their
                        // underline.
                        if (id == nowindex) {
                            item.getChildAt(0).setBackgroundColor(Color.WHITE);
                            item.getChildAt(1).setBackgroundColor(0xffff9900);
                        } else {
                            item.getChildAt(0).setBackgroundColor(0xffeaeaea);
                            item.getChildAt(1).setBackgroundColor(0xffeaeaea);
                        }
                    }
                    nowindex++;
                }
            }
        }
    }
	
	
	/**
	 * Checks a parsed server reply and shows a tip for any failure. It returns -1 for a null or
	 * empty map, otherwise the value under "/ret1", where 0 means success.
	 */
	public int CheckHttpRetVal(HashMap<String,String> ret)
	{
		// The starting -2 is never returned, because both branches below assign nRet.
		int nRet=-2;
		if (null==ret || ret.size()==0)
		{
            ShowTip(R.string.comm_networkd_connect_error);
			nRet=-1;
		} 
		else
		{
			nRet=(int) CommonUtil.GetMapInt(ret,"/ret1");
			if (nRet==CommonUtil.HTTP_DEFAULT_ERROR)
			{
				ShowTip(R.string.comm_networkd_connect_error);
			} 
			else if (nRet==0)
			{
				nRet = 0;
			} 
			else
			{
				// For a nonzero code, the server's own message under "/error1" is shown when
				// present, for example code 3 with "/error1" set to "Bad" shows "Bad" and returns
				// 3; a missing or empty message falls back to the generic network error text.
				String error = ret.get("/error1");
				if (error!= null && error.length() !=0)
				{
					ShowTip( error );
				}
				else
				{
					ShowTip(R.string.comm_networkd_connect_error);
				}
			}
		}
		return nRet;
	}
    
	@Override
	public View findViewById(int nId)
	{
		return super.findViewById(nId); 
	}
    
	/**
	 * Cancels any previous tip before showing the new one, so quick repeated calls replace the
	 * toast instead of queueing several.
	 */
	public void ShowTip(String info)
	{
		HiddenTip();
		tipobj=Toast.makeText(this, info, Toast.LENGTH_SHORT);
		tipobj.show();

	}
	
	public void HiddenTip()
	{
		
		if (tipobj!=null)
		{
			tipobj.cancel();
			tipobj=null;
		}
		
	}

	public void ShowTip(int resId)
	{
		ShowTip(getString(resId));
	}

	public void OpenUrl(String url)
	{
		Intent intent = CommonUtil.getIntentOpenBrowser(url);
        startActivity(intent);
	}

	public void CallPhone(String num)
	{
		Intent intent = CommonUtil.getIntentCallPhone(num);
        startActivity(intent);
	} 

	/**
	 * Searches for ctrid only inside the view layoutId; the result is null when either id is not
	 * found.
	 */
	public View findViewInLayout(int layoutId,int ctrid)
	{
		View vi = findViewById(layoutId);
		View ctrl = null;
		if (vi != null)
		{
			ctrl = vi.findViewById(ctrid);
		}
		return ctrl;
	}
	
	/**
	 * Sets up the WebView id and loads url relative to strBaseUrl, so "index.html" loads
	 * strBaseUrl followed by "index.html". With no client given, DefaultWebViewClient serves such
	 * URLs from assets.
	 */
	public WebView OpenUrl(int id,WebViewClient webHandleObj,String url)
	{
		WebView myWebView =(WebView)findViewById(id);
		// lastWebObj is assigned before the null check, so a missing view clears it and the later
		// script and ShowUrl helpers become no-ops.
		lastWebObj=myWebView;	
		if (myWebView!=null)
		{
			WebSettings webSettings = myWebView.getSettings();
			// Returning true consumes every long press, which suppresses the WebView's default
			// long-press handling such as text selection.
			myWebView.setOnLongClickListener(new View.OnLongClickListener() {   
	                @Override
	                public boolean onLongClick(View v) {   
	                        return true;   
	                }   
	        });   
			myWebView.getSettings().setJavaScriptEnabled(true);
			// Page scripts can reach this activity through the global name "webbase"; SetupWebView
			// does not add this interface.
			myWebView.addJavascriptInterface(this, "webbase"); 
			if (webHandleObj!=null)
			{
				myWebView.setWebViewClient(webHandleObj);  	
			} 
			else
			{
				DefaultWebViewClient obj=new DefaultWebViewClient();
				myWebView.setWebViewClient( obj );   
			}
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setSupportZoom(false);//是否支持缩放
			webSettings.setBuiltInZoomControls(false);//设置是否支持变焦
			webSettings.setUseWideViewPort(false);  
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
			webSettings.setLoadWithOverviewMode(false); 


			// The alert handler only delegates to the default behaviour.
			myWebView.setWebChromeClient(new WebChromeClient() {   
			    @Override  
			    public boolean onJsAlert(WebView view, String url, String message,JsResult result)
			    {   
			        return super.onJsAlert(view, url, message, result);   
			    }
			}); 
	
			myWebView.loadUrl(strBaseUrl+url);

		}
		return myWebView;
	}
	
	/**
	 * Loads another page in the last set-up WebView and records it in lastUrl; when no WebView has
	 * been set up, lastUrl is left unchanged.
	 */
	public void ShowUrl(String url)
	{
		if (lastWebObj!=null)
		{
			lastUrl=url;
			lastWebObj.loadUrl(strBaseUrl+url);
		}
	}
	
	public String ExeJscript(String js)
	{
		return ExeJscript(lastWebObj,js);
	}
	 
	
	/**
	 * The positive button has no listener, so pressing it only dismisses the dialog.
	 */
	public void ShowAlert(String msg,String title)
	{
		  new AlertDialog.Builder(this)   
		  .setTitle(title)   
		  .setMessage(msg)   
		  .setPositiveButton("\u0237\ufffd\ufffd",null)   
		  .show(); 
	}

	public void callPhone(Context c,String telphone) {  
		  // ACTION_CALL dials immediately instead of opening the dialer, so the app needs the
		  // CALL_PHONE permission or startActivity throws a SecurityException.
		  Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+telphone));
		  c.startActivity(intent);  
	}
	
	/**
	 * Package name and launcher activity of the app opened by callQQ; the qq argument is not used
	 * in building the intent.
	 */
	String [] qqpackage={"com.tencent.mobileqq","com.tencent.mobileqq.activity.SplashActivity"};  
	public void callQQ(Context c,String qq) {  
		// The launch is skipped silently when the package is not installed, because starting an
		// explicit component that does not exist would throw.
		if (isAppInstalled(c,qqpackage[0]))
		{
		      Intent intent = new Intent();  
		      ComponentName cmp = new ComponentName(qqpackage[0], qqpackage[1]);  
		      intent.setAction(Intent.ACTION_MAIN);  
		      intent.addCategory(Intent.CATEGORY_LAUNCHER);  
		      // FLAG_ACTIVITY_NEW_TASK is required when c is not an Activity context, and it opens
		      // the other app in its own task.
		      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		      intent.setComponent(cmp);  
		      c.startActivity(intent);
		}
	}

	/**
	 * Package name and launcher activity opened by callWeixin, handled the same way as qqpackage.
	 */
	String [] wxpackage={"com.tencent.mm","com.tencent.mm.ui.LauncherUI"};  
	public void callWeixin(Context c,String weixin) {  
		if (isAppInstalled(c,wxpackage[0]))
		{
		      Intent intent = new Intent();  
		      ComponentName cmp = new ComponentName(wxpackage[0], wxpackage[1]);  
		      intent.setAction(Intent.ACTION_MAIN);  
		      intent.addCategory(Intent.CATEGORY_LAUNCHER);  
		      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		      intent.setComponent(cmp);  
		      c.startActivity(intent);
		}
	}

	/**
	 * A null or empty name returns false without a lookup; a name the package manager does not
	 * know raises NameNotFoundException, which is caught and also gives false.
	 */
	public boolean isAppInstalled(Context c,String packageName){  
		    if (packageName == null || "".equals(packageName))  
		        return false;  
		    ApplicationInfo info;
		    try {  
		        info = c.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES); 
		        if ( info == null ) return false;
		        return true;  
		    } catch (PackageManager.NameNotFoundException e) {  
		    }
		    return false;  
	}   

    public String ToJsArgStr(String arg)
	{
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example it's becomes it\'s and a line break becomes \n, keeping
		// the text inside a single-quoted JavaScript literal. arg must not be null.
		return arg.replace("\\", "\\\\").replace("'", "\\'").replace("\r","\\r").replace("\n", "\\n");
	}
	public String ExeJs(String fn,String ac,String xml)
	{
		// Builds fn(ac,'xml'); with only xml escaped and ac inserted as is. For example fn
		// "OnRecvSvrXml", ac "3" and xml "<a>'</a>" give OnRecvSvrXml(3,'<a>\'</a>');.
		return ExeJscript(fn+"("+ac+",'"+ToJsArgStr(xml)+"');");
	}

	public String ExeJs(String fn,int ac,String xml)
	{
		return ExeJs(fn,""+ac,xml);
	}
 	 
	/**
	 * Prefix that page paths are appended to and that DefaultWebViewClient uses to tell asset
	 * requests from other requests; changing it changes which requests are served from assets.
	 */
	public String strBaseUrl="file://android_asset/";
	/**
	 * The WebView targeted by ShowUrl, ExeJscript and ExeJs.
	 */
	private WebView lastWebObj=null;
	/**
	 * Path of the page last loaded by ShowUrl, without the strBaseUrl prefix.
	 */
	public String lastUrl="";
	
	public ActivityManager.RunningTaskInfo GetActivity()   
	{  
	    ActivityManager cManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);  
	    // Takes the first entry of a one-item list of running tasks; an empty list makes get(0)
	    // throw.
	    ActivityManager.RunningTaskInfo cinfo = cManager.getRunningTasks(1).get(0);  
	    return cinfo;
	}
	/**
	 * A null webobj falls back to lastWebObj. The script result is never read because the callback
	 * is null, so this always returns an empty string.
	 */
	public String ExeJscript(WebView webobj,String js)
	{
		if (webobj==null)
		{
			webobj=lastWebObj;
		}
		if (webobj!=null)
		{
			webobj.evaluateJavascript(js, null); 
		}
		return "";
	}
	public void OnRecvSvrXml(final String AcType,final String xml){
		// WebView calls must run on the UI thread, so the script call is posted there and this
		// method can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				ExeJs("OnRecvSvrXml",AcType,xml);
		    }


		});
	}

	/**
	 * Configures the WebView the same way as OpenUrl(int,...), but without the "webbase"
	 * interface, and loads an inline page instead of an asset file.
	 */
	public WebView SetupWebView(int id,WebViewClient webHandleObj,String addinfo)
	{
		WebView myWebView =(WebView)findViewById(id);
		lastWebObj=myWebView;	
		if (myWebView!=null)
		{

			WebSettings webSettings = myWebView.getSettings();
			myWebView.setOnLongClickListener(new View.OnLongClickListener() {   
	                @Override
	                public boolean onLongClick(View v) {   
	                        return true;   
	                }   
	        });              
			if (webHandleObj!=null)
			{
				myWebView.setWebViewClient(webHandleObj);  	
			} 
			else
			{
				DefaultWebViewClient obj=new DefaultWebViewClient();
				myWebView.setWebViewClient( obj );   
			}
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setSupportZoom(false);//是否支持缩放
			webSettings.setBuiltInZoomControls(false);//设置是否支持变焦
			webSettings.setUseWideViewPort(false);  
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
			webSettings.setLoadWithOverviewMode(false); 


			myWebView.setWebChromeClient(new WebChromeClient() {   
			    @Override  
			    public boolean onJsAlert(WebView view, String url, String message,JsResult result)
			    {   
			        return super.onJsAlert(view, url, message, result);   
			    }
			}); 
	
			// Relative links in this page resolve against strBaseUrl, the base URL given to
			// loadDataWithBaseURL, so "/reg.html" and the image go through the asset interceptor.
			// The http link is opened in an external app by shouldOverrideUrlLoading. addinfo is
			// appended to that link's text.
			String htmlString="<body  style='width:360px;' >" ;
			htmlString+="<div id='b' >init info </div>";
			htmlString+="<a href='/reg.html'  >link to reg</a><br/>";
			htmlString+="<img src='/"+"refresh180.png"+"' width=80px height=80px /><a href='http://site.example'  >link to com"+addinfo+"</a>";
			htmlString+="</body>" ;
			myWebView.loadDataWithBaseURL(strBaseUrl, htmlString, "text/html", "utf-8","");
		}
		return myWebView;
	}

	/**
	 * 使控件显示或隐藏
	 * 控件不存在则返回false,否则返回true
	 * */
	public boolean ShowView(int ctrlid,int show)
	{
		// The return value is true only when the control exists; a missing id changes nothing.
		boolean result=false;
		View ctrl = findViewById( ctrlid );
		if (ctrl!=null)
		{
			if (show==View.GONE)
			{
				ctrl.setVisibility(View.GONE);
			}
			else if (show!=0 )
			{
				ctrl.setVisibility(View.VISIBLE);
			}
			else
			{
				ctrl.setVisibility(View.INVISIBLE);
			}
			result=true;
		}
		return result;
	}


	/**
	 * 获得程序配置目录
	 */
	public  String GetConfigPath()
	{
        Context  context=getApplicationContext();
		// Returns the app's private internal files directory, which needs no storage permission.
		String path = context .getFilesDir().getAbsolutePath();
		return path;
	}
	
	/**
	 * 获得ContentView内容
	 * */
	public String getInputText(int ctrlid)
	{	
		String str="";
		View ctrl = findViewById( ctrlid );
		if (ctrl!=null)
		{ 
			if (ctrl instanceof TextView)
			{
				TextView edit = (TextView)ctrl;
				str=edit.getText().toString();
			} 
			else if (ctrl instanceof EditText )
			{
				EditText edit = (EditText)ctrl;
				str=edit.getText().toString();
			}
		} 
		return str;
	}

	/** 
	 * 设置ContentView内容
     * @param ctrlid 控件ID
     * @param langid 多语言ID
	 *@param def 默认值 
     * */
	public int SetText(int ctrlid,int langid,String def)
	{

		 // getString throws Resources.NotFoundException for an unknown id; an empty resource
		 // string is replaced by def before the text is set.
		 String str = this.getString(langid);
		if (str==null || str.length()<=0)
		{
			str=def;
		}
		return SetText(ctrlid,str,def);
	}

	public int SetText(int ctrlid,String langInfo,String def)
	{

		int nRet;
		// langInfo must not be null because length() is called on it; empty text falls back to
		// def.
		if (langInfo.length()<=0)
		{
			nRet=SetText(ctrlid,def);
		}
		else
		{
			nRet=SetText(ctrlid,langInfo);
		}

		return nRet;
	}

	/**
	 * Returns 1 when the control was found, even if it is not a text view, and 0 otherwise; null
	 * text is written as an empty string.
	 */
	public int SetText(int ctrlid,String str)
	{
		int nRet=0;
		View ctrl = findViewById( ctrlid );
		if (str==null)
		{
			str="";
		}
		if (ctrl!=null)
		{ 
			nRet=1;
			if (ctrl instanceof TextView)
			{
				TextView edit = (TextView)ctrl;
				edit.setText( str );
			} 
			else if (ctrl instanceof EditText )
			{
				EditText edit = (EditText)ctrl;
				edit.setText(str);
			}
		} 
		return nRet;
	}

	/**
	 * 修改图片
	 * */
	public int SetImageView(int ctrlid,int resId)
	{
		return SetImageView(ctrlid, resId,null);
	}

    
    /**
     * Looks inside v first and then falls back to the whole activity; returns 1 when a control was
     * found and 0 otherwise.
     */
    public int SetImageView(int ctrlid,int resId,View v)
    {
        int nRet=0;
		View ctrl = null;
		if (v!= null)
		{
			ctrl = v.findViewById(ctrlid);
		} 
		if (ctrl == null)
		{
			ctrl = findViewById(ctrlid);
		} 

        if (ctrl!=null)
        {
            nRet = 1;
            if (ctrl instanceof ImageView) {
                ImageView img2 = (ImageView)ctrl;
                img2.setImageResource(resId);
            }
            else if (ctrl instanceof ImageButton) {
                ImageButton img2 = (ImageButton)ctrl;
                img2.setImageResource(resId);
            }     
        }
        return nRet;
    }

    
	/**
	 * 设置多语言文本
	 * */
	public int SetText(int ctrlid,int langid)
	{
		return SetText( ctrlid, langid,"");
	}

	/**
	 * 设置控件选中状态
	 * */
	public int SetChecked(int ctrlid,boolean checked)
	{
		int nRet=0;
		View ctrl = findViewById(ctrlid);
		if (ctrl!=null)
		{
			nRet=1;
			if (ctrl instanceof CheckBox)
			{
				CheckBox check = (CheckBox)ctrl;
				check.setChecked(checked);
			}
			else
			{
				MqttJni.DebugLog("SetChecked "+ctrlid+","+checked+","+ctrl.toString());
			}
		}
		else
		{
			MqttJni.DebugLog("SetChecked "+ctrlid+",not find object");
		}
		return nRet;
	}
 
	/**
	 * 为控件绑定事件
	 *@param ctrlid 控件ID
	 * */
	public int SetClickEvent(int ctrlid)
	{
		int nRet=0;
		View ctrl = findViewById(ctrlid);
		if (ctrl!=null)
		{
			nRet=1;
			if (ctrl instanceof Button)
			{
				Button bt = (Button)ctrl;
				bt.setOnClickListener( this );
			} 
			else if (ctrl instanceof ImageButton )
			{
				ImageButton bt = (ImageButton)ctrl;
				bt.setOnClickListener( this );	
			}
			else
			{
				ctrl.setOnClickListener(this);
			}
		}
		return nRet;
	}

	/**
	 * 为控件绑定事件
	 *@param ls 控件ID的列表
	 * */
	public int SetClickEvent(List<Integer> ls)
	{
		// The result counts how many ids were found and bound; ls must not be null.
		int nOkCount=0;
		int nSize = ls.size();
		for (int idx=0 ;idx < nSize;idx++ )
		{
			int ctrlid=ls.get(idx);
			nOkCount+=SetClickEvent(ctrlid);
		}
		return nOkCount; 
	}

	/**
	 * Searches only inside parent; returns -1 for a null parent, 1 when bound and 0 when the id is
	 * missing there.
	 */
	public int SetClickEvent(View parent,int ctrlid)
	{
		int nRet=0;
		if (parent==null)
		{
			nRet=-1;	
		}
		else
		{
			View ctrl = parent.findViewById(ctrlid);
			if (ctrl!=null)
			{
				nRet=1;
				if (ctrl instanceof Button)
				{
					Button bt = (Button)ctrl;
					bt.setOnClickListener( this );
				} 
				else if (ctrl instanceof ImageButton )
				{
					ImageButton bt = (ImageButton)ctrl;
					bt.setOnClickListener( this );
				}
				else
				{
					ctrl.setOnClickListener(this);
				}
			}
		}
		return nRet;
	}


	public int SetClickEvent(View parent,List<Integer> ls)
	{
		int nOkCount=0;
		if (parent==null)
		{
			// A null parent returns -1 without looking at ls.
			nOkCount=-1;	
		}
		else
		{
			int nSize = ls.size();
			for (int idx=0 ;idx < nSize;idx++ )
			{
			  	int ctrlid=ls.get(idx);
				nOkCount+=SetClickEvent(parent,ctrlid);
			}
		}
		return nOkCount; 
	}


	public void  HideInputMethod(int ntype)
	{
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard from the focused view's window; when no view has focus there is
		// no token to use and nothing is hidden.
		if (imm.isActive()) {
			View view = getCurrentFocus();
			if (null != view) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
    /**
     * Serves pages from the app's assets for URLs under strBaseUrl and sends http and https links
     * to an external app.
     */
    class DefaultWebViewClient extends WebViewClient {
        @Override
        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {  
    	         
			WebResourceResponse response = null;
			// Requests outside strBaseUrl are only logged and get a null response, so the WebView
			// loads them normally.
			if (!url.startsWith(strBaseUrl)) {
				MqttJni.DebugLog("open base file=" + url+",not locfile base in="+strBaseUrl);
			} else {
				// 从 assets 中读取本地文件
				InputStream localCopy = null;
				String leftUrl = "";
				String minetype = "text/html";
				try {

					// The asset path is the URL minus the prefix, and any query from '?' onward is
					// cut off; for example strBaseUrl followed by "css/a.css?v=2" opens asset
					// "css/a.css". A '?' at position 0 is not cut.
					leftUrl = url.substring(strBaseUrl.length());

					int nVer = leftUrl.indexOf("?");
					if (nVer > 0) {
						leftUrl = leftUrl.substring(0, nVer);
					}
					MqttJni.DebugLog("open base file=" + leftUrl);
					String tempurl = leftUrl.toLowerCase();

					localCopy = getAssets().open(leftUrl);
					if (localCopy == null) {
						MqttJni.DebugLog("not find data!");
					}

					// The MIME type is chosen by the first extension text found anywhere in the
					// lower-cased path, defaulting to text/html; ".css" is tested before ".js".
					if (tempurl.indexOf(".jpg") >= 0) {
						minetype = "image/jpeg";
					} else if (tempurl.indexOf(".gif") >= 0) {
						minetype = "image/gif";
					} else if (tempurl.indexOf(".png") >= 0) {
						minetype = "image/png";
					} else if (tempurl.indexOf(".css") >= 0) {
						minetype = "text/css";
					} else if (tempurl.indexOf(".js") >= 0) {
						minetype = "application/x-javascript";
					} else if (tempurl.indexOf(".txt") >= 0) {
						minetype = "text/plain";
					}

					response = new WebResourceResponse(minetype, "UTF-8",
							localCopy);
				} catch (Exception e) {
					MqttJni.DebugLog("file not find=" + leftUrl);
				}
				if (localCopy == null) {
					MqttJni.DebugLog("shouldInterceptRequest=" + url +",file name=" + leftUrl + ",response mine=" + minetype + ",type=" + response);
				}
			}
			return response;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                // Handle the error
                  MqttJni.DebugLog("错误代码="+errorCode+ "\r\n" +description + "\r\n" +failingUrl);
        }
        @Override
        public void onLoadResource(WebView view, String url) {
              super.onLoadResource(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// http and https links open in an external app through ACTION_VIEW and returning true
        	// stops the WebView from loading them; any other scheme returns false and loads inside
        	// the WebView.
        	if(url.startsWith("http://") || url.startsWith("https://") ) {  
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
				startActivity(intent);  
				MqttJni.DebugLog("open="+url);
				return true;
			}
            MqttJni.DebugLog("open="+url);
            return false;
        }
    }
	

}
