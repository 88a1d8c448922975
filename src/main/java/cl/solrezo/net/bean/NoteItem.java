/*
 * Plain parsed record. Any field the reply lacks stays null, and the getters return it unchanged.
 */
package cl.solrezo.net.bean;

/**
 * 一条公告: url 或 msg 是点开后显示的内容, img 是图标地址, addtm 是发布时间。
 */
public class NoteItem {
	public String title;
	public String url;
	public String msg;
	public String img;
	public String addtm;

	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public String getMsg() {
		return msg;
	}
	public String getImg() {
		return img;
	}
	public String getAddtm() {
		return addtm;
	}
}
