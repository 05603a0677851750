/*
 * Builds the status bit string for one air-conditioner protocol from the state fields inherited
 * from AirCondition. getAirStatus fills the Code template's placeholders from the lookup tables
 * and the private helpers, strips the grouping spaces, passes the result through
 * AirHelper.checksumOppo and returns two copies joined by "y". The helpers branch on
 * getFuctionKey, so the output depends on the key just pressed as well as on the current state. A
 * power-key press while power is false skips the template and sends a fixed code.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air343 extends AirCondition {
	/**
	 * Spaces only group bits for reading and are removed before the checksum; each {name:n}
	 * placeholder is replaced by an n-character bit string.
	 */
	private static final String Code = "1011{extraKey:4}  {speed:3}1{power:3}1 {temp:4}{mode:2}{extraKey:2}";

	/**
	 * Holds only 17 to 30; getAirStatus falls back to "1101", the same code as 26, for any other
	 * temperature.
	 */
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
		// wind and wet share a mode code, and getSpeed tells them apart by forcing "000" for wet.
		put(Mode.wet, "01");
	}};

	public Air343() {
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
				KeyFunction.air_aid_hot,
				KeyFunction.air_light,
				KeyFunction.air_wet,
		};
	}

	private String getExtra() {
		if (getExtraKey()) {
			return "1001";
		}
		return "0010";
	}

	/**
	 * Fills the last two bits from the toggled state of the pressed key, e.g. air_wet gives "10"
	 * when wet is true and "01" when false; keys outside getExtraKey give "11".
	 */
	private String getExtra2() {
		switch (getFuctionKey()) {
			case air_aid_hot:
				return hot ? "10" : "11";
			case air_light:
				return "10";
			case air_wet:
				return wet ? "10" : "01";
			case wind_vertical:
				return windVertical ? "11" : "10";
			default:
				return "11";
		}
	}

	/**
	 * These four keys switch getExtra to "1001", getPower to "010" and getSpeed to "111".
	 */
	private boolean getExtraKey() {
		return getFuctionKey() == KeyFunction.wind_vertical
				|| getFuctionKey() == KeyFunction.air_light
				|| getFuctionKey() == KeyFunction.air_aid_hot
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

	@Override
	public String getAirStatus() {
		String code;
		// Checked before the template, so switching off sends the fixed code as is, without
		// checksumOppo.
		if (getFuctionKey() == KeyFunction.power && !power) {
			code = "10110010 01001101 01111011 10000100 11100000 00011111";
			code = code.replaceAll(" ", "");
		} else {
			code = new String(Code).replace("{extraKey:4}", getExtra()).replace("{speed:3}", getSpeed())
					.replace("{power:3}", getPower())
					.replace("{temp:4}", TemperatureValue.get(temperature, "1101"))
					.replace("{mode:2}", ModeValue.get(mode))
					.replace("{extraKey:2}", getExtra2());
			code = AirHelper.checksumOppo(code.replaceAll(" ", ""), false);
		}
		return code + "y" + code;
	}
}
