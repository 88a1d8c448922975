/*
 * Holds the result of opening a game record: a status flag, rake and points values, amounts and
 * packet counts for the round, the identifiers of a following game and its user, and a list of
 * GameRecordItem entries. The fields are public and most also have a plain getter and setter pair,
 * so callers can use either. The class holds no logic, and no value is checked or derived.
 */
package cl.solrezo.net.bean;

import java.util.List;

public class OpenGameRecordRet extends BaseRet {

	private static final long serialVersionUID = 3182038400415682776L;

	/**
	 * Boxed Integer fields stay null when a value was never set, and unboxing such a null into an
	 * int throws NullPointerException.
	 */
	public Integer iscache;
	public Integer gid;
	public Integer mxuid;
	/**
	 * gameid names the current game, and newgameid, newgameuname and newgameuid describe a
	 * following one; nothing here links the two.
	 */
	public String gameid;
	public String newgameid;
	public String newgameuname;
	public String newgameuid;
	public Integer allval;								//抽水
	public Integer leftjf;								//该局跳蚤(积分)
	public Integer bok;								//状态 0:失败 1:成功
	public Integer gamebaval;								//红包余额
	public Integer allcnt;								//总红包数
	public Integer leftcnt;								//剩下红包数
	public Integer gameMoney;					//跟该玩家接龙的卡币
	public Integer val;					//中红包金币
	public Integer dbval;					//本局游戏倍数
	/**
	 * show is the only field with no getter or setter, so it can be reached only through the
	 * public field.
	 */
	public Integer show;					//群的游戏状态(设置群控制的应答)
	public Integer getval;
	/**
	 * ls may be null when no list was set; the getter returns the same list object, not a copy.
	 */
	public List<GameRecordItem> ls;
	public String getNewgameid() {
		return newgameid;
	}
	public void setNewgameid(String newgameid) {
		this.newgameid = newgameid;
	}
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
	
	public Integer getIscache() {
		return iscache;
	}
	public void setIscache(Integer iscache) {
		this.iscache = iscache;
	}
	public Integer getGameMoney() {
		return gameMoney;
	}
	public void setGameMoney(Integer gameMoney) {
		this.gameMoney = gameMoney;
	}
	public Integer getLeftcnt() {
		return leftcnt;
	}
	public void setLeftcnt(Integer leftcnt) {
		this.leftcnt = leftcnt;
	}
	public Integer getGamebaval() {
		return gamebaval;
	}
	public void setGamebaval(Integer gamebaval) {
		this.gamebaval = gamebaval;
	}
	public Integer getDbval() {
		return dbval;
	}
	public void setDbval(Integer dbval) {
		this.dbval = dbval;
	}
	public String getGameid() {
		return gameid;
	}
	public void setGameid(String gameid) {
		this.gameid = gameid;
	}
	public List<GameRecordItem> getLs() {
		return ls;
	}
	public void setLs(List<GameRecordItem> ls) {
		this.ls = ls;
	}
	public Integer getBok() {
		return bok;
	}
	public void setBok(Integer bok) {
		this.bok = bok;
	}
	public Integer getLeftjf() {
		return leftjf;
	}
	public void setLeftjf(Integer leftjf) {
		this.leftjf = leftjf;
	}
	public Integer getAllcnt() {
		return allcnt;
	}
	public void setAllcnt(Integer allcnt) {
		this.allcnt = allcnt;
	}
	public Integer getAllval() {
		return allval;
	}
	public void setAllval(Integer allval) {
		this.allval = allval;
	}
	
	public Integer getGid() {
		return gid;
	}
	public void setGid(Integer gid) {
		this.gid = gid;
	}
	public String getNewgameuid() {
		return newgameuid;
	}
	public void setNewgameuid(String newgameuid) {
		this.newgameuid = newgameuid;
	}
	public Integer getMxuid() {
		return mxuid;
	}
	public void setMxuid(Integer mxuid) {
		this.mxuid = mxuid;
	}
	public String getNewgameuname() {
		return newgameuname;
	}
	public void setNewgameuname(String newgameuname) {
		this.newgameuname = newgameuname;
	}
	
	
	
}
