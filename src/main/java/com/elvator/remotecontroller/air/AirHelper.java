package com.elvator.remotecontroller.air;

import com.elvator.support.RCFusion;

import java.util.ArrayList;
import java.util.List;

/**
 * 空调码的位串工具. Codes are strings of '0' and '1'; characters that are not bits (spaces,
 * separators, unfilled placeholders) are left out of every sum. "Reverse" means a group is read,
 * or a result written, lowest bit first. A start is a count of leading bytes left out.
 */
public class AirHelper {

	/**
	 * value in bits digits, highest bit first, or lowest bit first when rev is set.
	 */
	public static String int2String(int value, int bits, boolean rev) {
		StringBuilder sb = new StringBuilder();
		for (int i = bits - 1; i >= 0; i--) {
			sb.append(((value >> i) & 1) == 1 ? '1' : '0');
		}
		return rev ? sb.reverse().toString() : sb.toString();
	}

	/**
	 * 取反: every bit inverted.
	 */
	public static String oppo(String code) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			sb.append(c == '0' ? '1' : c == '1' ? '0' : c);
		}
		return sb.toString();
	}

	public static String getHumanreadableBinary(String code) {
		return RCFusion.getHumanreadableBinary(code);
	}

	/**
	 * The bits split into groups of bits digits, each reversed when rev is set.
	 */
	public static List<String> getIntegerStrings(String code, boolean rev, int bits) {
		String data = RCFusion.streamliningBinary(code);
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i + bits <= data.length(); i += bits) {
			String group = data.substring(i, i + bits);
			groups.add(rev ? new StringBuilder(group).reverse().toString() : group);
		}
		return groups;
	}

	public static String xor(String a, String b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			sb.append(a.charAt(i) == b.charAt(i) ? '0' : '1');
		}
		return sb.toString();
	}

	private static int sum(String code, int startByte, int bits, boolean rev) {
		int total = 0;
		List<String> groups = getIntegerStrings(code, rev, bits);
		for (int i = startByte * 8 / bits; i < groups.size(); i++) {
			total += Integer.parseInt(groups.get(i), 2);
		}
		return total;
	}

	/**
	 * 校验和: the sum of the bytes from start, 8 bits, highest bit first.
	 */
	public static String checksum(String code, int start) {
		return int2String(sum(code, start, 8, false), 8, false);
	}

	/**
	 * The sum of the bytes from start, written lowest bit first.
	 */
	public static String checkSumReverse(String code, int start) {
		return int2String(sum(code, start, 8, false), 8, true);
	}

	/**
	 * The sum of the bytes from start, each read lowest bit first, plus base, written lowest bit first.
	 */
	public static String checkReverseSumReverse(String code, int start, int base) {
		return int2String(sum(code, start, 8, true) + base, 8, true);
	}

	/**
	 * 空调逆序: the first length bits followed by the sum of their bytes, each byte read and the sum
	 * written lowest bit first.
	 */
	public static String checksumReverse(CharSequence code, int length) {
		String data = code.toString().substring(0, length);
		return data + int2String(sum(data, 0, 8, true), 8, true);
	}

	/**
	 * The sum of the 4-bit groups from byte start, each read lowest bit first, in 4 bits written
	 * lowest bit first.
	 */
	public static String checksumReverse4(String code, int start) {
		return int2String(sum(code, start, 4, true), 4, true);
	}

	/**
	 * With sum: the code followed by the sum of its bytes (read and written lowest bit first).
	 * Without: every byte followed by its inverse, the check the device does instead.
	 */
	public static String checksumOppo(String code, boolean sum) {
		if (sum) {
			return checksumReverse(code, code.length());
		}
		StringBuilder sb = new StringBuilder();
		List<String> groups = getIntegerStrings(code, false, 8);
		for (String group : groups) {
			sb.append(group).append(oppo(group));
		}
		return sb.append(RCFusion.streamliningBinary(code).substring(groups.size() * 8)).toString();
	}
}
