/*
 * Encodes the air-conditioner state as one template filled from inherited fields, with spaces
 * stripped and an eight-bit XOR checksum appended. Off and on timers have separate flag, hour and
 * minute slots, and only the slots for the current timer direction get nonzero values. The
 * constructor raises feature.minTemperature to 18, matching the temperature offset.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;
import java.util.List;

public class Air871 extends AirCondition {

	/**
	 * The comfort placeholder occurs twice and both copies get the same bit. The x character
	 * remains in the stripped string.
	 */
	private static final String Code = "11000001 01100000 {speed:3}{sleep:1}000{windv:1} {mode:3}0{temp:4} 00000000 0000{strong:4}"
			+ " x 0000000{comfort:1} 0000000{timeroff:1} {timeroffHour:4}00{wind:1}0 0{timeroffMint:4}00{timeron:1} "
			+ " {timeronHour:4}0000 0{timeronMint:4}00{comfort:1} 00000000";

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			put(WindSpeed.auto, "000");
			put(WindSpeed.level1, "110");
			put(WindSpeed.level2, "010");
			put(WindSpeed.level3, "100");
		}
	};

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			put(Mode.auto, "100");
			put(Mode.cold, "010");
			put(Mode.hot, "000");
			put(Mode.wind, "001");
			put(Mode.wet, "110");
		}
	};

	public Air871() {
		version = 1;

		feature.head = assignArray(808, 406);
		feature.zero = assignArray(48, 52);
		feature.one = assignArray(48, 156);
		feature.interrup = assignArray(48, 472);
		feature.tail = assignArray(48, 156);

		feature.functionKeys = new KeyFunction[] {
				KeyFunction.temp_up, KeyFunction.temp_down,
				KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical,
				KeyFunction.air_sleep, KeyFunction.air_time,
				KeyFunction.air_comfort };

		feature.minTemperature = 18;
	}

	// XOR of the 8-bit groups of the code, skipping the first two
	private String getCrc(String code) {
		List<String> segments = AirHelper.getIntegerStrings(code, false, 8);
		String crc = "00000000";
		for (int i = 2; i < segments.size(); i++) {
			crc = AirHelper.xor(crc, segments.get(i));
		}
		return crc;
	}

	/**
	 * The checks run in order: power key, sleep, strong, wind mode, then windSpeed, so the power
	 * key overrides every other setting.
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
		// With minTemperature 18, the lowest setting sends 0; for example, 25 sends 7.
		return AirHelper.int2String(temperature - 18, 4, true);
	}

	private String getTimerHour() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			// Hours are the count halved and rounded down. An odd count also sets the minute bits,
			// so timerCount 3 gives hour 1 and minute bits 1111.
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
				.replace("{speed:3}", getSpeed())
				.replace("{sleep:1}", sleep ? "1" : "0")
				.replace("{windv:1}", windVertical ? "1" : "0")
				.replace("{mode:3}", ModeValue.get(mode))
				.replace("{temp:4}", getTemp())
				.replace("{strong:4}", strong ? "1001" : "0000")
				.replaceAll("\\{comfort:1\\}", comfort ? "1" : "0")
				.replace("{timeroff:1}", timer == AirTimer.off ? "1" : "0")
				.replace("{timeroffHour:4}",
						timer == AirTimer.off ? getTimerHour() : "0000")
				.replace("{timeroffMint:4}",
						timer == AirTimer.off ? getTimerMint() : "0000")
				.replace("{wind:1}",
						getFuctionKey() == KeyFunction.wind_vertical ? "1" : "0")
				.replace("{timeron:1}", timer == AirTimer.on ? "1" : "0")
				.replace("{timeronHour:4}",
						timer == AirTimer.on ? getTimerHour() : "0000")
				.replace("{timeronMint:4}",
						timer == AirTimer.on ? getTimerMint() : "0000");
		CodePrefix = CodePrefix.replaceAll(" ", "");
		// The checksum is computed over the stripped string and appended after it.
		return new StringBuilder(CodePrefix).append(getCrc(CodePrefix))
				.toString();

	}

}
