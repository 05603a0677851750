/*
 * Builds a 40-bit status frame for one air-conditioner model by filling a bit template. The
 * constructor sets the inherited feature object: pulse timings, supported keys, temperature floor
 * and timer limits. getAirStatus reads the inherited state (mode, power, temperature, wind speed,
 * sleep, timer) and the last function key, and the private helpers turn each of these into its bit
 * field. Spaces in the template only group the bits and are removed before returning.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

/**
 * 
 * @ClassName: Air452
 * 
 */
public class Air452 extends AirCondition {

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			put(WindSpeed.auto, "00");
			put(WindSpeed.level1, "11");
			put(WindSpeed.level2, "01");
			put(WindSpeed.level3, "10");
		}
	};

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			put(Mode.wet, "100");
			put(Mode.hot, "110");
			put(Mode.wind, "010");
			put(Mode.auto, "001");
			put(Mode.cold, "000");
		}
	};

	public Air452() {
		version = 1;
		feature.head = assignArray(796, 398);
		feature.zero = assignArray(56, 48);
		feature.one = assignArray(56, 148);
		feature.tail = assignArray(56, 148);
		feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount,
				KeyFunction.power, KeyFunction.mode, KeyFunction.wind_horizontal, KeyFunction.wind_vertical};
		feature.minTemperature = 16;
		feature.offTimerStep = 60;
		feature.onTimerStep = 60;
		feature.maxTimerCount = 12;

	}

	@Override
	public String getAirStatus() {
		// 模板中的占位符替换为对应的二进制位
		final String code = "{mode:3}{power:1}0000 {temp:4}1000 {speed:2}0{power:3}0{sleep:1} 0000{timer:4} 00110000";

		// Once the spaces are removed the string is five 8-bit groups, 40 characters; a mode or
		// speed missing from the maps has no bits to insert.
		return new String(code).replace("{mode:3}", ModeValue.get(mode)).replace("{power:1}", power ? "1" : "0")
				.replace("{temp:4}", getTemp()).replace("{speed:2}", WindSpeedValue.get(windSpeed))
				.replace("{sleep:1}", sleep ? "1" : "0").replace("{power:3}", getPower())
				.replace("{powerKey:1}", getFuctionKey() == KeyFunction.power ? "1" : "0").replace("{timer:4}", getTimer())
				.replaceAll(" ", ""); // 去掉空格
	}

	private String getPower() {
		// The power key sends 000 here, while the separate one-bit power field carries the on/off
		// state; a timer press with a count picks the off-timer or on-timer code.
		if (getFuctionKey() == KeyFunction.power)
			return "000";
		else if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return timer == AirTimer.off ? "110" : "101";
		}
		return "100";
	}

	private String getTemp() {
		// Example: 24 degrees passes 9 to int2String with width 4; the constructor's minimum of 16
		// passes 1.
		return AirHelper.int2String(temperature - 15, 4, true);
	}

	private String getTimer() {

		// A timer press with a nonzero count sends the count itself, and maxTimerCount 12 fits in
		// the 4 bits; otherwise sleep and the plain state get fixed codes.
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return "" + AirHelper.int2String(timerCount, 4, true);
		} else if (sleep) {
			return "0001";
		}
		return "1000";
	}

}
