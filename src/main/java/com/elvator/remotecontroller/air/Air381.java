/*
 * Builds the status bit string for a protocol that sends a code for the pressed key alongside the
 * full state, with the timer fields first. getAirStatus fills the timer fields from timer and
 * timerCount, then the state flags, key code, wind, temperature and mode. It passes the result
 * through AirHelper.checksumOppo with true and returns it once, not doubled.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air381 extends AirCondition {
	private static final String Code = "{timeCount:5}{timer:3}  {light:1}00{strong:1}0000 {key:5}00{flash:1} {sleep:1}{power:1}{windh:2}{windv:1}{speed:2}0 {temp:4}0{mode:3} 10101011";
	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {{
		put(WindSpeed.auto, "00");
		put(WindSpeed.level1, "11");
		put(WindSpeed.level2, "01");
		put(WindSpeed.level3, "10");
	}};
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {{
		put(Mode.wet, "010");
		put(Mode.hot, "001");
		put(Mode.wind, "110");
		put(Mode.auto, "000");
		put(Mode.cold, "100");
	}};
	/**
	 * Key codes for the five-bit key field. The constructor also turns this key set into
	 * feature.functionKeys, so the list order follows HashMap iteration, not the order written
	 * here.
	 */
	private static final HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {{
		put(KeyFunction.power, "00000");
		put(KeyFunction.temp_up, "11000");
		put(KeyFunction.temp_down, "01000");
		put(KeyFunction.wind_vertical, "11100");
		put(KeyFunction.wind_horizontal, "00100");
		put(KeyFunction.wind_amount, "10100");
		put(KeyFunction.mode, "10000");
		put(KeyFunction.air_super, "01010");
		put(KeyFunction.air_sleep, "10010");
		put(KeyFunction.air_time, "01100");
		put(KeyFunction.air_light, "11010");
		put(KeyFunction.air_flash_air, "00001");
	}};

	public Air381() {
		version = 1;
		feature.head = assignArray(538, 652);
		feature.zero = assignArray(48, 50);
		feature.one = assignArray(48, 146);
		feature.tail = assignArray(48, 146);
		feature.onTimerStep = 60;
		feature.offTimerStep = 60;
		feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
	}

	/**
	 * The power key's code depends on the new power state: "00000" when on, "10000" when off. A
	 * key outside FunctionKeys yields null, and String.replace throws NullPointerException on a
	 * null replacement.
	 */
	private String getKey() {
		if (getFuctionKey() == KeyFunction.power) {
			return power ? "00000" : "10000";
		}
		return FunctionKeys.get(getFuctionKey());
	}

	/**
	 * Sends temperature minus 16 in four bits, e.g. 26 gives 10; no clamping happens here, so only
	 * 16 to 31 map into 0 to 15.
	 */
	private String getTemp() {
		return AirHelper.int2String(temperature - 16, 4, true);
	}

	private String getTimer() {
		return AirHelper.int2String(timerCount, 5, true);
	}

	@Override
	public String getAirStatus() {
		String code = new String(Code);
		// A none timer, or a count of zero or below, clears both timer fields; otherwise an on
		// timer sends "110" and an off timer sends "101".
		if (timer == AirTimer.none || timerCount <= 0) {
			code = code.replace("{timeCount:5}", "00000").replace("{timer:3}", "000");
		} else {
			code = code.replace("{timeCount:5}", getTimer())
					.replace("{timer:3}", timer == AirTimer.on ? "110" : "101");
		}
		// The light and windv bits are inverted: "0" marks light on and windVertical true.
		code = code.replace("{light:1}", light ? "0" : "1")
				.replace("{strong:1}", strong ? "1" : "0")
				.replace("{flash:1}", flash ? "1" : "0")
				.replace("{key:5}", getKey())
				.replace("{sleep:1}", sleep ? "1" : "0")
				.replace("{power:1}", power ? "1" : "0")
				.replace("{windh:2}", windHorizontal ? "10" : "01")
				.replace("{windv:1}", windVertical ? "0" : "1")
				.replace("{speed:2}", WindSpeedValue.get(windSpeed))
				.replace("{temp:4}", getTemp())
				.replace("{mode:3}", ModeValue.get(mode));
		code = AirHelper.checksumOppo(code.replaceAll(" ", ""), true);
		return code;
	}
}
