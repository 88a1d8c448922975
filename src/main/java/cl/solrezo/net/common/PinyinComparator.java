/*
 * Contact order built on PingYinUtil's initials; an empty key falls into the # group.
 */
package cl.solrezo.net.common;

import cl.solrezo.net.bean.UserInfo;

import java.util.Comparator;

/**
 * 按昵称拼音首字母排序, 首字母不是字母的("#"组)排在最后。
 */
public class PinyinComparator implements Comparator<UserInfo> {

	@Override
	public int compare(UserInfo o1, UserInfo o2) {
		String s1 = PingYinUtil.converterToFirstSpell(o1.getUname());
		String s2 = PingYinUtil.converterToFirstSpell(o2.getUname());
		boolean b1 = isSharpGroup(s1);
		boolean b2 = isSharpGroup(s2);
		// Example: "张三" gives "zs" and "1号" gives "1h". The # key sorts last, whatever plain
		// string order would say.
		if (b1 != b2) {
			return b1 ? 1 : -1;
		}
		return s1.compareTo(s2);
	}

	private static boolean isSharpGroup(String spell) {
		return spell.length() == 0 || spell.charAt(0) < 'a' || spell.charAt(0) > 'z';
	}
}
