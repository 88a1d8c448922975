/*
 * Java binding to the native library loaded as m2mclient. It covers messaging, a local record
 * database, HTTP upload and download, and MP3 encoding. Most calls take the handle that Init
 * returns; an instance keeps it in nHandle, and Start, Stop and FreeLib pass it on. nInitCnt
 * counts constructed instances, and FreeLib frees the handle once that count falls to zero.
 * Received messages reach OnRecvMsg, which forwards them to the OnRecvMqttMsg given at
 * construction.
 */
package com.solrezo;

import cl.solrezo.net.ImageLoaderApplication;

import java.io.File;
import java.net.URLEncoder;

public class MqttJni
{
	/**
	 * The constructor calls Init only while this is -1; FreeLib sets it back to -1 after freeing
	 * the handle.
	 */
	public static long nIndex = -1;
	public static int nInitCnt=0;
	public static native long Init(Object CallbackObj,String clientid,String cliendpass);
	public static native int Free(long handle);
	public static native int Start(long handle);
	public static native int StartEx(long handle,int nnettimeout);
	public static native int Stop(long handle);
	public static native long GetSystemTick(long handle);
	public static native int SendMsg(long handle,String topic,String message,int qos);
	public static native int SendMsgEx(long handle,String topic,String message,int qos,String savetoserverip);
	public static native int AddRecvGroup(long handle,String GroupName);
	public static native int DelRecvGroup(long handle,String GroupName);
	public static native int SetNetWorkDebug(String ip,String port,int netdebug);
	public static native int RefreshGroup(long handle,int noffsetval);
	public static native int DebugLog(String logstr);
	public static native int StartWifiSSID(String ssid,String wfpass,String wfauth);
	public static native int StopWifiSSID();
	
	/**
	 * Stores cb before the native Init receives this object, so the callback is set by the time
	 * Init runs.
	 */
	public long InitEx(OnRecvMqttMsg cb,String uid,String upass){
		cbCallBackObj = cb;
		nHandle = Init(this,uid,upass);
		return nHandle;
	}
	public static native int OpenSaveDb(long handle,String dbname);//打开一个保存信息的数据库
	public static native int WriteGameRecord(long nHandle,String gamename,String pont);//保存个人游戏积分到数据库
	public static native String ReadGameRecord(long nHandle,String gamename);//读取积分
	public static native int WriteOneRecord(long nHandle,String table,String key);//保存一条记录
	public static native int WriteOneRecordEx(long nHandle,String table,String key,String ext);//保存一条记录
	public static native int SetDbPath(long nHandle,String dbname);//设置数据库目录
	public static native int DeleteRecord(long nHandle,String key,String key2);
	public static native String ReadRecords(long nHandle,String keyval,int max,int min);
	public static native String ReadRecordsEx(long nHandle,String keyval,int max,int min,String key2);
	public static native String UploadFile(int uploadlx,String filetype,byte[] buff,int nbufflen);
	public static native String UploadFileEx(int uploadlx,String filetype,byte[] buff,int nbufflen,String url,String topic);
	public static native String DownLoadFile(String purl);
	public static native String HttpPost(String purl,String post_data,int timeout);
	public static native int Mp3Encode(short[] buffer_l,short[] buffer_r,int samples,byte[] mp3buf);
	public static native int Mp3Init(int in_samplerate,int out_samplerate,int brate,int num_channels,int quality);
	public static native int Mp3Close();
	public static native int Mp3Flush(byte[] mp3buf);
	
	private OnRecvMqttMsg cbCallBackObj = null;
	private long nHandle = 0;
	public static String gDbpath="";
	
	/**
	 * Runs once when the class is first used, so the native methods are bound before any call.
	 */
	static 
    { 
		System.loadLibrary("m2mclient");//(this is the dll name)
    } 
	
	public long getHandle(){
		return nHandle;
	}
	
