/*
 * Holder for a parsed reply; a list stays null when the reply omits it.
 */
package cl.solrezo.net.bean;

import java.util.List;

/**
 * /app/getgroupuser.php 的应答: 群成员和群的奖励规则。
 */
public class GroupUserList {
	public List<UserInfo> user;
	public List<GroupJfRule> ls;
}
