/*
 * Encodes the air state using the same field layout and tables, plus a power-key bit, and has no
 * constant off frame. getAirStatus fills the {name} slots and sets {digital:2} and {powerkey:1}
 * from the pressed key. It then removes spaces, appends getCrc and repeats the whole frame after a
 * "y". getCrc reads mode, temperature, timerCount and the pressed key, so the check value follows
 * all of them.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air322 extends AirCondition {
	/**
	 * {powerkey:1} sits in the byte after {digital:2}. The space-separated groups are only for
	 * reading and are stripped before return.
	 */
	private static final String Code = "{mode:3}{power:1}{speed:2}{wind:1}{sleep:1}" +
			" {temp:4}{timerMint:4}" +
			" {timerHour:4}{strong:1}{light:1}{saving:1}{hot:1}" +
			" {flash:1}0001010" +
			" 010x" +
			" {windv:1}000{windh:1}000" +
			" {digital:2}" + "000{powerkey:1}00" +
			" 00000000 0000";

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

	public Air322() {
		version = 1;
		feature.head = assignArray(792, 398);
		feature.zero = assignArray(56, 50);
		feature.one = assignArray(56, 148);

		feature.interrup = assignArray(58, 1765);
		feature.section = assignArray(56, 3546, 792, 398);
		feature.tail = assignArray(56, 148);
		feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.wind_horizontal, KeyFunction.wind_vertical,
				KeyFunction.power, KeyFunction.mode, KeyFunction.air_sleep, KeyFunction.air_time, KeyFunction.air_super, KeyFunction.air_flash_air, KeyFunction.air_digital,
				KeyFunction.air_power_saving, KeyFunction.air_aid_hot };
	}

	private String getCrc() {

		String crc = "";
		int tempcColdOrHot = 0;
		switch (mode) {
		case hot:
			tempcColdOrHot = 4;
			break;
		case auto:
			tempcColdOrHot = 0;
			break;
		case wet:
			tempcColdOrHot = 2;
			break;
		case wind:
			tempcColdOrHot = 3;
			break;
		case cold:
			tempcColdOrHot = 1;
			break;
		}

		// The sum uses 2 in place of 4, plus 2 more on a power key press. For example, 24 degrees
		// in cold mode with timerCount 4 and the power key pressed gives 8 + 1 + 2 + 2 + 2 = 15.
		crc = AirHelper.int2String(	temperature - 16 + tempcColdOrHot + 2 + timerCount / 2 + (getFuctionKey() == KeyFunction.power ? 2 : 0), 4, true);

		return crc;
	}

	private String getTemp() {
		// Temperature is sent as an offset from 16: 20 degrees gives 4.
		return AirHelper.int2String(temperature - 16, 4, true);
	}

	private String getTimerHour() {
		// timerCount 5 splits into hour 2 and the odd-count minute pattern 1001.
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
		// The {wind:1} bit needs both swing directions on. Light is sent only while power is on.
		String data = new String(Code).replace("{mode:3}", ModeValue.get(mode))
				.replace("{power:1}", power ? "1" : "0").replace("{speed:2}", WindSpeedValue.get(windSpeed))
				.replace("{wind:1}",  (windHorizontal && windVertical)? "1" : "0")
				.replace("{sleep:1}", sleep ? "1" : "0")
				.replace("{temp:4}", getTemp()).replace("{timerMint:4}", getTimerMint()).replace("{timerHour:4}", getTimerHour())
				.replace("{strong:1}", strong ? "1" : "0")
				.replace("{light:1}", (light && power) ? "1" : "0")
				.replace("{saving:1}", saving ? "1" : "0")
				.replace("{hot:1}", getHot())
				.replace("{flash:1}", flash ? "1" : "0")
				.replace("{windv:1}", windVertical ? "1" : "0")
				.replace("{windh:1}", windHorizontal ? "1" : "0");
		
		if (getFuctionKey() == KeyFunction.air_time) {
			data = data.replace("{digital:2}", "10");
		} else {
			data = data.replace("{digital:2}", digital ? "11" : "01");
		}
		
		// A power key press writes 1 here and also adds 2 in getCrc, so these two must change
		// together.
		if(getFuctionKey() == KeyFunction.power)
		{
			data = data.replace("{powerkey:1}", "1");
		}
		else
		{
			data = data.replace("{powerkey:1}", "0");
		}
		
		data = data.replaceAll(" ", "");
		
		StringBuilder builder = new StringBuilder(data);
		// The check value is appended after the spaces are removed and before the copy is made, so
		// both halves end with it.
		builder.append(getCrc());
		// the frame is sent twice, separated by "y"
		String frame = builder.toString();
		builder.append("y");
		builder.append(frame);
		
		return builder.toString();
	}
	
	/**
	 * Auto and wind force 0, and a power key press forces 1. Otherwise hot is sent inverted.
	 */
	String getHot() {
		if (mode == Mode.auto || mode == Mode.wind) {
			return "0";
		} else {
			if (getFuctionKey() == KeyFunction.power) {
				return "1";
			} else {
				return hot ? "0" : "1";
			}
		}
	}
}
