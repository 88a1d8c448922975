/*
 * Serializable login result extending BaseRet, carrying a group list, a user list and many Integer
 * and String values as public fields with matching accessors. getMyjf and setMyjf override
 * BaseRet's methods and read and write this class's own myjf field. getAndversion is the only
 * accessor that substitutes a value, returning "1.0.0" when andversion is unset.
 */
package cl.solrezo.net.bean;

import java.io.Serializable;
import java.util.List;

public class LoginRet extends BaseRet implements Serializable{
	/**
	 * Keeps the serialized form stable; changing this value makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -2749077641328386637L;
	public List<GroupInfo> getGroup() {
		return group;
	}
	public void setGroup(List<GroupInfo> group) {
		this.group = group;
	}
	public List<UserInfo> getUlist() {
		return ulist;
	}
	public void setUlist(List<UserInfo> ulist) {
		this.ulist = ulist;
	}
	public Integer getTid() {
		return tid;
	}
	public void setTid(Integer tid) {
		this.tid = tid;
	}
	public Integer getIsvip() {
		return isvip;
	}
	public void setIsvip(Integer isvip) {
		this.isvip = isvip;
	}
	@Override
	public String getMyjf() {
		return myjf;
	}
	@Override
	public void setMyjf(String myjf) {
		this.myjf = myjf;
	}
	public String getVtm() {
		return vtm;
	}
	public void setVtm(String vtm) {
		this.vtm = vtm;
	}
	public String getPuid() {
		return puid;
	}
	public void setPuid(String puid) {
		this.puid = puid;
	}
	public String getJf() {
		return jf;
	}
	public void setJf(String jf) {
		this.jf = jf;
	}
	public String getAddval() {
		return addval;
	}
	public void setAddval(String addval) {
		this.addval = addval;
	}
	public Integer getBsigin() {
		return bsigin;
	}
	public void setBsigin(Integer bsigin) {
		this.bsigin = bsigin;
	}
	public String getInvcode() {
		return invcode;
	}
	public void setInvcode(String invcode) {
		this.invcode = invcode;
	}
	public String getHeadimg() {
		return headimg;
	}
	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}
	public String getDname() {
		return dname;
	}
	public void setDname(String dname) {
		this.dname = dname;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getU() {
		return u;
	}
	public void setU(String u) {
		this.u = u;
	}
	public String getP() {
		return p;
	}
	public void setP(String p) {
		this.p = p;
	}
	public void setAndversion(String andversion)
	{
		this.andversion = andversion;
	}
	public String getAndversion()
	{
		// Only null is replaced: never set gives "1.0.0", while an empty string is returned as is.
		return this.andversion == null?"1.0.0":this.andversion;
	}
	public List<GroupInfo> group;
	public List<UserInfo> ulist;
	public Integer tid;
	public Integer isvip;
	public String myjf;
	public String vtm;
	public String puid;
	public String jf;
	public String addval;
	public Integer bsigin;
	public String invcode;
	public String headimg;
	public String dname;
	public String version;
	public String u;
	public String p;
	public String andversion;
}
