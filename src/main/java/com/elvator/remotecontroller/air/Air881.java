/*
 * Renders this air conditioner's state as one binary string. The constructor fills the inherited
 * feature with timing pairs, the supported keys and the lowest temperature. getAirStatus then
 * fills the placeholders of the Code template from the inherited fields and the current function
 * key. It inserts a checksum, writes the key code into the trailing frame and strips the grouping
 * spaces.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air881 extends AirCondition {
	public Air881() {
		version = 1;
		feature.head = this.assignArray(803, 401);
		feature.zero = this.assignArray(50, 48);
		feature.one = this.assignArray(50, 148);
		feature.interrup = this.assignArray(50, 711);
		feature.tail = this.assignArray(50, 150);
		// The key list comes from HashMap iteration, so its order is not the insertion order
		// below.
		feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[] {});
		// Matches the offset of 18 subtracted in getTemp, so the lowest temperature encodes as
		// zero.
		feature.minTemperature = 18;
	}

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			this.put(WindSpeed.auto, "00");
			this.put(WindSpeed.level1, "11");
			this.put(WindSpeed.level2, "01");
			this.put(WindSpeed.level3, "10");
		}
	};
	
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			this.put(Mode.auto, "100");
			this.put(Mode.cold, "010");
			this.put(Mode.hot, "000");
			this.put(Mode.wind, "001");
			this.put(Mode.wet, "110");
		}
	};
	
	/**
	 * temp_up and temp_down share one code, so the key frame alone does not tell them apart; the
	 * temperature field does.
	 */
	private static final HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
		{
			this.put(KeyFunction.temp_up, "01000");
			this.put(KeyFunction.temp_down, "01000");
			this.put(KeyFunction.wind_vertical, "11100");
			this.put(KeyFunction.wind_horizontal, "00010");
			this.put(KeyFunction.wind_amount, "10001");
			this.put(KeyFunction.mode, "01100");
			this.put(KeyFunction.air_super, "11101");
			this.put(KeyFunction.air_sleep, "11000");
			this.put(KeyFunction.power, "10000");
		}
	};
	
	private static final String Code =
		"11000001 01100000 {speed:2}{powerKey:1}{sleep:1}000{windvKey:1} {mode:3}{timer:1}{temp:4} 00{timer:2}000{strong:1} 00000000 x " +
		" 00000001 00000000 000000{wind:2} 00000000 00000000 00000000 00000000 {crc} x 00000000 {key:5}000 00000000 00000000 00000000 00000000 {key:5}000";
	
	@Override
	public String getAirStatus() {
		// A windSpeed or mode with no entry in these maps yields null, and String.replace then
		// throws NullPointerException.
		String airCode = new String(Code)
			.replace("{speed:2}", WindSpeedValue.get(this.windSpeed))
			.replace("{powerKey:1}", this.getFuctionKey() == KeyFunction.power ? "1" : "0")
			.replace("{sleep:1}", this.sleep ? "1" : "0")
			.replace("{windvKey:1}", this.getFuctionKey() == KeyFunction.wind_vertical ? "1" : "0")
			.replace("{mode:3}", ModeValue.get(this.mode))
			.replace("{timer:1}", this.timerCount > 0 ? "1" : "0")
			.replace("{timer:2}", "00")
			.replace("{temp:4}", this.getTemp())
			.replace("{strong:1}", this.strong ? "1" : "0")
			.replace("{wind:2}", this.getWindFlag())
			;
		
		// CRC校验
		airCode = airCode.replace("{crc}", AirHelper.checkSumReverse(airCode, 2));
		
		// The checksum was taken before this point, so the text it covered still held the {key:5}
		// placeholders rather than key bits. Both key slots get the five-bit code of the current
		// function key.
		return airCode
			.replace("{key:5}", FunctionKeys.get(this.getFuctionKey()))
			.replace("{key:5}", FunctionKeys.get(this.getFuctionKey())) // 按键帧重复两次
			.replaceAll(" ", "");
	}

	private String getTemp() {
		// Sends the offset from 18 as four bits; for example, 25 passes 7.
		return AirHelper.int2String(this.temperature - 18, 4, true);
	}

	private String getWindFlag() {
		// Only a swing key press sets the two wind bits; any other key leaves them 00.
		if (this.getFuctionKey() == KeyFunction.wind_vertical) {
        	return "10";
		} else if (this.getFuctionKey() == KeyFunction.wind_horizontal) {
        	return "01";
		} else {
			return "00";
		}
	}

}
