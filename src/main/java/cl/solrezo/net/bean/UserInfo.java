/*
 * Holds login state and user identity, with getters that supply fallbacks instead of returning raw
 * fields. A single static instance from getShareObject is shared by every caller, so a value set
 * through it is seen everywhere. getUserty, getUserName and getTelephone only forward to the
 * getters for ty, uname and uid.
 */
package cl.solrezo.net.bean;

import cl.solrezo.net.GObject;

import java.io.Serializable;

public class UserInfo implements Serializable  {

	private static final long serialVersionUID = 3928271322795016239L;
	

	public boolean bLoginOk=false;
	public boolean bHaveSigin=false;
	public String ty;
	public String uid;
	public String uname;
	public String uimg;
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		// An empty or null uname falls back to uid, so uname "" with uid "138" gives "138".
		return uname==null||uname.length()==0?uid:uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getTy() {
		// Never returns null, so callers can call equals on the result directly.
		return ty==null?"":ty;
	}

	public void setTy(String ty) {
		this.ty = ty;
	}

	public String getUserty() {
		return getTy();
	}

	public void setUserty(String userty) {
		setTy(userty);
	}

	public String getUimg() {
		// Null gives "". A value starting with "http", which also covers "https", is returned as
		// is, and any other value is appended to GObject.baseUrl, so "/a.png" becomes
		// baseUrl+"/a.png".
		return uimg==null?"":(uimg.startsWith("http")?uimg:GObject.baseUrl+uimg);
	}

	public void setUimg(String uimg) {
		this.uimg = uimg;
	}

	public boolean isbLoginOk() {
		return bLoginOk;
	}

	public void setbLoginOk(boolean bLoginOk) {
		this.bLoginOk = bLoginOk;
	}

	public boolean isbHaveSigin() {
		return bHaveSigin;
	}

	public void setbHaveSigin(boolean bHaveSigin) {
		this.bHaveSigin = bHaveSigin;
	}

	public String user="";            //用户名
	public String pass="";          //登陆密码
	public String SoftKeyId="5002";
	public String deviceMac="1234567890";
	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the pass
	 */
	public String getPass() {
		return pass;
	}

	/**
	 * @param pass the pass to set
	 */
	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * @return the softKeyId
	 */
	public String getSoftKeyId() {
		return SoftKeyId;
	}

	/**
	 * @param softKeyId the softKeyId to set
	 */
	public void setSoftKeyId(String softKeyId) {
		SoftKeyId = softKeyId;
	}

	/**
	 * @return the deviceMac
	 */
	public String getDeviceMac() {
		return deviceMac;
	}

	/**
	 * @param deviceMac the deviceMac to set
	 */
	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}
	
	
	/**
	 * Created once when the class loads, and getShareObject returns this same object every time.
	 */
	private static UserInfo mUserData = new UserInfo();

	public String GetSaveuserId(){
		return GetSaveuserIdByUid(getUid()) ;
	}

	public static String GetSaveuserIdByUid(String uid )
	{
		// String concatenation turns a null uid into "lu_null", so a null uid still yields a key.
		return "lu_" + uid;
	}
	public static UserInfo getShareObject()
	{
		return mUserData;
	}
	/**
	 * password is a separate field from pass, and setting one leaves the other unchanged.
	 */
	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getUserName() {
		return getUname();
	}
	public String getTelephone() {
		return getUid();
	}
	
}
