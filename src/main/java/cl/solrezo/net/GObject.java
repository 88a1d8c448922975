/*
 * Holds the app's process-wide session state in static fields: the login result, user and group
 * lookups keyed by id, the current chat selections and a native messaging handle. UpdateLoginRet
 * is the entry point that stores a successful login and then rebuilds the user and group
 * collections through UpdateUserList and UpdateGroupList, so the lookup helpers return ids
 * unchanged until it has run. Preferences are read and written through the application's Utils
 * helpers, and the audio switch is kept under a key built from the logged-in uid.
 */
package cl.solrezo.net;

import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.GroupRefreshInfo;
import cl.solrezo.net.bean.LoginRet;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.chat.ChatActivity;
import cl.solrezo.net.common.Utils;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.solrezo.DoRefreshTask;
import com.solrezo.MqttJni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GObject {
	public static LoginRet loginret;
	public static Map<String, UserInfo> Users = new HashMap<String, UserInfo>();
	public static List<UserInfo> UserInfos = new ArrayList<UserInfo>();
	public static Map<String, GroupInfo> GroupInfos = new HashMap<String, GroupInfo>();
	public static String baseUrl = "http://chat.example";
	public static void RefreshMyJf()
	{
        // Expects UpdateLoginRet to have stored loginret first, since a reply with ret 0 and a
        // non-null myjf is written into it.
        DoRefreshTask doTask = new DoRefreshTask("/app/getmyjf.php", "", new BaseJsonRes() {
          @Override
          public  boolean onHttpRes(String jsontext) {
            BaseRet reto=JSON.parseObject(jsontext, BaseRet.class);
            if (reto.ret!=null && reto.ret==0) {
				if(reto.myjf!=null)
				{
					loginret.myjf=reto.myjf;
				}
            }
            return false;
          }
        });
		doTask.execute(new String[] { "", "", "" });
	}

	public static long getHandle()
	{
		// Gives 0 when no native object has been assigned, so callers get a zero handle instead of
		// a null dereference.
		return g_object==null?0:g_object.getHandle();
	}
	public static String GetUsernickByUid(String USID)
	{
		// A null uid gives "", and a uid missing from Users comes back unchanged as the display
		// name, e.g. "u7" with no entry yields "u7".
		if (USID == null) {
			USID = "";
		} else  {
			UserInfo  uif = Users.get(USID);
			if (uif != null) {
				USID = uif.getUname();
			}
		}
		return USID;
	}
	public static boolean SetUserImgByUid(String USID, String img)
	{
		boolean ret=false;
		// Returns true only when the uid is already in Users; null or unknown uids leave the map
		// untouched.
		if (USID != null) {
			UserInfo  uif = Users.get(USID);
			if (uif != null) {
				uif.setUimg(img);
				Users.put(USID, uif);
				ret=true;
			}
		}
		return ret;
	}
	public static String GetUserImgByUid(String USID)
	{
		// Same fallback as GetUsernickByUid: null gives "", and an unknown uid is returned as-is
		// in place of an image.
		if (USID == null) {
			USID = "";
		} else  {
			UserInfo  uif = Users.get(USID);
			if (uif != null) {
				USID = uif.getUimg();
			}
		}
		return USID;
	}

	public static boolean isLogin=false;
	public static int UpdateGroupList(List<GroupInfo>  groupls) {
		int ret=0;
		// A null or empty list keeps the previous GroupInfos and ListGroupInfos and returns 0.
		if(groupls!=null && groupls.size()>0) {
			// A fresh map is filled and then swapped in whole; entries sharing a gid keep the last
			// one in the map, but ret and ListGroupInfos still count every entry, e.g. three
			// entries with two distinct gids return 3.
			Map<String, GroupInfo> gls = new HashMap<String, GroupInfo>();
			int nCnt = groupls.size();
			for (int i=0; i < nCnt; i++) {
				GroupInfo  g = groupls.get(i);
				gls.put(g.gid, g);
				ret++;
				// drop the cached group icon so it gets reloaded
				GroupRefreshInfo refinfo = MainActivity.GroupRefInfo.get(g.gid);
				if (refinfo != null) {
					refinfo.groupico = null;
				}
			}
			GroupInfos = gls;
			ListGroupInfos.clear();
			ListGroupInfos.addAll(groupls);
		}
		return ret;
	}

	public static int UpdateUserList(List<UserInfo>  ulist) {
		int ret=0;
		// Same replace-whole pattern as UpdateGroupList: null or empty input keeps the current
		// users, and duplicate uids collapse in Users but stay in UserInfos and in the count.
		if (ulist != null && ulist.size() > 0) {
			Map<String, UserInfo> usrls = new HashMap<String, UserInfo>();
			int szcnt = ulist.size();
			for (int i=0; i<szcnt; i++) {
				UserInfo u = ulist.get(i);
				usrls.put(u.uid, u);
				ret++;
			}
			Users = usrls;
			UserInfos.clear();
			UserInfos.addAll(ulist);
		}
		return ret;
	}

	public static void UpdateLoginRet(LoginRet obj)
	{
        // Null replies, a missing ret or a nonzero ret are ignored, so the previous session state
        // stays in place.
        if (obj!=null && obj.ret!=null && obj.ret==0) {
            loginret = obj;
			// The audio key is per user, so each account keeps its own switch; before a login
			// succeeds, GetAudioOn and SetAudioOn use the default "key_audio_on".
			g_audioon_savekey= "key_audioon_"+ obj.uid ;
			bAudioOn= GetSaveBool(g_audioon_savekey);
			UserInfo  myinfo=UserInfo.getShareObject();
			myinfo.uid=obj.uid;
			myinfo.uname=obj.uname;
			myinfo.uimg=obj.headimg;
			UpdateUserList(obj.ulist);
			UpdateGroupList(obj.group);
        }
	}
	public static String user;
	public static String pass;

	public static boolean bAudioOn=true;
	public static String g_audioon_savekey="key_audio_on";

	public static String GetSaveValue(String bkey)
	{
		return Utils.getValue(ImageLoaderApplication.getInstance(),bkey);
	}

	public static boolean PutSaveValue(String bkey,String bval)
	{
		return Utils.putValue(ImageLoaderApplication.getInstance(),bkey,bval);
	}


	public static boolean GetSaveBool(String bkey)
	{
		return Utils.getBooleanValue(ImageLoaderApplication.getInstance(),bkey);

	}
	public static boolean PutSaveBool(String bkey,boolean bval)
	{
		Utils.putBooleanValue(ImageLoaderApplication.getInstance(),bkey,bval);
		return true;
	}
	public static boolean SetAudioOn(boolean bnewon)
	{
         // Always returns true, because PutSaveBool does not report the outcome of the write.
         return  PutSaveBool(g_audioon_savekey,bnewon);
	}
	public static boolean bVersionHaveChange=true;
	public static boolean GetAudioOn() {
          return  GetSaveBool(g_audioon_savekey);
	}

	public static List<GroupInfo> LoadGroup() {

		return ListGroupInfos;
	}
	public  static List<GroupInfo> ListGroupInfos = new ArrayList<GroupInfo>();
	  public static int WIN_WIDTH=0;
	  public static int WIN_HEIGHT=0;

	  public static Boolean isHasPulicMsg=false;
	public static GroupInfo gSelectGroup=new GroupInfo();
	public static UserInfo  gSelectUser=new UserInfo();
	public static ChatActivity gGroupChat=null;
	public static ChatActivity gUserChat=null;
	public static List<UserInfo> LoadUser() {
		return UserInfos;
	}
	public static MqttJni g_object=null;
	public static boolean isMyUid(String suid)
	{
		return  loginret!=null && loginret.uid!=null && loginret.uid.equals(suid);
	}


	public static boolean IsNotAllowGame(String gid)
	{
		// A null or empty gid checks the currently selected group; a gid not found in GroupInfos
		// gives null and so returns true.
		GroupInfo  g=gSelectGroup;
		if (gid!=null && gid.length()!=0) {
			g = GroupInfos.get(gid);
		}
		// Games are allowed only when show is 0 or 1; a null or any other value counts as not
		// allowed.
		if(g!=null && g.show!=null && (g.show==0 || g.show==1))
		{
			return false;
		}
		return true;
	}
	public static boolean IAmIsCustomSvr()
	{
		// Needs loginret set; true only when the logged-in uid is found in Users with type "200".
		UserInfo luser=Users.get(loginret.uid);
		return (luser!=null && luser.getTy().equals("200"));
	}
	public static boolean SendTextMsg(String gid,String msg,String atUser)
	{
		// atUser: the user being replied to
		if(g_object!=null )
		{
			// A negative return from the native send is logged and reported as failure; with no
			// native object the method returns false without sending.
			int iRet = MqttJni.SendMsgEx(GObject.getHandle(), gid, msg, -1,atUser);
			if (iRet < 0) {
				MqttJni.DebugLog("send msg return " + iRet);
				return false;
			}else {
				return true;
			}

		}
		return false;
	}

}
