/*
 * Carries one page of points history: a ret code and error text, the total count, the page count,
 * the current page and that page's UserJfRecordItem list. The fields are boxed Integer, so an
 * absent value stays null and unboxing it into an int throws NullPointerException.
 */
package cl.solrezo.net.bean;

import java.util.ArrayList;

/** 查询跳蚤记录类 */
public class UserJfRecordRet {

	public Integer ret;
	public Integer allcount;
	public Integer allpage;
	public Integer nowpage;
	public String error;
	public ArrayList<UserJfRecordItem> list;
	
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
	public ArrayList<UserJfRecordItem> getList() {
		return list;
	}
	public void setList(ArrayList<UserJfRecordItem> list) {
		this.list = list;
	}
	public Integer getAllcount() {
		return allcount;
	}
	public void setAllcount(Integer allcount) {
		this.allcount = allcount;
	}
	public Integer getAllpage() {
		return allpage;
	}
	public void setAllpage(Integer allpage) {
		this.allpage = allpage;
	}
	public Integer getNowpage() {
		return nowpage;
	}
	public void setNowpage(Integer nowpage) {
		this.nowpage = nowpage;
	}
}
