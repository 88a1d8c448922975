/*
 * Holds one game record entry for a user id, with public fields and accessors. getTm trims the
 * stored text to the part from its first space, and getUname resolves a display name through the
 * shared GObject.Users lookup.
 */
package cl.solrezo.net.bean;

import cl.solrezo.net.GObject;

public class GameRecordItem {
	public Integer getGetval() {
		return getval;
	}

	public void setGetval(Integer getval) {
		this.getval = getval;
	}

	public Integer getVal() {
		return val;
	}

	public void setVal(Integer val) {
		this.val = val;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Integer getFlag() {
		return flag;
	}

	public void setFlag(Integer flag) {
		this.flag = flag;
	}

	public String getTm() {
		if(tm != null)
		{
			// Returns the text from the first space on, keeping the space: "abc 12:30:05" gives "
			// 12:30:05". Text with no space, or a space at index 0, is returned unchanged.
			int nStart = tm.indexOf(" ");
			if(nStart > 0)
				return tm.substring(nStart,tm.length());
		}
		return tm;
	}

	public void setTm(String tm) {
		this.tm = tm;
	}
	
	public String getUname()
	{
		// Falls back to the uid itself when no user is found for it.
		UserInfo user = GObject.Users.get(uid);
		return user == null?uid:user.getUname();
	}

	public Integer getval; // 获得
	public Integer val;
	public String uid;
	public Integer flag;
	public String tm;
	public Integer id;
}
