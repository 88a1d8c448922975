/*
 * Pairs an int ret code with a list of MessageInfo entries, through public fields and matching
 * accessors.
 */
package cl.solrezo.net.bean;

import java.util.List;

public class SearchMessageList {
	public int ret;
	public List<MessageInfo> ls;
	public int getRet() {
		return ret;
	}
	public void setRet(int ret) {
		this.ret = ret;
	}
	public List<MessageInfo> getLs() {
		return ls;
	}
	public void setLs(List<MessageInfo> ls) {
		this.ls = ls;
	}
}
