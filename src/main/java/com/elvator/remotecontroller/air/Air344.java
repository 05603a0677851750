/*
 * Builds the status bit string for an air-conditioner protocol close to Air343's, with a separate
 * layout for timer presses. getAirStatus picks one of three paths. An air_time press with
 * timerCount above zero fills TimerCode. A power-key press while power is false uses a fixed code.
 * Any other state fills Code from the lookup tables and passes it through AirHelper.checksumOppo.
 * The timer and power-off paths skip checksumOppo, and each path returns its code twice joined by
 * "y".
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air344 extends AirCondition {
	private static final String Code = "10110{extraKey:3}  {speed:3}{windvKey:1}{power:3}1 {temp:4}{mode:2}{strongKey:1}{windhKey:1}";
	/**
	 * The third and fourth bytes pair each value with its AirHelper.oppo form; the "{speed:3}"
	 * search does not match "{ospeed:3}" because of the preceding "o".
	 */
	private static final String TimerCode = "10110010 01001101 {speed:3}{timeroff:5} {ospeed:3}{otimeroff:5} {temp:4}00{timer:2} {timer:3}{timeron:5}";

	private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {{
		put(17, "0000");
		put(18, "0001");
		put(19, "0011");
		put(20, "0010");
		put(21, "0110");
		put(22, "0111");
		put(23, "0101");
		put(24, "0100");
		put(25, "1100");
		put(26, "1101");
		put(27, "1001");
		put(28, "1000");
		put(29, "1010");
		put(30, "1011");
	}};
	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {{
		put(WindSpeed.auto, "101");
		put(WindSpeed.level1, "100");
		put(WindSpeed.level2, "010");
		put(WindSpeed.level3, "001");
	}};
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {{
		put(Mode.auto, "10");
		put(Mode.cold, "00");
		put(Mode.hot, "11");
		put(Mode.wind, "01");
		put(Mode.wet, "01");
	}};

	public Air344() {
		version = 1;
		feature.head = assignArray(390, 390);
		feature.zero = assignArray(52, 46);
		feature.one = assignArray(52, 144);
		feature.section = assignArray(50, 466, 390, 390);
		feature.tail = assignArray(48, 144);
		feature.maxTimerCount = 12;
		feature.functionKeys = new KeyFunction[]{
				KeyFunction.temp_up,
				KeyFunction.temp_down,
				KeyFunction.wind_amount,
				KeyFunction.power,
				KeyFunction.mode,
				KeyFunction.wind_horizontal,
				KeyFunction.wind_vertical,
				KeyFunction.air_wet,
				KeyFunction.air_light,
				KeyFunction.air_super,
				KeyFunction.air_time,
		};
	}

	private String getExtra() {
		if (getExtraKey()) {
			return "101";
		}
		return "010";
	}

	/**
	 * These keys set the three-bit extra field to "101", getPower to "010" and getSpeed to "111";
	 * wind_vertical is not among them here and instead clears the {windvKey:1} bit.
	 */
	private boolean getExtraKey() {
		return getFuctionKey() == KeyFunction.wind_horizontal
				|| getFuctionKey() == KeyFunction.air_super
				|| getFuctionKey() == KeyFunction.air_light
				|| getFuctionKey() == KeyFunction.air_wet;
	}

	private String getPower() {
		if (!power) {
			return "101";
		}
		if (getExtraKey()) {
			return "010";
		}
		return "111";
	}

	private String getSpeed() {
		if (mode == Mode.wet || mode == Mode.auto) {
			return "000";
		}
		if (getExtraKey()) {
			return "111";
		}
		return WindSpeedValue.get(windSpeed);
	}

	/**
	 * Encodes timerCount * 2 - 1 in five bits, e.g. 3 gives 5; with maxTimerCount 12 the largest
	 * value, 23, still fits below 32. It is called only when timerCount is above zero, so the
	 * value is never negative.
	 */
	private String getTimer() {
		return AirHelper.int2String(timerCount * 2 - 1, 5, false);
	}

	@Override
	public String getAirStatus() {
		String code;
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			code = TimerCode;
			// Reads the raw wind speed table, so unlike getSpeed the timer code ignores the mode
			// and the pressed key.
			String speed = WindSpeedValue.get(windSpeed);
			code = code.replace("{speed:3}", speed).replace("{ospeed:3}", AirHelper.oppo(speed))
					.replace("{temp:4}", TemperatureValue.get(temperature, "1101"));
			// An off timer fills the off-time fields and sets the on-time fields to all ones; any
			// other timer value, on or none, does the reverse.
			if (timer == AirTimer.off) {
				String timeroff = getTimer();
				code = code.replace("{timeroff:5}", timeroff).replace("{otimeroff:5}", AirHelper.oppo(timeroff))
						.replace("{timer:2}", "00").replace("{timer:3}", "111").replace("{timeron:5}", "11111");
			} else {
				code = code.replace("{timeroff:5}", "11111").replace("{otimeroff:5}", AirHelper.oppo("11111"))
						.replace("{timer:2}", "11").replace("{timer:3}", "100").replace("{timeron:5}", getTimer());
			}
			code = code.replaceAll(" ", "");
		} else if (getFuctionKey() == KeyFunction.power && !power) {
			code = "10110010 01001101 01111011 10000100 11100000 00011111";
			code = code.replaceAll(" ", "");
		} else {
			// wind_vertical clears its bit and wind_horizontal sets its bit; only air_super sets
			// the strong bit.
			code = new String(Code).replace("{extraKey:3}", getExtra()).replace("{speed:3}", getSpeed())
					.replace("{power:3}", getPower())
					.replace("{windvKey:1}", getFuctionKey() == KeyFunction.wind_vertical ? "0" : "1")
					.replace("{windhKey:1}", getFuctionKey() == KeyFunction.wind_horizontal ? "1" : "0")
					.replace("{temp:4}", TemperatureValue.get(temperature, "1101"))
					.replace("{mode:2}", ModeValue.get(mode))
					.replace("{strongKey:1}", getFuctionKey() == KeyFunction.air_super ? "1" : "0");
			code = AirHelper.checksumOppo(code.replaceAll(" ", ""), false);
		}
		return code + "y" + code;
	}
}
