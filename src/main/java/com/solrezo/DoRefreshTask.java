/*
 * Performs one server request off the UI thread and returns its text to a BaseJsonRes callback.
 * doInBackground first asks baseRes.onDoAction to answer from mParams; a non-null answer skips the
 * network, otherwise mData is posted to mUrl through MqttJni.HttpPost. onPostExecute then runs on
 * the UI thread and passes non-empty text to onHttpRes, while empty text goes to onError.
 */
package com.solrezo;

import android.os.AsyncTask;
import android.util.Log;

import cl.solrezo.net.net.BaseJsonRes;

import java.util.HashMap;

public  class DoRefreshTask extends AsyncTask<String, String, String>  {
	BaseJsonRes baseRes=null;
	HashMap<String, String> mParams=null;
	String mUrl="";
	String mData="";
	public DoRefreshTask(String url,String postdata,BaseJsonRes jsonRes)
	{
		String lastUrl=url;
		// Ensures the path starts with a slash, so "api/list" becomes "/api/list".
		if (!lastUrl.startsWith("/"))
		{
			lastUrl="/"+lastUrl;
		}
		 
		mParams=new HashMap<String,String> ();
		baseRes=jsonRes;

		
		mUrl=lastUrl;
		mData=postdata;

	}

	public DoRefreshTask(String url,String postdata,BaseJsonRes jsonRes,HashMap<String, String> param)
	{
		String lastUrl=url;
		if (!lastUrl.startsWith("/"))
		{
			lastUrl="/"+lastUrl;
		}
		 
		mParams=param;
		baseRes=jsonRes;

		
		mUrl=lastUrl;
		mData=postdata;
	}
	     
	@Override
	protected String doInBackground(String... params) {
		String xml;
		try
		{
			if (baseRes!=null)
			{
				xml=baseRes.onDoAction(mParams);
				if (null!=xml)
				{
					return xml;
				}
			}
			xml=MqttJni.HttpPost(mUrl,mData,-1);
			Log.d(mUrl, xml);
		}catch (Exception evp)
		{
			CommonUtil.ShowException(evp);
			xml="";
		}
		return xml;
	}
	
	@Override
	protected void onPostExecute(String xml) {
		try
		{ 
				// Without a baseRes the request still runs but its result is dropped.
				if (baseRes!=null)
				{
					if (xml!=null && xml.length()>0)
					{
						baseRes.onHttpRes(xml);
					}
					else
					{
						baseRes.onError("网络连接错误");
					}
				}
		}catch (Exception evp)
		{
			CommonUtil.ShowException(evp);
		} 

	}
	    
}
