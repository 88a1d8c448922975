/*
 * Adds list loading on top of ThreadActivity. onSearchRecord builds a paged GET from searchBaseUrl
 * with minIdVal or maxIdVal. HttpPost sends a form request through DoRefreshTask, whose reply goes
 * to the given BaseJsonRes and, when shorter than 3 characters, to the no-record path. onCreate
 * calls OnCreateAdapter after super.onCreate, so the content view is already set, and then looks
 * up the pull-to-refresh list that finished requests stop. OnSaveMapData stores an entry under
 * cfgName in the xmlrecord preferences.
 */
package com.solrezo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cl.solrezo.net.R;
import cl.solrezo.net.net.BaseJsonRes;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.net.URLEncoder;
import java.util.HashMap;

public class ThreadLoadActivity  extends ThreadActivity implements AdapterView.OnItemClickListener{
	
	protected int mItemCount = 10;
	protected int nType = 1;
	/**
	 * Built while the fields initialise, so nType is still 1 here; later changes to nType do not
	 * change the key. The key names the screen's class, so a recreated screen finds its data again.
	 */
	public String cfgName="xml_"+nType+getClass().getName();
	public BaseAdapter mAdapter=null;
	private static int SET_LISTVIEW_DATA_ARG1_VALU = 305423737;
	private int nListViewIdMainVal = 0;
	public String searchBaseUrl="/client/getfood.php?type=2001";
	protected String orderIdItem="id";
	protected String KeyId="id";
	protected int orderDesc=-1;
	protected String minIdVal = "";
	protected String maxIdVal = "";
	protected boolean bKeyIdValIsInt = true;
	public boolean bNeedAutoSave = true;
	private boolean bShowDel = true;
	private boolean bShowEdit = false;
	LinearLayout mNotFindLayout=null;
	private PullToRefreshBase<?> mRecordListView = null;
	protected Activity mActivity = this;
	
	public void OnCreateAdapter(){
	  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    this.OnCreateAdapter();
	    // The screen's pull-to-refresh list, if it has one: a finished request stops its animation.
	    mRecordListView = (PullToRefreshBase<?>) findViewById(R.id.pull_refresh_list);
		 
	}
	public void SetTitle(int idmain,int idsec){
	     nListViewIdMainVal = idmain;
	}

	
	/**
	 * nAcType 1 adds &max=maxIdVal, 0 adds &min=minIdVal, and any other value adds neither. With
	 * the default base and maxIdVal "57", nAcType 1 gives /client/getfood.php?type=2001&max=57.
	 * The reply is returned directly, so the call waits for it.
	 */
	protected String onSearchRecord(int nAcType){
		
		String url = searchBaseUrl;
		
		// A '?' is added only when none appears after the first character, so the parameters below
		// can always start with '&'.
		if(searchBaseUrl.indexOf("?")<=0){
			url = url+"?_t=0";
		}
		
	    if(nAcType==1){
	    	url = url+"&max="+maxIdVal;	    		
	    }
	    else if(nAcType==0){
	    	url = url+"&min="+minIdVal;	
	    }
	    
	    String xml=CommonUtil.doGet(url);				
		
		
		return xml;
		
		
	}   
	
	public int ClearData(){
		
		return 0;
	}
	
	
	/**
	 * Writes under cfgName in the private xmlrecord preferences only when bNeedAutoSave is set.
	 * The value written is an empty string, and the result says whether anything was written.
	 */
	public boolean OnSaveMapData()
	{
		boolean bRet = false;
		if(this.bNeedAutoSave){
			String xmldata = "";

			SharedPreferences sp = this.getSharedPreferences("xmlrecord", Context.MODE_PRIVATE);
			SharedPreferences.Editor et = sp.edit();
			et.putString(cfgName, xmldata);
			et.commit();
		    bRet = true;
		}
		 
		return bRet;		
	}
	
	
	public void OnClickItem(View pItemView){

	}

	