	/**
	 * Resolves the app database file msgdbv2<uid>.db, keeps its parent folder in gDbpath, and
	 * creates the folder and an empty file when they are missing. For uid "1" the file is
	 * msgdbv21.db, and gDbpath is the folder that holds it.
	 */
	public static String CreateMyDir(String uid){
		
		String mydb = ImageLoaderApplication.getInstance().getDatabasePath("msgdbv2"+uid+".db").getAbsolutePath();		
		// Falls back to a backslash when no slash is found. A separator at index 0, or none at
		// all, leaves gDbpath as the full file path.
		int paths = mydb.lastIndexOf("/");
		if(paths<0)
			paths = mydb.lastIndexOf("\\");
		
		if(paths>0){
			gDbpath = mydb.substring(0, paths);
		}
		else{
			gDbpath = mydb;
		}
		
		File path =new File(gDbpath);
		try{
			if(!path.isDirectory()){
				path.mkdirs();
				DebugLog("dir not find,create it");
			}
			else{
				DebugLog("dir ok");
			}
			
			File  f2 = new File(mydb);
			if(!f2.exists()){
				f2.createNewFile();
				DebugLog("file not find,create it");
			}
			else{
				DebugLog("file ok");
			}			
		}catch(Exception e){
			CommonUtil.ShowException(e);
		}
		return gDbpath;		
	}
	
	
	public MqttJni(OnRecvMqttMsg cb,String clientid,String uid,String upass)
	{
		cbCallBackObj = cb;
		// Init, CreateMyDir("1") and SetDbPath run in this order because SetDbPath needs both the
		// new handle and the folder path. The folder is the one for uid "1", whatever uid is
		// passed to Init.
		if(nIndex==-1)
		{
			
			nInitCnt = 0;
			nHandle = Init(this,uid,upass);//第1次调用此啊
			
			CreateMyDir("1");
			SetDbPath(nHandle,gDbpath);
					
			DebugLog("init ok");
		}
	    nInitCnt++;
	}
	
	public int FreeLib()
	{
		nInitCnt--;
		// At zero or below, the native handle is freed and cleared, so a later Start or Stop on
		// this instance passes 0.
		if(nInitCnt<=0)
		{//释放了就等于断开了，想连接需要重新申请资源
			Free(nHandle);
			nIndex = -1;			
			nHandle = 0;
		}
		return 0;		
	}
	
	public int Start()
	{
		return StartEx(nHandle,0);
	}
	
	public int Stop()
	{
		return Stop(nHandle);		
	}
 
	public interface OnRecvMqttMsg {
		public int OnRecvMsg(String clientid,long msgid,String topic,String message,int payloadlen,int retained);		
	}
	
	public long Init(String uid,String upass){
		nHandle = InitEx(cbCallBackObj,uid,upass);
		return nHandle;
	}
	
    /**
     * Sends through the native HttpPost rather than the messaging path. The body is
     * objid=<topic>&data=<message>, and only the message is URL-encoded, so "a&b" is sent as
     * data=a%26b. Returns 0 once the post returns and -1 if encoding or posting throws.
     */
    public int PubMessage(String topic,String messageInfo,int qos,int bretain)
	{
	   int nret = -1;
		try{
			//http方法给topic发送messageInfo内容
			String url = "/app/set.php";
			String shttpdata = "objid="+topic+"&data="+URLEncoder.encode(messageInfo, "UTF-8");				
			String retdata = HttpPost(url,shttpdata,-1);				
			DebugLog("pub msg ret="+retdata);				
			nret = 0;
		}
		catch(Exception evp){
			DebugLog("pub error ret="+ evp.getMessage());
		}
		
	    return nret;   
	}
	
	/**
	 * Matches OnRecvMqttMsg.OnRecvMsg. An exception from the callback is logged and not passed
	 * back, and the result is always 0.
	 */
	public int OnRecvMsg(String clientid,long msgid,String cTopic,String cMessage,int payloadlen,int retained)
	{	     
		if(cbCallBackObj!=null)
		{
			try{
				cbCallBackObj.OnRecvMsg(clientid,msgid,cTopic,cMessage, payloadlen, retained);
			}catch(Exception evp)
			{
				DebugLog("OnRecvMsg callback error="+evp.getMessage());
			}
		}
		
	       return 0;
	}
	
    
}
