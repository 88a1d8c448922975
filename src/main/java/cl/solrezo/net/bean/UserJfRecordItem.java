/*
 * Describes one entry in a points history: the old and new values, the change between them, when
 * it happened, a description, the group name, the game id and the other player's id. It only
 * stores the values it is given, with no check that newjf equals oldjf plus injf.
 */
package cl.solrezo.net.bean;

/** 查询跳蚤记录实体 */
public class UserJfRecordItem {

	public Integer jfid;//自增id
	public Integer newjf;//新的跳蚤
	public Integer injf;//增减
	public Integer oldjf;//旧的跳蚤
	/**
	 * tm is kept as text and is never parsed here.
	 */
	public String tm;//时间
	public String info;//说明
	public String tname;//群名
	public String gameid;//游戏id
	public String touid;//跟玩家id
	
	public Integer getJfid() {
		return jfid;
	}
	public void setJfid(Integer jfid) {
		this.jfid = jfid;
	}
	public Integer getNewjf() {
		return newjf;
	}
	public void setNewjf(Integer newjf) {
		this.newjf = newjf;
	}
	public Integer getInjf() {
		return injf;
	}
	public void setInjf(Integer injf) {
		this.injf = injf;
	}
	public Integer getOldjf() {
		return oldjf;
	}
	public void setOldjf(Integer oldjf) {
		this.oldjf = oldjf;
	}
	public String getTm() {
		return tm;
	}
	public void setTm(String tm) {
		this.tm = tm;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getTname() {
		return tname;
	}
	public void setTname(String tname) {
		this.tname = tname;
	}
	public String getGameid() {
		return gameid;
	}
	public void setGameid(String gameid) {
		this.gameid = gameid;
	}
	public String getTouid() {
		return touid;
	}
	public void setTouid(String touid) {
		this.touid = touid;
	}
}