	public void SetButton(boolean bdel,boolean bedit){
		bShowDel = bdel;
		bShowEdit = bedit;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		this.OnClickItem(view);
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	  
	/**
	 * POSTs when req is set, unless req.onDoAction gives the reply itself; otherwise uses GET. A
	 * failed request gives "".
	 */
	private class DoRefreshTask extends AsyncTask<String, Integer, String> {
	    private BaseJsonRes req = null;
	    private String aUrl = "";
	    private String postdata ="";
	    public HashMap<String,String> mParams=null;
	    public DoRefreshTask(String url,String aData,BaseJsonRes _req,HashMap<String,String> aParam)
	    {
	       req = _req;
	       aUrl = url;
	       postdata = aData;
	       mParams = aParam;
	    }
	        
	    @Override
	    protected String doInBackground(String... aregs) {//获取数据xml
	    		String xml = "";
	    		if(req!=null){
	    			try{
	    			  xml = req.onDoAction(mParams);
	    			  if(xml==null)
	    			    xml = CommonUtil.doPost(this.aUrl,postdata); 
	    			}catch(Exception evp){
	    				CommonUtil.ShowException(evp);
	    			}
	    		}
	    		else{
	                
	                try{
	                  xml = CommonUtil.doGet(this.aUrl);
	                }catch(Exception evp){
	            	    CommonUtil.ShowException(evp);
	                }
	    		}
	            return xml;
	    } 
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {//处理中
	    }
	    
	    @Override
	    protected void onPostExecute(String resurl) {//处理完毕
	    	
	    	if(mRecordListView!=null){
	    		mRecordListView.onRefreshComplete();//完成了数据的获取,停止拉动动画
	    	}
	    	
	    	// The parser is called before the empty check, so it also receives "" after a failed
	    	// request.
	    	if(req!=null){
	    	   req.onParseJsonResout(resurl, mParams);
	    	}	    	
	    	// Fewer than 3 characters counts as no data: "" and "[]" do, "[1]" does not.
	    	if(resurl==null || resurl.length()<3){//没有数据
	    		ShowTip(R.string.nodatetoshow);
	    		OnNotFindRecord(0);
	    	}
	    }
	}
	
	
	
	/**
	 * Joins params as key=value pairs separated by '&', URL-encoding each value and using "" for
	 * null values, so {q: "a b"} becomes q=a+b. Pair order follows HashMap iteration. The request
	 * runs in DoRefreshTask, and false is returned at once, before any reply arrives.
	 */
	public boolean  HttpPost(String url,HashMap<String,String> params,BaseJsonRes req)
	{
		String addinfo = "";
		String reqbuf = "";
	
		// reqbuf starts empty, so addinfo stays "" and the first pair gets no leading '&'.
		if(reqbuf==null || reqbuf.length()==0){
			reqbuf = "";
		}else{
		   addinfo = "&";
		}
		
		
		StringBuilder sb = new StringBuilder();
		sb.append(reqbuf);
		if(params.size()>0){
	          for(String key:params.keySet()){
	               sb.append(addinfo);addinfo ="&";
	               sb.append(key);
	               sb.append("=");
	               String msg = params.get(key);
	               if(msg==null) msg = "";
	               sb.append(URLEncoder.encode(msg));	               
	          }
	          reqbuf = sb.toString();	
		}                
	
	        DoRefreshTask base = new DoRefreshTask(url,reqbuf,req,params);
	        base.execute(new String[]{"","",""});//自动调用doInBackground线程处理函数
	        return false;
	}
	
	protected void OnNotFindRecord(int nAcType){
		//如果当前的表格视图不存在，就设置成没有记录状态
		if(mNotFindLayout!=null && mRecordListView!=null){
			mRecordListView.setVisibility(View.GONE);
			mNotFindLayout.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Undoes OnNotFindRecord when both views are set, and puts the list in its refreshing state.
	 */
	public void OnClickReloadRecordBnt(){
		if(mNotFindLayout!=null && mRecordListView!=null){
			mNotFindLayout.setVisibility(View.GONE);
			mRecordListView.setVisibility(View.VISIBLE);
			mRecordListView.setRefreshing(false);
		}
	}
	
}
