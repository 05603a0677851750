/*
 * Builds a 12-byte frame for a model with comfort and strong-wind options, followed by an 8-bit
 * sum checksum. Fields come from the inherited state and the last function key. Timer hour and
 * minute codes are sent only for a timer press, comfort sets bits in two bytes, and the power
 * key's code depends on the new power state. The string is reversed while its bytes are summed and
 * reversed back before the checksum is appended. The constructor sets the pulse timings and
 * exposes the keys of FunctionKeys as buttons.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air463 extends AirCondition {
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
	 * Counts pair up: 1 and 2 share a code, as do 3 and 4, and so on up to 11 and 12, while 0
	 * sends 0000.
	 */
	private static final SparseArray<String> TimerHour = new SparseArray<String>() {
		{
			put(0, "0000");
			put(1, "0000");
			put(2, "0000");
			put(3, "1000");
			put(4, "1000");
			put(5, "0100");
			put(6, "0100");
			put(7, "1100");
			put(8, "1100");
			put(9, "0010");
			put(10, "0010");
			put(11, "1010");
			put(12, "1010");
		}
	};

	/**
	 * Odd nonzero counts get 011110 and even nonzero counts get 110111, so together with TimerHour
	 * each count from 1 to 12 yields a distinct hour and minute pair.
	 */
	private static final SparseArray<String> TimerMinut = new SparseArray<String>() {
		{
			put(0, "000000");
			put(1, "011110");
			put(2, "110111");
			put(3, "011110");
			put(4, "110111");
			put(5, "011110");
			put(6, "110111");
			put(7, "011110");
			put(8, "110111");
			put(9, "011110");
			put(10, "110111");
			put(11, "011110");
			put(12, "110111");
		}
	};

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
			put(KeyFunction.air_comfort, "01111000");
			put(KeyFunction.power, "10100000");
		}
	};

	private static String powerOff = "000";
	private static String powerOn = "100";
	private static String sleepOff = "000";
	private static String sleepOn = "001";

	public Air463() {
		version = 1;
		this.feature.head = assignArray(792, 360);
		this.feature.zero = assignArray(60, 60);
		this.feature.one = assignArray(60, 166);
		this.feature.tail = assignArray(60, 166);
		// The array follows HashMap iteration order, not the order of the put calls.
		this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[] {});
	}

	@Override
	public String getAirStatus() {
		// Byte layout: header; vertical swing 3 + temperature 5; two reserved bytes; hour 4 + 0 +
		// speed 3; minute 6 + strong 1 + 0; sleep 3 + comfort 1 + 0 + mode 3; comfort byte;
		// reserved; 5 zeros + power 3; reserved; key code, 96 bits in all. Temperatures outside 17
		// to 30 fall back to 01001, the code for 26.
		final StringBuilder strCode = new StringBuilder();
		// 数据码 0
		strCode.append("11000011")
				// 数据码 垂直摆风, 温度
				.append(windVertical ? "000" : "111").append(TemperatureValue.get(temperature, "01001"))
				// 数据码 保留
				.append("00000000").append("00000000")
				// 数据码 计时(小时)
				.append(getFuctionKey() == KeyFunction.air_time ? TimerHour.get(timerCount) : "0000").append("0")
				// 数据码 风速, 计时(分钟)
				.append(WindSpeedValue.get(windSpeed)).append(getFuctionKey() == KeyFunction.air_time ? TimerMinut.get(timerCount) : "000000")
				// 数据码 强力风
				.append(isStrong() ? "1" : "0").append("0")
				// 数据码 睡眠, 舒适
				.append(sleep ? sleepOn : sleepOff).append(comfort ? "1" : "0").append("0")
				// 数据码 模式
				.append(ModeValue.get(mode))
				// 数据码 舒适
				.append(comfort ? "11111010" : "00000000")
				.append("00000000")
				// 数据码 开关
				.append("00000").append(power ? powerOn : powerOff)
				// 数据码
				.append("00000000")
				// 按键码
				.append(getFuctionKey() == KeyFunction.power ? (power ? "10100000" : "01100000") : FunctionKeys.get(getFuctionKey())).reverse();
		final String str = strCode.toString();
		strCode.reverse();

		// 符号码
		int sum = 0;
		String group = "";
		// The 96-character reversed string gives 12 groups, each parsed as a binary byte and added
		// without any complement.
		for (int i = 0; i < str.length() / 8; i++) {
			group = str.substring(i * 8, (i + 1) * 8);
			sum += Integer.parseInt(group, 2);
		}
		// Example: a sum of 260 gives 4, binary 100, padded to 00000100 and reversed to 00100000
		// before it is appended.
		final int sumDigits = Integer.parseInt(Integer.toBinaryString(sum % 256));
		strCode.append(new StringBuilder(String.format("%08d", sumDigits)).reverse());
		System.out.println(strCode.toString());

		return strCode.toString();
	}

}
