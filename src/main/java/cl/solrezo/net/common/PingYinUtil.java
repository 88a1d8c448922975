/*
 * Turns a name into a short lowercase key of initials, which PinyinComparator uses to sort
 * contacts.
 */
package cl.solrezo.net.common;

import com.solrezo.CommonUtil;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 汉字转拼音
 */
public class PingYinUtil {
	/**
	 * 每个汉字取拼音的首字母, 其它字符原样保留(字母转小写): "张三" 得 "zs", "Bob" 得 "bob", null 得 ""。
	 */
	public static String converterToFirstSpell(String chines) {
		if (chines == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : chines.toCharArray()) {
			// Chars above 128 go to pinyin4j; when it gives no reading, the char is kept as it is.
			// Example: "1号" gives "1h".
			if (c > 128) {
				String[] pinyin = null;
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (Exception evp) {
					CommonUtil.ShowException(evp);
				}
				if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
					// A character with several readings uses only the first reading returned.
					sb.append(pinyin[0].charAt(0));
				} else {
					sb.append(c);
				}
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
