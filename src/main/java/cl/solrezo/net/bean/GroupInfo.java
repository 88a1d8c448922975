/*
 * Group record used by the main and chat screens. MainActivity lists and opens only groups whose
 * haveadd is not 0, and ChatActivity closes itself once haveadd turns 0.
 */
package cl.solrezo.net.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 群信息。ty: "1" 普通, "2" 最小接龙, "3" 最大接龙; show 0/1 可以游戏, 2/3 禁止;
 * haveadd 1 表示已是群成员; min、max 是发红包的金币范围(百分之一为单位); dval 是倍率乘10; allcnt 每局红包个数。
 */
public class GroupInfo implements Serializable {
	private static final long serialVersionUID = -3046231532489120551L;

	public String gid;
	public String gname;
	public String info;
	public String ty;
	public String adminuid;
	public Integer show;
	public int haveadd;
	public long min;
	public long max;
	public int dval;
	public int allcnt;
	public List<UserInfo> user;
	public List<GroupJfRule> ls;

	public String getGname() {
		return gname;
	}
	public String getInfo() {
		return info;
	}
	public String getTy() {
		// A null ty is returned as "", so callers can call equals on the result.
		return ty == null ? "" : ty;
	}
	public void setUser(List<UserInfo> user) {
		this.user = user;
	}
}
