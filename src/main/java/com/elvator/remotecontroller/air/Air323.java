/*
 * Fills a shorter template from the inherited state and returns it with spaces removed.
 * getAirStatus fills each {name} slot using the mode and speed tables and the three getters. No
 * check value or second frame is added, so the result ends with the fixed 010 bits.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air323 extends AirCondition {
	/**
	 * The bit after {speed:2} carries vertical swing here. The byte after the hour field holds the
	 * wet, light, anion and saving flags.
	 */
	private static final String Code = "{mode:3}{power:1}{speed:2}{windv:1}{sleep:1}" +
			" {temp:4}{timerMint:4}" +
			" {timerHour:4}{wet:1}{light:1}{anion:1}{saving:1}" +
			" 0{flash:1}001010" +
			" 010 ";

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
			put(Mode.hot, "001");
			put(Mode.wind, "110");
			put(Mode.wet, "010");
		}
	};

	public Air323() {
		version = 1;
		feature.head = assignArray(782, 398);
		feature.zero = assignArray(58, 50);
		feature.one = assignArray(56, 148);

		feature.tail = assignArray(56, 148);
		feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_sleep, KeyFunction.air_time, KeyFunction.air_light,
				KeyFunction.air_wet, KeyFunction.air_anion, KeyFunction.air_flash_air,  KeyFunction.air_power_saving };
	}

	private String getTemp() {
		// Temperature is sent as an offset from 16: 22 degrees gives 6.
		return AirHelper.int2String(temperature - 16, 4, true);
	}

	private String getTimerHour() {
		// Whole hours are timerCount / 2, so 7 gives 3. Odd counts also set minute pattern 1001,
		// and even positive counts set 0001.
		if (timerCount > 0) {
			return AirHelper.int2String(timerCount / 2, 4, true);
		}
		return "0000";
	}

	private String getTimerMint() {
		if (timerCount > 0) {
			return timerCount % 2 == 1 ? "1001" : "0001";
		}
		return "0000";
	}

	@Override
	public String getAirStatus() {
		// Light is sent only while power is on. Every other flag maps true to 1.
		String data = new String(Code).replace("{mode:3}", ModeValue.get(mode))
				.replace("{power:1}", power ? "1" : "0").replace("{speed:2}", WindSpeedValue.get(windSpeed))
				.replace("{windv:1}",  windVertical ? "1" : "0").replace("{sleep:1}", sleep ? "1" : "0")
				.replace("{temp:4}", getTemp()).replace("{timerMint:4}", getTimerMint()).replace("{timerHour:4}", getTimerHour())
				.replace("{wet:1}", wet ? "1" : "0").replace("{light:1}", (light && power) ? "1" : "0").replace("{anion:1}", anion ? "1" : "0").replace("{saving:1}", saving ? "1" : "0")
				.replace("{flash:1}", flash ? "1" : "0");

		// 去掉空格
		data = data.replaceAll(" ", "");

		return data.toString();
	}
}
