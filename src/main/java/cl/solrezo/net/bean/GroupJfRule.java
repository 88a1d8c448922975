/*
 * Plain holder for two string values, getval and payval, exposed both as public fields and through
 * accessors.
 */
package cl.solrezo.net.bean;

public class GroupJfRule {
	public String getval;
	public String payval;
	public String getGetval() {
		return getval;
	}
	public void setGetval(String getval) {
		this.getval = getval;
	}
	public String getPayval() {
		return payval;
	}
	public void setPayval(String payval) {
		this.payval = payval;
	}
}
