/*
 * Encodes the current state of another air-conditioner model as a bit string and, for most keys,
 * appends a one-byte checksum. A vertical-swing press sends one of two fixed 16-bit frames chosen
 * by windVertical and skips the checksum. Any other key builds a header, then the mode, sleep,
 * wind-speed and power bits, then either a timer code or a temperature code, all taken from static
 * lookup tables. The string is reversed to compute the checksum and reversed back before the
 * checksum is appended.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air461 extends AirCondition {
	/**
	 * Only 17 to 30 are listed; getAirStatus falls back to "0001", the same code as 24, for any
	 * other temperature.
	 */
	private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {
		{
			put(17, "1000");
			put(18, "0100");
			put(19, "1100");
			put(20, "0010");
			put(21, "1010");
			put(22, "0110");
			put(23, "1110");
			put(24, "0001");
			put(25, "1001");
			put(26, "0101");
			put(27, "1101");
			put(28, "0011");
			put(29, "1011");
			put(30, "0111");
		}
	};

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			put(WindSpeed.auto, "00");
			put(WindSpeed.level1, "10");
			put(WindSpeed.level2, "01");
			put(WindSpeed.level3, "11");
		}
	};

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			put(Mode.auto, "000");
			put(Mode.cold, "100");
			put(Mode.wet, "010");
			put(Mode.hot, "001");
			put(Mode.wind, "110");
		}
	};

	/**
	 * Covers counts 0 to 12, the range set by feature.maxTimerCount in the constructor.
	 */
	private static final SparseArray<String> Timer = new SparseArray<String>() {
		{// 0-12
			put(0, "00000000");
			put(1, "00000110");
			put(2, "10000000");
			put(3, "10000110");
			put(4, "01000000");
			put(5, "01000110");
			put(6, "11000000");
			put(7, "11000110");
			put(8, "00100000");
			put(9, "00100110");
			put(10, "10100000");
			put(11, "10100110");
			put(12, "01100000");
		}
	};

	/**
	 * The power bit is inverted: on is sent as 0 and off as 1.
	 */
	private static String powerOff = "1";
	private static String powerOn = "0";
	private static String sleepOff = "0";
	private static String sleepOn = "1";

	public Air461() {
		version = 1;
		this.feature.head = assignArray(770, 378);
		this.feature.zero = assignArray(52, 48);
		this.feature.one = assignArray(52, 148);
		this.feature.tail = assignArray(52, 148);
		this.feature.maxTimerCount = 12;
		this.feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_sleep, KeyFunction.air_time };
	}

	@Override
	public String getAirStatus() {
		final StringBuilder strCode = new StringBuilder();
		if (getFuctionKey() == KeyFunction.wind_vertical) {
			if (windVertical)
				strCode.append("0000101111110100");
			else
				strCode.append("1000101101110100");
		} else {
			// 数据码 0
			if (getFuctionKey() == KeyFunction.air_time)
				strCode.append("00110011");
			else
				strCode.append("00000011");
			// 数据码 模式, 睡眠, 风速
			strCode.append(ModeValue.get(mode)).append(sleep ? sleepOn : sleepOff)
					.append(WindSpeedValue.get(windSpeed))
					// 数据码 开关
					.append(power ? powerOn : powerOff);
			// 数据码 时间或温度
			if (getFuctionKey() == KeyFunction.air_time)
				strCode.append(Timer.get(timerCount));
			else
				strCode.append(TemperatureValue.get(temperature, "0001")).append("1000");
			// The groups are read from the reversed string; the second reverse restores strCode so
			// the frame keeps its built order when the checksum is appended.
			strCode.reverse();
			final String str = strCode.toString();
			strCode.reverse();

			// 符号码
			int sum = 0;
			String group = "";
			// Each 8-character group of the reversed string is parsed as a binary byte and added
			// to sum.
			for (int i = 0; i < str.length() / 8; i++) {
				group = str.substring(i * 8, (i + 1) * 8);
				sum += Integer.parseInt(group, 2);
			}

			// Example: a sum of 300 gives 300 % 256 = 44, and 255 - 44 = 211.
			sum = 255 - sum % 256;
			// The binary digits of 211, 11010011, are reparsed as a decimal number so %08d can
			// left-pad them with zeros; the padded digits are then reversed to 11001011 to match
			// the frame's bit order.
			final int sumDigits = Integer.parseInt(Integer.toBinaryString(sum % 256));
			strCode.append(new StringBuilder(String.format("%08d", sumDigits)).reverse());
			System.out.println(strCode.toString());
		}

		return strCode.toString();
	}

}
