/*
 * Builds one bit string from a single template filled with the current state, removes spaces and
 * appends a four-bit XOR checksum of the result. The helpers give priority to the key from
 * getFuctionKey, so the same state encodes differently when power or air_time is pressed.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;
import java.util.List;

public class Air851 extends AirCondition {

	/**
	 * The fixed leading bytes are part of this template, so the checksum covers them too.
	 */
	private static final String Code = "01010101 01011010 11110011 00001000 {temp:4}0000 1000{power:2}0{timer:1}"
			+ " {mode:3}0{speed:3}0 {timerHour:4}00{timerFlag:2} "
			+ " {windvKey:3}10000 00000001 0{timerMint:4}000 00001111 1000";

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {{
		put(WindSpeed.auto, "010");
		put(WindSpeed.level1, "110");
		put(WindSpeed.level2, "101");
		put(WindSpeed.level3, "111");
	}};
	
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {{
		put(Mode.wet, "110");
		put(Mode.hot, "100");
		put(Mode.wind, "001");
		put(Mode.auto, "000");
		put(Mode.cold, "010");
	}};

	public Air851() {
		version = 1;

		feature.head = assignArray(342, 160);
		feature.zero = assignArray(44, 40);
		feature.one = assignArray(44, 120);
		feature.tail = assignArray(44, 120);

		feature.functionKeys = new KeyFunction[] {
				KeyFunction.temp_up, KeyFunction.temp_down,
				KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical,
				KeyFunction.air_time, };
	}

	// XOR of all 4-bit groups of the code
	private String getCrc(String code) {
		List<String> segments = AirHelper.getIntegerStrings(code, false, 4);
		// Starting from 0000 leaves the result equal to the XOR of the groups alone.
		String crc = "0000";
		for (int i = 0; i < segments.size(); i++) {
			crc = AirHelper.xor(crc, segments.get(i));
		}
		return crc;
	}

	/**
	 * The power key sends 10 when on and 01 when off, the timer key with a positive count sends
	 * 00, and any other key sends 11.
	 */
	private String getPower() {
		if (getFuctionKey() == KeyFunction.power) {
			return power ? "10" : "01";
		} else if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return "00";
		}
		return "11";
	}

	/**
	 * The checks run in order: power key, sleep, strong, wind mode, then windSpeed. So sleep wins
	 * over strong, and both override the chosen speed.
	 */
	private String getSpeed() {
		if (getFuctionKey() == KeyFunction.power) {
			return "111";
		} else if (sleep) {
			return "110";
		} else if (strong) {
			return "100";
		} else if (mode == Mode.wind) {
			return "110";
		}
		return WindSpeedValue.get(windSpeed);
	}

	private String getTemp() {
		// Temperature is an offset from 17 in four bits; for example, 26 becomes 9.
		return AirHelper.int2String(temperature - 17, 4, true);
	}

	private String getTimerFlag() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return timer == AirTimer.off ? "01" : "11";
		}
		return "00";
	}

	private String getTimerHour() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			// Hours are half the count, rounded down. An odd count also fills the minute bits, so
			// timerCount 5 sends hour 2 with minute bits 1111.
			return "" + AirHelper.int2String(timerCount / 2, 4, true);
		} else {
			return "0000";
		}
	}

	private String getTimerMint() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0
				&& timerCount % 2 == 1) {
			return "1111";
		} else {
			return "0000";
		}
	}

	@Override
	public String getAirStatus() {
		String CodePrefix = new String(Code)
				.replace("{temp:4}", getTemp())
				.replace("{speed:3}", getSpeed())
				.replace("{power:2}", getPower())
				.replace("{windvKey:3}", windVertical ? "111" : "000")
				.replace("{timer:1}", timerCount > 0 ? "1" : "0")
				.replace("{mode:3}", ModeValue.get(mode))
				.replace("{timerFlag:2}", getTimerFlag())
				.replace("{timerHour:4}", getTimerHour())
				.replace("{timerMint:4}", getTimerMint());

		CodePrefix = CodePrefix.replaceAll(" ", "");
		return new StringBuilder(CodePrefix).append(getCrc(CodePrefix))
				.toString();
	}

}
