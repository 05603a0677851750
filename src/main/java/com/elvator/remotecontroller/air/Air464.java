/*
 * Fills a bit template with one model's state and appends a checksum computed by AirHelper. The
 * placeholders hold the vertical swing, temperature, timer hour and minute, wind speed, strong
 * wind, sleep, mode, power and key code. The private helpers derive the temperature, timer and
 * power fields from the inherited state and the last function key. After every space, including
 * the double one, is removed, the template is 96 characters, twelve 8-bit groups.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air464 extends AirCondition {
	/**
	 * Each placeholder's digit count is the number of bits put in its place; the spaces only
	 * separate bytes.
	 */
	private static final String Code = "11000011 {windv:3}{temp:5} 00000111 00000000  {timerHour:4}0{speed:3} 0{timerMint:4}0{strong:1}0 00{sleep:1}00{mode:3} 00000000 00000000 00000{power:3} 00000000 {key:8}";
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
			put(Mode.wet, "010");
			put(Mode.hot, "001");
			put(Mode.wind, "011");
			put(Mode.auto, "000");
			put(Mode.cold, "100");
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
			put(KeyFunction.power, "10100000");
		}
	};

	public Air464() {
		version = 1;
		this.feature.head = assignArray(792, 404);
		this.feature.zero = assignArray(48, 52);
		this.feature.one = assignArray(48, 158);
		this.feature.tail = assignArray(48, 166);
		this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[] {});
	}

	@Override
	public String getAirStatus() {
		// 数据码 垂直摆风, 温度
		final String str = new String(Code).replace("{temp:5}", getTemp()).replace("{windv:3}", windVertical ? "000" : "111")
				// 数据码 计时
				.replace("{timerHour:4}", getTimerHour()).replace("{timerMint:4}", getTimerMint())
				// 数据码 风速
				.replace("{speed:3}", WindSpeedValue.get(windSpeed))
				// 数据码 强力风
				.replace("{strong:1}", strong ? "1" : "0")
				// 数据码 睡眠
				.replace("{sleep:1}", !sleep ? "0" : "1")
				// 数据码 模式
				.replace("{mode:3}", ModeValue.get(mode))
				// 数据码 开关
				.replace("{power:3}", getPower())
				// 数据码 按键码
				.replace("{key:8}", FunctionKeys.get(getFuctionKey())).replaceAll(" ", "");// 去掉空格
		// 符号码
		return str + AirHelper.checkReverseSumReverse(str, 0, 0);
	}

	/**
	 * The power key sends the new on/off state; a timer press with a count picks the off-timer or
	 * on-timer code; every other key sends 100 whatever the power state.
	 */
	private String getPower() {
		if (getFuctionKey() == KeyFunction.power)
			return power ? "100" : "000";
		else if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return timer == AirTimer.off ? "110" : "001";
		}
		return "100";
	}

	private String getTemp() {
		// Example: 24 degrees passes 16 to int2String with width 5.
		return AirHelper.int2String(temperature - 8, 5, true);
	}

	private String getTimerHour() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			// Example: for a timer press with count 5 the hour field gets int2String(2, 4, true),
			// and getTimerMint returns 1111 because 5 is odd; count 4 gives the same hour with
			// 0000.
			return "" + AirHelper.int2String(timerCount / 2, 4, true);
		}
		return "0000";
	}

	private String getTimerMint() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0 && timerCount % 2 == 1) {
			return "1111";
		}
		return "0000";
	}

}
