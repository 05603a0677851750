/*
 * Builds the status bit string for a simpler variant of the Air343 protocol that offers six keys
 * and no extra-function fields. getAirStatus fills the Code template, strips the spaces, passes it
 * through AirHelper.checksumOppo and returns two copies joined by "y". A power-key press while
 * power is false instead sends a fixed code unchanged. Its feature arrays hold different values
 * from Air343's, and getPower ignores which key was pressed.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air345 extends AirCondition {
	/**
	 * The last two bits are fixed at "00" where Air343 places its extra-key bits.
	 */
	private static final String Code = "10110010  {speed:3}{windvKey:1}{power:3}1 {temp:4}{mode:2}00 ";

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

	public Air345() {
		version = 1;
		feature.head = assignArray(396, 380);
		feature.zero = assignArray(62, 40);
		feature.one = assignArray(62, 132);
		feature.section = assignArray(62, 406, 392, 382);
		feature.tail = assignArray(62, 144);
		feature.maxTimerCount = 12;
		feature.functionKeys = new KeyFunction[]{
				KeyFunction.temp_up,
				KeyFunction.temp_down,
				KeyFunction.wind_amount,
				KeyFunction.power,
				KeyFunction.mode,
				KeyFunction.wind_vertical
		};
	}

	private String getPower() {
		if (!power) {
			return "101";
		}
		return "111";
	}

	private String getSpeed() {
		// Forcing "000" for wet also separates wet from wind, since both share mode code "01".
		if (mode == Mode.auto || mode == Mode.wet) {
			return "000";
		}
		return WindSpeedValue.get(windSpeed);
	}

	/**
	 * Wind mode sends "1110", a code absent from TemperatureValue, whatever the temperature; other
	 * modes fall back to "1101" outside 17 to 30.
	 */
	private String getTemp() {
		if (mode == Mode.wind) {
			return "1110";
		}
		return TemperatureValue.get(temperature, "1101");
	}

	@Override
	public String getAirStatus() {
		String code;
		if (getFuctionKey() == KeyFunction.power && !power) {
			// The trailing space is removed by replaceAll along with the others.
			code = "10110010 01001101 01111011 10000100 11100000 00011111 ";
			code = code.replaceAll(" ", "");
		} else {
			code = new String(Code).replace("{speed:3}", getSpeed())
					.replace("{power:3}", getPower())
					.replace("{windvKey:1}", getFuctionKey() == KeyFunction.wind_vertical ? "0" : "1")
					.replace("{temp:4}", getTemp())
					.replace("{mode:2}", ModeValue.get(mode));
			code = AirHelper.checksumOppo(code.replaceAll(" ", ""), false);
		}
		return code + "y" + code;
	}
}
