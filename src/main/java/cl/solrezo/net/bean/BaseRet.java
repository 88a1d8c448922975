/*
 * Fields common to server replies; subclasses such as CheckNewVerRet add their own. ret is an
 * Integer, so callers check it for null before comparing it with 0.
 */
package cl.solrezo.net.bean;

import java.io.Serializable;

/**
 * 服务器应答的公共部分: ret为0表示成功, 否则error是出错信息。
 * 金币 myjf、alljf 是百分之一为单位的数字串, 如 "10000" 为 100.00。
 */
public class BaseRet implements Serializable {
	private static final long serialVersionUID = 5208174935518716071L;

	public Integer ret;
	public String error;
	public String myjf;
	public String alljf;
	public String uid;
	public String uname;
	public String from;
	public String bval;

	public String getMyjf() {
		return myjf;
	}
	public void setMyjf(String myjf) {
		this.myjf = myjf;
	}
	public String getAlljf() {
		return alljf;
	}
	public String getUid() {
		return uid;
	}
}
