/*
 * Renders another air conditioner's state as a binary string. The constructor sets timing pairs
 * and the seven keys it supports. getAirStatus fills a three-byte template with speed, mode, power
 * and temperature. It removes the spaces and returns what AirHelper.checksumOppo makes of that
 * string.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air891 extends AirCondition {
	public Air891() {
		version = 1;
		feature.head = this.assignArray(572, 652);
		feature.zero = this.assignArray(60, 112);
		feature.one = this.assignArray(60, 310);
		feature.tail = this.assignArray(60, 678, 60);
		feature.functionKeys = new KeyFunction[] {
			KeyFunction.temp_up,
			KeyFunction.temp_down,
			KeyFunction.wind_amount,
			KeyFunction.power,
			KeyFunction.mode,
			KeyFunction.wind_horizontal,
			KeyFunction.wind_vertical,
		};
	}

	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
		{
			this.put(WindSpeed.auto, "011");
			this.put(WindSpeed.level1, "100");
			this.put(WindSpeed.level2, "110");
			this.put(WindSpeed.level3, "101");
		}
	};
	
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
		{
			this.put(Mode.wet, "010");
			this.put(Mode.hot, "001");
			this.put(Mode.wind, "110");
			this.put(Mode.auto, "000");
			this.put(Mode.cold, "100");
		}
	};
	
	private static final String Code =
		"0000{speed:3}0 {mode:3}{power:1}{temp:4} 10101011";

	@Override
	public String getAirStatus() {
		// Spaces are removed before the checksum helper sees the text, so it gets the bare 24
		// bits.
		String airCode = AirHelper.checksumOppo(
				new String(Code)
				.replace("{speed:3}", this.getSpeed())
				.replace("{mode:3}", ModeValue.get(this.mode))
				.replace("{power:1}", this.power ? "1" : "0")
				.replace("{temp:4}", this.getTemp())
				.replaceAll(" ", ""),
			true
		);
		
		return airCode;
	}

	private String getSpeed() {
		// A power key press forces the speed bits to 000. Vertical swing outranks the chosen speed
		// with 100, the same bits as level1.
		if (this.getFuctionKey() == KeyFunction.power) {
			return "000";
		} else if (this.windVertical) {
			return "100";
		} else {
			return WindSpeedValue.get(this.windSpeed);
		}
	}

	private String getTemp() {
		// The offset here is 17, so for example 24 encodes as 7.
		return AirHelper.int2String(this.temperature - 17, 4, true);
	}

}
