/*
 * Builds the air-conditioner bit string from one of two templates. The timer template is used only
 * while the current key is air_time, and the normal one is used otherwise. Placeholders are filled
 * from the inherited state and spaces are removed, with no checksum added.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air832 extends AirCondition {

	/**
	 * Each field is written twice in a row and the group repeats, and the x and y characters stay
	 * in the stripped result.
	 */
	private static final String CodeNormal = "{temp:4}{speed:4} {temp:4}{speed:4} {mode:4}0000 {mode:4}0000 x "
			+ "{temp:4}{speed:4} {temp:4}{speed:4} {mode:4}0000 {mode:4}0000 y"
			+ " 00100000 00100000 01101100 01101100 x " + " 00100000 00100000 01101100 01101100 x   ";

	private static final String CodeTimer = "{timeroff:4}{timeron:4} {timeroff:4}{timeron:4} 00001000 00001000 x "
			+ "{timeroff:4}{timeron:4} {timeroff:4}{timeron:4} 00001000 00001000 x "
			+ "{timeroff:4}{timeron:4} {timeroff:4}{timeron:4} 00001000 00001000";

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			put(WindSpeed.auto, "1111");
			put(WindSpeed.level1, "0100");
			put(WindSpeed.level2, "0010");
			put(WindSpeed.level3, "0110");
		}
	};

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			put(Mode.wet, "1101");
			put(Mode.hot, "0011");
			put(Mode.wind, "0001");
			put(Mode.auto, "0111");
			put(Mode.cold, "0101");

		}
	};

	public Air832() {
		version = 1;

		feature.head = assignArray(310, 304);
		feature.zero = assignArray(78, 78);
		feature.one = assignArray(78, 232);
		feature.interrup = assignArray(310, 304);
		feature.section = assignArray(310, 304, 78, 1230, 310, 304);
		feature.tail = assignArray(310, 304);

		feature.maxTimerCount = 16;

		feature.functionKeys = new KeyFunction[] {
				KeyFunction.temp_up, KeyFunction.temp_down,
				KeyFunction.wind_amount, KeyFunction.power,
				KeyFunction.mode, KeyFunction.wind_horizontal,
				KeyFunction.wind_vertical, KeyFunction.air_time };

	}

	/**
	 * Pressing power replaces both mode and temperature with fixed patterns instead of the current
	 * settings.
	 */
	private String getModeValue() {
		if (getFuctionKey() == KeyFunction.power) {
			return "0110";
		}
		return ModeValue.get(mode);
	}

	private String getTemp() {
		if (getFuctionKey() == KeyFunction.power) {
			return "1000";
		}
		// Temperature is sent as an offset from 15 in four bits; for example, 25 becomes 10.
		return AirHelper.int2String(temperature - 15, 4, true);
	}

	private String getTimer() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			// The count runs down from 16: timerCount 4 sends 12, and a count of 16, the
			// configured maxTimerCount, sends 0.
			return "" + AirHelper.int2String(16 - timerCount, 4, true);
		} else {
			return "00000000";
		}
	}

	@Override
	public String getAirStatus() {
		KeyFunction fk = getFuctionKey();

		if (fk != KeyFunction.air_time) {
			String code = new String(CodeNormal).replace("{temp:4}", getTemp())
					.replace("{speed:4}", WindSpeedValue.get(windSpeed))
					.replace("{mode:4}", getModeValue());

			return code.replaceAll(" ", "");
		} else {
			String timerCode = new String(CodeTimer)
					.replace("{timeroff:4}",
							timer == AirTimer.off ? getTimer() : "")
					.replace("{timeron:4}",
							timer == AirTimer.on ? getTimer() : "");
			return timerCode.replaceAll(" ", "");
		}
	}

}
