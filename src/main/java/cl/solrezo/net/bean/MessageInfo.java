/*
 * Carries one chat or game message as public fields with accessors, covering sender, group,
 * target, text, attached file, points values and game ids. Several getters substitute defaults for
 * null: getFrom, getAc and getShow. File attachments go through three steps: getFileName takes the
 * tail of filename from its last slash, getLocalUrl adds an extension and prefixes the application
 * cache directory, and getRemoteUrl passes through values starting with "http" and otherwise
 * prefixes a fixed host base. getTimeInfo formats the time text through easemob DateUtils.
 */
package cl.solrezo.net.bean;

import cl.solrezo.net.ImageLoaderApplication;

import com.easemob.util.DateUtils;

public class MessageInfo {
	public String time ;

	 public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	
	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getFrom() {
		// Resolves the sender as from, else uid, else "": from null and uid "u1" gives "u1".
		return from == null ? uid == null ? "":uid:from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}
	 
	public String getAc() {
		 // Null becomes "" so callers can compare without a null check.
		 return ac == null ? "":ac;
	 }
	 
 	public void setAt(String at)
 	{
			this.at = at;
 	}
 	
 	public String getAt()
 	{
 		return at;
 	}
	public void setAc(String ac) {
		this.ac = ac;
	}
 // 他发的消息
  public String uid;
  public String gid; // 群id

  public String msgid;
  public String touid; // 发给谁
  public String from;
  public Integer show;
    
    public String msg;
    public String filename;
    public Integer ret;
    public String error;
    public String type;
    public String md5;
    public String param;
    public String ac;
    public String uname;
    public String val;
    public String at;
    public String iscache;
    public Integer alljf;
    public Integer myjf;
    public String fourceshow;
    public Integer getval;
    public String bok;
    public String mxuid;
    public String leftjf;
    public String newgameid;
    public String newgameuid;
    public String newgameuname;
    public boolean isLocalFile;
    public long newjf;

    public String getTouname() {
		return touname;
	}

	public void setTouname(String touname) {
		this.touname = touname;
	}

	public String getTouid() {
		return touid;
	}

	public void setTouid(String touid) {
		this.touid = touid;
	}

	public String getFourceshow() {
		return fourceshow;
	}

	public void setFourceshow(String fourceshow) {
		this.fourceshow = fourceshow;
	}

	public String touname;
    /**
     * Delegates to the application singleton on each call.
     */
    public String GetImageCacheDir()
    {
    	return ImageLoaderApplication.getInstance().GetCacheDir();
    }

    public String getLocalUrl(boolean isAudio)
    {
    	// Requires filename to be set, because getFileName passes null through and endsWith is
    	// then called on it.
    	String lastname = getFileName();
    	if(isAudio)
    	{
    		// The extension is added only when missing: "/v1" becomes "/v1.mp3", while "/v1.mp3"
    		// stays as is.
    		if(!lastname.endsWith(".mp3"))
    			lastname = lastname + ".mp3";
    	}
    	else
    	{
    		if(!lastname.endsWith(".jpg"))
    			lastname = lastname + ".jpg";    		
    	}
    	
    	
    	// Joined without inserting a separator, so the leading slash kept by getFileName supplies
    	// the path boundary when filename contained one past index 0.
    	return GetImageCacheDir()+lastname;
    }

    public String getRemoteUrl()
    {
    	// Null or empty filename gives "" rather than a bare host base.
    	if(filename == null || filename.length() == 0)
    		return "";
    	// Any value starting with "http", https included, is taken as a complete URL.
    	if(filename.startsWith("http"))
    		return filename;
    	else
    		return "http://files.example" + filename;
    }
    
    public String getFileName()
    {
    	String strRet = "";
    	if(filename == null)
    		strRet = filename;
    	else
    	{
    		// Keeps the slash: "up/pic1" gives "/pic1"; a slash only at index 0, or no slash,
    		// returns the whole string.
    		int nLastIdx = filename.lastIndexOf("/");
    		if(nLastIdx > 0)
    			strRet = filename.substring(nLastIdx);
    		else
    			strRet = filename;
    	}
		return strRet;
    }
    
   public String getData() {
	return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String data;
   
   public String getTimeInfo(){ 
		return DateUtils.getTimestampString(time);
	}
   
    public Integer getAlljf() {
		return alljf;
	}

	public void setAlljf(Integer alljf) {
		this.alljf = alljf;
	}

	public Integer getMyjf() {
		return myjf;
	}

	public void setMyjf(Integer myjf) {
		this.myjf = myjf;
	}

	public Integer getGetval() {
		return getval;
	}

	public void setGetval(Integer getval) {
		this.getval = getval;
	}

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getNewgameuname() {
		return newgameuname;
	}

	public void setNewgameuname(String newgameuname) {
		this.newgameuname = newgameuname;
	}

	public String getMxuid() {
		return mxuid;
	}

	public void setMxuid(String mxuid) {
		this.mxuid = mxuid;
	}

	public String getBok() {
		return bok;
	}

	public void setBok(String bok) {
		this.bok = bok;
	}

	public String getLeftjf() {
		return leftjf;
	}

	public void setLeftjf(String leftjf) {
		this.leftjf = leftjf;
	}

	public String getNewgameid() {
		return newgameid;
	}

	public void setNewgameid(String newgameid) {
		this.newgameid = newgameid;
	}

	public String getNewgameuid() {
		return newgameuid;
	}

	public void setNewgameuid(String newgameuid) {
		this.newgameuid = newgameuid;
	}

	public String gameid;

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

    public void setIscache(String iscache) 
    {
		this.iscache = iscache;
	}
    
	public String getIscache()
	{
		return iscache;
	}

	public String getGameMoney() {
		return gameMoney;
	}

	public void setGameMoney(String gameMoney) {
		this.gameMoney = gameMoney;
	}

	public String gameMoney;

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getGamebaval() {
		return gamebaval;
	}

	public void setGamebaval(String gamebaval) {
		this.gamebaval = gamebaval;
	}

	public String gamebaval;

	/**
	 * Another accessor pair for the same filename field as getFilename and setFilename.
	 */
	public String getFile() {
		return filename;
	}

	public void setFile(String filename) {
		this.filename = filename;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}



	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Integer getRet() {
		return ret;
	}

	public void setRet(Integer ret) {
		this.ret = ret;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public long getJfval() {
		return jfval;
	}

	public void setJfval(long jfval) {
		this.jfval = jfval;
	}

	public long getNewjf() {
		return newjf;
	}

	public void setNewjf(long newjf) {
		this.newjf = newjf;
	}
	public long jfval;

	/**
	 * A null show reads as 0.
	 */
	public Integer getShow() {
		return show == null?0:show;
	}

	public void setShow(Integer show) {
		this.show = show;
	}
}
