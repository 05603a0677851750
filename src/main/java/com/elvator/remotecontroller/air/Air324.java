/*
 * Joins two templates with "y" before filling them, so each replace fills its slot in both frames,
 * because String.replace changes every match. The second frame has zeroed swing bytes and its own
 * check value. getCrc adds 4 and getCrc2 adds 1 to the same sum of temperature offset, mode value
 * and horizontal swing. Both check values are filled before the spaces are removed.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air324 extends AirCondition {
	/**
	 * {windv:1} and {windh:1} appear only in this first frame. The other named slots also appear
	 * in Code2.
	 */
	private static final String Code = "{mode:3}{power:1}{speed:2}{wind:1}{sleep:1}" + " {temp:4}0000 0000"
			+ "{strong:1}{light:1}00 00001010 010  x {windv:1}000{windh:1}000 00000100 00000000 0000{crc:4}";
	
	private static final String Code2 ="{mode:3}{power:1}{speed:2}{wind:1}{sleep:1} {temp:4}0000 0000{strong:1}{light:1}00 00001110 010  x 00000000 00000000 00000000 0000{crc2:4}";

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

	public Air324() {
		feature.head = assignArray(792, 398);
		feature.zero = assignArray(58, 50);
		feature.one = assignArray(58, 148);

		feature.interrup = assignArray(58, 1765);
		feature.section = assignArray(56, 3546, 792, 398);
		feature.tail = assignArray(56, 148);
		feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.power, KeyFunction.mode, KeyFunction.air_sleep,
				KeyFunction.air_super };
	}

	private String getCrc() {

		String crc;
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

		// For example, 20 degrees in cold mode with horizontal swing on gives 4 + 1 + 4 + 1 = 10.
		crc = AirHelper.int2String(temperature - 16 + tempcColdOrHot + 4 + (windHorizontal ? 1 : 0), 4, true);

		return crc;
	}
	
	private String getCrc2() {
		
		String crc;
		int tempcColdOrHot = 0;
		switch(mode)
		{
			case hot: tempcColdOrHot = 4;break;
			case auto : tempcColdOrHot = 0;break;
			case wet  : tempcColdOrHot = 2;break;
			case wind : tempcColdOrHot = 3;break;
			case cold : tempcColdOrHot = 1;break;
		}
		// Same sum with 1 in place of 4, so the same state gives 7 here.
		crc = AirHelper.int2String(temperature - 16 + tempcColdOrHot + 1 + (windHorizontal ? 1 : 0), 4, true);
		return crc;
	}

	private String getTemp() {
		// Temperature is sent as an offset from 16, so 16 degrees encodes as 0.
		return AirHelper.int2String(temperature - 16, 4, true);
	}

	@Override
	public String getAirStatus() {

		// The {wind:1} bit follows the mode, not the swing flags: it is 0 in wet and auto and 1
		// otherwise.
		String data = new StringBuilder(Code)
				.append("y").append(	Code2).toString()
				.replace("{mode:3}", ModeValue.get(mode))
				.replace("{power:1}", power ? "1" : "0")
				.replace("{speed:2}", WindSpeedValue.get(windSpeed))
				.replace("{wind:1}", (mode == Mode.wet || mode == Mode.auto) ? "0" : "1")
				.replace("{sleep:1}", sleep ? "1" : "0").replace("{temp:4}", getTemp())
				.replace("{strong:1}", strong ? "1" : "0")
				.replace("{light:1}", (light && power) ? "1" : "0")
				.replace("{windv:1}", windVertical ? "1" : "0")
				.replace("{windh:1}", windHorizontal ? "1" : "0");

		if (getFuctionKey() == KeyFunction.power) {
			data = data.replace("{powerkey:1}", "1");
		} else {
			data = data.replace("{powerkey:1}", "0");
		}

		// 去掉空格
		data = data.replace("{crc:4}", getCrc()).replace("{crc2:4}", getCrc2()).replaceAll(" ", "");

		// The result holds the first frame, "y", then the second frame, each ending with its own
		// four-bit check value.
		return data;
	}
}
