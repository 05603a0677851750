/*
 * Builds a 12-byte state frame for a further model and appends an 8-bit additive checksum. Each
 * byte is assembled in order from the inherited state (vertical and horizontal swing, temperature,
 * timer, wind speed, sleep, mode, flash, power), followed by an 8-bit code for the last function
 * key. The frame is reversed while its bytes are summed and restored before the checksum is
 * appended. The constructor sets the pulse timings and exposes as buttons exactly the keys that
 * have a code.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air462 extends AirCondition {
	private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {
		{
			put(17, "10010");
			put(18, "01010");
			put(19, "11010");
			put(20, "00110");
			put(21, "10110");
			put(22, "01110");
			put(23, "11110");
			put(24, "00001");
			put(25, "10001");
			put(26, "01001");
			put(27, "11001");
			put(28, "00101");
			put(29, "10101");
			put(30, "01101");
		}
	};

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			put(WindSpeed.auto, "101");
			put(WindSpeed.level1, "110");
			put(WindSpeed.level2, "010");
			put(WindSpeed.level3, "100");
		}
	};

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			put(Mode.auto, "000");
			put(Mode.cold, "100");
			put(Mode.wet, "010");
			put(Mode.hot, "001");
			put(Mode.wind, "011");
		}
	};

	/**
	 * Counts 0 and 1 share the code 0000; these codes are sent only for a timer press, and any
	 * other key sends 0000.
	 */
	private static final SparseArray<String> Timer = new SparseArray<String>() {
		{
			put(0, "0000");
			put(1, "0000");
			put(2, "1000");
			put(3, "0100");
			put(4, "1100");
			put(5, "0010");
			put(6, "1010");
			put(7, "0110");
			put(8, "1110");
			put(9, "0001");
			put(10, "1001");
			put(11, "0101");
			put(12, "1101");
		}
	};

	/**
	 * Besides giving each key its code, this map decides which buttons exist, because the
	 * constructor copies its key set.
	 */
	private static final HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
		{
			put(KeyFunction.temp_up, "00000000");
			put(KeyFunction.temp_down, "10000000");
			put(KeyFunction.wind_vertical, "01000000");
			put(KeyFunction.wind_horizontal, "11000000");
			put(KeyFunction.wind_amount, "00100000");
			put(KeyFunction.mode, "01100000");
			put(KeyFunction.air_super, "00010000");
			put(KeyFunction.air_sleep, "11010000");
			put(KeyFunction.air_time, "10110000");
			put(KeyFunction.air_light, "10101000");
			put(KeyFunction.air_flash_air, "11001000");
			put(KeyFunction.power, "10100000");
		}
	};

	private static String powerOff = "000";
	private static String powerOn = "100";
	private static String sleepOff = "000";
	private static String sleepOn = "001";

	public Air462() {
		version = 1;
		this.feature.head = assignArray(792, 360);
		this.feature.zero = assignArray(60, 60);
		this.feature.one = assignArray(60, 166);
		this.feature.tail = assignArray(60, 166);
		// The array follows HashMap iteration order, which need not match the order of the put
		// calls.
		this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[] {});
	}

	@Override
	public String getAirStatus() {
		// Byte layout: header; vertical swing 3 + temperature 5; 5 zeros + horizontal swing 3;
		// reserved; timer 4 + 0 + speed 3; reserved; sleep 3 + 2 zeros + mode 3; two reserved
		// bytes; flash 5 + power 3; 5 zeros + horizontal swing 3; key code, 96 bits in all.
		// Temperatures outside 17 to 30 fall back to 01001, the code for 26, and the super key
		// forces the level3 speed code.
		final StringBuilder strCode = new StringBuilder();
		// 数据码 0
		strCode.append("11000011")
				// 数据码 垂直摆风, 温度
				.append(windVertical ? "000" : "111").append(TemperatureValue.get(temperature, "01001")).append("00000")
				// 数据码 水平摆风
				.append(windHorizontal ? "000" : "111").append("00000000")
				// 数据码 计时
				.append(getFuctionKey() == KeyFunction.air_time ? Timer.get(timerCount) : "0000").append("0")
				// 数据码 风速, 超强
				.append(getFuctionKey() == KeyFunction.air_super ? WindSpeedValue.get(WindSpeed.level3) : WindSpeedValue.get(windSpeed))
				.append("00000000")
				// 数据码 睡眠, 模式
				.append(sleep ? sleepOn : sleepOff).append("00").append(ModeValue.get(mode))
				.append("00000000")
				.append("00000000")
				// 数据码 闪光, 开关
				.append(isFlash() ? "00010" : "00000").append(power ? powerOn : powerOff)
				.append("00000")
				// 数据码 水平摆风
				.append(!windHorizontal ? "111" : "000")
				// 数据码 按键码
				.append(getFuctionKey() == KeyFunction.power ? (power ? "10100000" : "01100000") : FunctionKeys.get(getFuctionKey())).reverse();
		final String str = strCode.toString();
		strCode.reverse();

		// 符号码
		int sum = 0;
		String group = "";
		// 96 characters give 12 groups, so every bit of the frame is summed.
		for (int i = 0; i < str.length() / 8; i++) {
			group = str.substring(i * 8, (i + 1) * 8);
			sum += Integer.parseInt(group, 2);
		}
		// The sum is not subtracted from 255 here. Example: a sum of 300 gives 44, binary 101100,
		// padded to 00101100 and reversed to 00110100.
		final int sumDigits = Integer.parseInt(Integer.toBinaryString(sum % 256));
		strCode.append(new StringBuilder(String.format("%08d", sumDigits)).reverse());
		System.out.println(strCode.toString());

		return strCode.toString();
	}

}
