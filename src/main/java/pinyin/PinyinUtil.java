package pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字转拼音，非汉字返回字符本身
 */
public class PinyinUtil {
	public static String[] toPinyinArray(char ch) {
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(ch);
		if (pinyins == null || pinyins.length == 0) {
			return new String[] { String.valueOf(ch) };
		}
		return pinyins;
	}
}
