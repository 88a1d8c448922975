/*
 * Reply for the version check. Success and the error text come from the inherited ret and error
 * fields.
 */
package cl.solrezo.net.bean;

/**
 * /app/getversion.php 的应答: andversion 是最新的安卓版本, andurl 是它的下载地址。
 */
public class CheckNewVerRet extends BaseRet {
	private static final long serialVersionUID = -6513279170438895826L;

	public String version;
	public String andversion;
	public String andurl;
}
