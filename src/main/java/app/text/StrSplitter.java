package app.text;

import cn.hutool.core.text.finder.CharFinder;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.text.split.SplitIter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 字符串切分工具类<br>
 * 按给定字符切分字符串
 *
 */
public class StrSplitter {

	/**
	 * 如果<code>trim</code>为<code>true</code>去掉字符串两端空格
	 *
	 * @param trim 是否去两端空格
	 * @param str  字符串
	 * @return 去掉两端空格的字符串
	 */
	private static String trimIf(boolean trim, String str) {
		return trim ? StrUtil.trim(str) : str;
	}

	/**
	 * 根据给定字符，切分字符串。
	 *
	 * @param str              被切分的字符串
	 * @param separator        分隔符字符
	 * @param limit            限制分片数
	 * @param isTrim           是否去除切分字符串后每个元素两边的空格
	 * @param ignoreEmpty      是否忽略空串
	 * @return 切分后的集合
	 */
	public static List<String> split(CharSequence str, char separator, int limit, boolean isTrim, boolean ignoreEmpty) {
		// The separator is matched case-sensitively.
		return splitTrimmed(str, separator, limit, isTrim, ignoreEmpty, false);
	}

	/**
	 * 切分字符串
	 *
	 * @param <R>              切分后元素类型
	 * @param str              被切分的字符串
	 * @param separator        分隔符字符
	 * @param limit            限制分片数
	 * @param ignoreEmpty      是否忽略空串
	 * @param isIgnoreCase     是否忽略大小写
	 * @param mapping 切分后的字符串每一项的处理（去除两边空格等）
	 * @return 切分后的集合
	 */
	public static <R> List<R> splitMapped(CharSequence str, char separator, int limit, boolean ignoreEmpty, boolean isIgnoreCase, Function<String, R> mapping) {
		// A null input yields an empty list instead of an exception. Every split variant in this
		// class ends up here.
		if(str == null) {
			return new ArrayList<>(0);
		}

		// limit and ignoreEmpty are passed straight to SplitIter, and mapping is applied to each
		// piece.
		return new SplitIter(str, new CharFinder(separator, isIgnoreCase), limit, ignoreEmpty).toList(mapping);
	}

	/**
	 * 根据给定分隔符，切分字符串
	 *
	 * @param str              被切分的字符串
	 * @param separator        分隔符字符
	 * @param limit            限制分片数
	 * @param isTrim           是否去除切分字符串后每个元素两边的空格
	 * @param ignoreEmpty      是否忽略空串
	 * @param isIgnoreCase     是否忽略大小写
	 * @return 切分后的集合
	 */
	public static List<String> splitTrimmed(CharSequence str, char separator, int limit, boolean isTrim, boolean ignoreEmpty, boolean isIgnoreCase)
	{
		return splitMapped(str, separator, limit, ignoreEmpty, isIgnoreCase, trimmer(isTrim));
	}

	/**
	 * 根据给定分隔符，切分字符串
	 *
	 * @param str              被切分的字符串
	 * @param separator        分隔符字符
	 * @param limit            限制分片数
	 * @param isTrim           是否去除切分字符串后每个元素两边的空格
	 * @param ignoreEmpty      是否忽略空串
	 * @return 切分后的数组
	 */
	public static String[] splitToArray(CharSequence str, char separator, int limit, boolean isTrim, boolean ignoreEmpty){
		return toArray(split(str, separator, limit, isTrim, ignoreEmpty));
	}

	/**
	 * 集合转数组
	 *
	 * @param list 集合
	 * @return 数组
	 */
	private static String[] toArray(List<String> list) {
		// Passing a zero-length array lets toArray allocate an array of exactly the list's size.
		return list.toArray(new String[0]);
	}


	/**
	 * 去除两边空格
	 * @param isTrim 是否去除两边空格
	 * @return 去除两边空格
	 */
	private static Function<String, String> trimmer(boolean isTrim){
		// The flag is captured once, so the returned function trims either every piece or none.
		return (str)->trimIf(isTrim, str);
	}
}
