/*
 * Builds one model's frame from a fixed bit template. getAirStatus fills each {name} slot from the
 * inherited state and the private getters, removes spaces, then fills the five {rev} slots in turn
 * from the four bits just before each. It returns the frame twice, joined by "y". The constructor
 * sets the feature arrays, the 16 to 31 temperature range and the supported keys.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.support.Log;

import java.util.HashMap;

public class Air303 extends AirCondition {
	private static final String Code = "01110000" +
			" 10001111" +
			" {mode:4}{rev:1:4}" +
			" {speed:2}1{timer:1}{rev:2:4}" +
			" {strong:1}{silent:1}{windv:1}{comfort:1}{rev:3:4}" +
			" {temp:4}{rev:4:4}" +
			" {timer:4}{rev:5:4}";	
	
	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>()
	{
		{
			put(WindSpeed.auto, "11");
			put(WindSpeed.level1, "00");
			put(WindSpeed.level2, "10");
			put(WindSpeed.level3, "01");
		}
	};
	
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>()
	{
		{
			put(Mode.wet, "1110");
			put(Mode.hot, "1100");
			put(Mode.wind, "0000");
			put(Mode.auto, "0000");
			put(Mode.cold, "1101");
		}
	};
	
	public Air303() {
		version = 1;
		feature.head = assignArray(268, 268, 268, 392);
		feature.zero = assignArray(50, 50);
		feature.one = assignArray(50, 148);
		feature.section = assignArray(50, 3410, 268, 268, 268, 392);
		feature.tail = assignArray(50, 148);
		feature.minTemperature = 16;
		feature.maxTemperature = 31;
		feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.power, KeyFunction.mode,
				KeyFunction.air_time, KeyFunction.air_super, KeyFunction.mute, KeyFunction.air_comfort };
	}
	
	/**
	 * A power key press puts 1110 (on) or 1111 (off) in the mode slot in place of the mode code.
	 * Otherwise ModeValue applies, where wind and auto share 0000.
	 */
	private String getModer() {
		if(getFuctionKey() == KeyFunction.power)
		{
			if(power)
			{
				return "1110";
			}
			else
			{
				return "1111";
			}
		}
		return ModeValue.get(mode);
	}
	
	private String getTemp() {
		// Temperature is sent inverted as 31 - temperature: 26 gives 5, and the range 16 to 31
		// maps to 15 down to 0.
		return AirHelper.int2String(31 - temperature, 4, true);
	}
	
	private String getTimer() {
		// A value is sent only on a timer key press with a positive count, as 16 - timerCount (3
		// gives 13); any other case sends 1111.
		if(timerCount > 0 && getFuctionKey() == KeyFunction.air_time)
		{
			return AirHelper.int2String(16 - timerCount,  4, true);
		}
		else
		{
			return "1111";
		}
	}
	
	@Override
	public String getAirStatus() {
		// The one-bit flags are active low: a set flag writes 0.
		String data = new String(Code)
				.replace("{temp:4}", getTemp())
				.replace("{mode:4}", getModer())
				.replace("{speed:2}", WindSpeedValue.get(windSpeed))
				.replace("{timer:1}", timerCount > 0 && getFuctionKey() == KeyFunction.air_time ? "0" : "1")
				.replace("{comfort:1}", comfort ? "0" : "1")
				.replace("{silent:1}", silent ? "0" : "1")
				.replace("{strong:1}", strong ? "0" : "1")
				.replace("{windv:1}", !windVertical ? "1" : "0")
				.replace("{timer:4}", getTimer())
				.replaceAll(" ", "");
		
		// Each offset assumes every earlier {rev} slot already holds four characters, so these
		// replacements must run in this order. The first one reads the mode bits at 16 to 19.
		data = data.replace("{rev:1:4}", AirHelper.oppo(data.substring(16, 20)));     
		data = data.replace("{rev:2:4}", AirHelper.oppo(data.substring(24, 28)));       
		data = data.replace("{rev:3:4}", AirHelper.oppo(data.substring(32, 36)));        
		data = data.replace("{rev:4:4}", AirHelper.oppo(data.substring(40, 44))); 
		data = data.replace("{rev:5:4}", AirHelper.oppo(data.substring(48, 52))); 
		
		Log.d(data);
		data = data + "y" + data;
		
		return data;
	}

}
