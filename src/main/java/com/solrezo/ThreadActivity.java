/*
 * Base screen that lets work run off the UI thread and still update the UI. SetText, SetChecked,
 * ShowView and the flagged setContentView act at once on the main thread; elsewhere they post a
 * coded Message to handler, which handleMessage applies. One worker thread at a time runs the
 * overridable Thread() through run. Start and Kill start and stop it, sharing isRunning, isExit
 * and th, and SleepThread lets the worker wait in steps and stop early. StartTask instead runs
 * DoTaskBackGround in an AsyncTask with an optional loading dialog and hands the result to
 * DoTaskPostExecute.
 */
package com.solrezo;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import cl.solrezo.net.R;
import cl.solrezo.net.bean.UserInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ThreadActivity extends BaseActivity  implements Runnable{
     /**
      * Set by Start before the worker begins, so Thread() can read which job it was started for.
      */
     protected int nActionType=0;
     protected static final int MSG_SET_TEXT_ACTION = 1000;
     protected static final int MSG_CHANGE_ACTIVE_STYLE_ACTION = 1001;
     protected static final int MSG_SHOWVIEW_ACTION = 1002;
	 protected static final int MSG_SET_CHECKED_ACTION = 1003;
	 protected static final int MSG_SET_LISTVIEW_XML = 1004;
	 protected static final int MSG_SET_IMAGEVIEW_ACTION = 1005;
	 public ImageLoader imageLoader=null;
	    
	 /**
	  * Code 100005, used by PostMessage. handleMessage has no branch for it, so it reaches
	  * OtherMsg with arg1, arg2 and obj as given.
	  */
	 public static final int MSG_USER_MSG = 100*1000+5;
	 public static int TASK_ACTION_CALL_UI_ACTION =1000*1000+1;	 	    
	 private Thread th=null;
	 private boolean isRunning = false;
	 /**
	  * True while no worker runs. run clears it on entry and sets it last, and Kill waits on it.
	  */
	 private boolean isExit = true;
	 public UserInfo usinfo = null;
	 public boolean GetHaveLogin(){
		   usinfo = UserInfo.getShareObject();
		   return usinfo.bLoginOk;
	 }
	   	
	 public int PostMessage(int arg1,Object obj)
	 {
	     return PostMessage(arg1,obj,0);	        
	 }
	    
	 /**
	  * Posts even from the UI thread, so the message is handled later and never inside this call.
	  */
	 public int PostMessage(int arg1,Object obj,int arg2)
	 {
	        Message msg = Message.obtain(handler,MSG_USER_MSG,obj);
	        msg.arg1 = arg1;
	        msg.arg2 = arg2;
	        handler.sendMessage(msg);
	        
	        return 0;
	 }
	    
	 /**
	  * Set by SetStopSleep and reset at the start of each SleepThread, so only a request made
	  * during a sleep ends it.
	  */
	 private boolean bNeedStopSleep = false;
	 

	 /**
	  * Creates handler here so it exists before onCreate; onCreate calls CreateHandle again, which
	  * keeps the existing handler.
	  */
	 public ThreadActivity(){
	   	 CreateHandle();
	   	 usinfo = UserInfo.getShareObject();
	 }
	    
	 public Handler getHandler()
	 {
		 return handler;
	 }

	 public void OnSetContentView()
	 {//需要自己去实现一下
		
	 }
	   
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 
		 // The content view is set first, so the init hooks that super.onCreate runs find its views.
		 OnSetContentView();
		 super.onCreate(savedInstanceState);
		 
		 imageLoader = CommonUtil.GetImgLoader();
		 CreateHandle();
		 
	 }
	 
	 
	    
	/**
	 * A Handler built with no looper argument binds to the current thread's looper, so its
	 * messages run on the thread that creates this screen.
	 */
	public void CreateHandle()
	{
		if(handler==null)
		{
	        handler = new Handler(){
	             public void handleMessage(Message msg)
	             {
	            	 ThreadActivity.this.handleMessage(msg);
	             }  
	
	        };
		}
	}
	  
	@Override
	public int SetText(int ctrlid,int strId){
		   
		 String info = this.getString(strId);
		 return SetText(ctrlid,info);
	}
	  
	 
	 public int SetImageView(int ctrlid,int rid)
	 {
	     return SetImageView(ctrlid,rid,null);
	 }
	 
	 public int SetImageView(int ctrlid,int rid,View pView)
	 {
	     Message msg = Message.obtain(handler,MSG_SET_IMAGEVIEW_ACTION,ctrlid,rid);
	     msg.obj = pView;
	     handler.sendMessage(msg); 
	     return 0;
	 }
	    
	 public int SetText(int ctrlid,String str)
	 {
	     return SetText(ctrlid,str,true);
	 }

	 public int SetText(int ctrlid,String str,boolean bSafety)
	  {
		  int nret = 0;
		  if(!IsUIThread()) //不是UI主线程
		  {
			  Message msg = Message.obtain(handler,MSG_SET_TEXT_ACTION,ctrlid,0);
			  // Concatenation turns a null str into "null", so handleMessage's toString never
			  // meets null.
			  msg.obj = ""+str;        
			  handler.sendMessage(msg); 
		  }
		  else
		  { //是UI主线程
			nret=super.SetText(ctrlid,str);		        	
		  }   
	        return nret;
	  }
	  
	  public int SetChecked(int ctrlid,boolean checked)
	  {
	        return SetChecked(ctrlid,checked,true);
	  }
	    
	  public int SetChecked(int ctrlid,boolean checked,boolean bSafety)
	  {
	        if(!IsUIThread())
	        {
	           Message msg = Message.obtain(handler,MSG_SET_CHECKED_ACTION,ctrlid,checked?1:0);
	           handler.sendMessage(msg);             
	        } 
	        else
	           super.SetChecked(ctrlid,checked);         
	        return 0;
	  }
	  
	 /**
	  * Sets the layout at once on the UI thread; from another thread it posts code 1001, which
	  * handleMessage applies.
	  */
	 public void setContentView(int xml,boolean bSafety)
	 {
	        if(!IsUIThread())
	        {
	            Message msg = Message.obtain(handler,MSG_CHANGE_ACTIVE_STYLE_ACTION,xml,0);
	            handler.sendMessage(msg); 
	        }
	        else
	            setContentView(xml);
	 }
	    
	    
	  public boolean ShowView(int ctrlid,int style)
	  {
	        return ShowView(ctrlid,style,true);
	  }
	  
	  public boolean IsUIThread(){
		  return Thread.currentThread() == Looper.getMainLooper().getThread();
	  }
	  
	  public boolean ShowView(int ctrlid,int style,boolean bSafety)
	  {
	        boolean isok = false;
	        if(!IsUIThread())
	        {
	            // Off the UI thread the result is true at once, before the view has changed.
	            Message msg = Message.obtain(handler,MSG_SHOWVIEW_ACTION,ctrlid,style);
	            handler.sendMessage(msg); 
	            isok = true;
	        }
	        else
	        {
	            isok = super.ShowView(ctrlid, style);
	        }
	        return isok;
	  }
	    
	  /**
	   * Codes 1000, 1001, 1002, 1003 and 1005 are applied here; every other code, including 1004
	   * and MSG_USER_MSG, goes to OtherMsg.
	   */
	  public int handleMessage(Message msg)
	  {
	        if(msg.what==MSG_SET_TEXT_ACTION)
	        {
	             int ctrlid = msg.arg1;
	             String str = msg.obj.toString();
	             super.SetText(ctrlid,str);
	        }
	        else if(msg.what==MSG_SHOWVIEW_ACTION)
	        {
	            int ctrlid = msg.arg1;
	            int style = msg.arg2;
	            super.ShowView(ctrlid,style);
	        }
	        else if(msg.what == MSG_SET_CHECKED_ACTION)
	        {
	            int ctrlid = msg.arg1;
	            int checked = msg.arg2;
	            super.SetChecked(ctrlid,checked!=0);
	        } else if(msg.what==MSG_SET_IMAGEVIEW_ACTION){
	        	super.SetImageView(msg.arg1,msg.arg2,(View)msg.obj);	
	        } else if(msg.what==MSG_CHANGE_ACTIVE_STYLE_ACTION){
	        	setContentView(msg.arg1);
	        }
	        else
	        {
	            OtherMsg(msg);
	        }
	        return 0;
	  }
	    
	  public int OtherMsg(Message msg)
	  {
		  return 0;   	
	  }
	    	
	 
	 
	     
	 public void run()
	 {
		 isRunning = true;
		 isExit = false;		      
		 try{
			 Thread();
		 }catch(Exception evp){
			 CommonUtil.ShowException(evp);
		 }
		 // th is still set here, so Kill(0) only clears isRunning and returns. isExit is set last,
		 // so a Start waiting in Kill(-1) hands th to its new worker only after this one is done.
		 Kill(0);
		 isRunning = false;
		 if(th!=null && th.isAlive()){
		     try{th.interrupt();}catch(Exception ee){}			
		 }
		 th = null;		        	
		 isExit = true;
	 }
	    
	 public int Thread()//虚拟函数
	 {//自己去实现就可以了
		 return 0;
	 }
	    
	 public boolean IsRunning()
	 {
		 return isRunning;
	 }
	    
	    
	 /**
	  * Kill(-1) first waits with no limit for the previous worker to end, so Start blocks while an
	  * old Thread() keeps running. Only then is th set to a new thread.
	  */
	 public int Start(int ty)
	 {
		 nActionType = ty;
		 Kill(-1);
		 
		 th = new Thread(this);
		 th.start();
	
		 return 0;
	 }
	    
	 public int SetStopSleep(){
	     bNeedStopSleep = true;
	     return 0;
	 }
	 
	 /**
	  * Sleeps in steps of spval ms, at least 100, for about tickVal ms. tickVal 1000 with a step
	  * of 100 gives 10 steps; a tickVal below one step gives none and returns at once. It stops
	  * early when isRunning is cleared, as Kill does, or when SetStopSleep is called.
	  */
	 public int SleepThread(int tickVal,int spval)
	 {
	     int idx=0;
	     bNeedStopSleep = false;
	     if(spval<100) spval = 100;
	     int havegoval = 0;
	     int nCount = tickVal / spval;
	     long nStart = System.currentTimeMillis();
	     for(idx=0; idx<nCount; idx++)
	     {
	        havegoval = (int)(System.currentTimeMillis()-nStart);
	        if(havegoval>tickVal || ! this.IsRunning() || bNeedStopSleep ) break;
	        try{
	            Thread.sleep(spval);	                
	        }catch(Exception evp){}
	     } 
	  
	     return 0;
	 }
	    
	 public int SleepThread(int tickVal)
	 {
	     return SleepThread(tickVal,100);
	 }
	    
	 /**
	  * nWaitTick 0 only clears isRunning. A negative value waits until the worker sets isExit; a
	  * positive value waits that many ms, polling every 100 ms. A worker still marked running or
	  * still alive afterwards is interrupted. th and isExit are reset either way, so a later Start
	  * can proceed.
	  */
	 public int Kill(int nWaitTick)
	 {
	     if(th==null) return 0; //已经退出
	     isRunning = false;
	     if(nWaitTick==0)
	         return 0;
	     
	     long start = System.currentTimeMillis();
	     
	     //等待线程退出，nWaitTick<0时一直等待，超时后强制中断
	     while(nWaitTick<0 || (int)(System.currentTimeMillis()-start)<nWaitTick){
	         if(!isExit){//线程还在运行没有退出，就多等一会 
	             try{
	                 Thread.sleep(100);
	             }
	             catch(Exception evp){}                 
	         }  
	         else break;               	        
	     }
	     
	      //强制中断运行
	     if(!isExit || (th!=null&&th.isAlive()) ){
		      try{
		          if(th!=null)th.interrupt();
		      }catch(Exception evp){} 
	         
	     }
	     isExit = true;
	     th = null;
	        
	     return 0;
	 }

	
	 public int Kill()
	 {//杀死线程
	     return Kill( -1);
	 }
	    
	 /**
	  * Hides the loading dialog before stopping, so a dialog from StartTask is closed even if its
	  * task has not finished.
	  */
	 @Override  
	 protected void onStop() { 
		 HiddenLoadding();
		 super.onStop();
	 }	
	    
	 private class ThreadInnerTask extends AsyncTask<String,Integer,String>
	 {
	        private int nTaskType  = 0;
	        public ThreadInnerTask(int ac)
	        {
	            nTaskType = ac;
	        }
	        @Override
	        protected String doInBackground(String... _aregs) {
	        	 
	        	// An exception leaves the result as "", so DoTaskPostExecute still runs.
	        	String xml = "";
	            try{
		            xml = DoTaskBackGround(nTaskType,_aregs);	            
	            }catch(Exception evp){
	            	CommonUtil.ShowException(evp);
	            }
	            return xml;
	        }
	        
	        @Override
	        protected void onProgressUpdate(Integer... values) {//处理中

	        }
	        
	        
	        @Override
	        protected void onPostExecute(String iniXml) {
	             // Closes the dialog whether or not one was shown, since resText -1 skips only
	             // ShowLoadding.
	             HiddenLoadding();
	             try{
	            	 DoTaskPostExecute(nTaskType,iniXml);	                         
	             }catch(Exception evp){
	            	 CommonUtil.ShowException(evp);
	             }
	        }
	    }
	    
	    
	 public void DoTaskPostExecute(int acType,String xmlstate){
		   
	 }
	   

	 /**
	  * The default returns the first argument, or "" when there is none; StartTask(nAcType) passes
	  * none.
	  */
	 public String DoTaskBackGround(int acType,String... aregs){//异步处理aregs是需要处理的参数，反回 值是处理的结果，比如XML
		   String sRet = "";
		   if(aregs.length>0)
			   sRet = aregs[0];
	       return sRet; 
	 }
	    
	 public int StartTask(int nAcType)
	 {
	       return StartTask(nAcType,R.string.loading);
	 }	    
	    
	 /**
	  * Returns nAcType, the same code later passed to DoTaskBackGround and DoTaskPostExecute.
	  */
	 public int StartTask(int nAcType,int resText,String... arg){//异步处理,ResTxt=-1时表示不显示等待
		 if(resText!=-1)
	         ShowLoadding(resText);
	     new ThreadInnerTask(nAcType).execute(arg);
	     return nAcType;
	 }
	    
	 /**
	  * Returns true when the display is taller than it is wide (720 by 1280 gives true), and then
	  * asks for landscape unless it is already requested. A landscape display returns false and
	  * changes nothing.
	  */
	 public boolean FourceLandScape(){
			boolean bflg = false;
	        WindowManager wm = this.getWindowManager();
	        int width = wm.getDefaultDisplay().getWidth();
	        int height = wm.getDefaultDisplay().getHeight(); 
	        if(width<height)
	        {//说明竖着屏,转为横屏
	        	bflg = true;
	        	if(this.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
	        	  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	        return bflg;
	 }
}
