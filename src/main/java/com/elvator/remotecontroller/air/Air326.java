/*
 * Builds one model's frame from a single template followed by 4 check digits from getCrc, or a
 * fixed frame when the power key switches the unit off. Unlike Air325 there is no shadow frame,
 * and the check value also counts half the timer.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air326 extends AirCondition {
	
	

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>()
    {{
    	put(Mode.auto, "000");
    	put(Mode.cold, "100");
    	put(Mode.hot, "001");
    	put(Mode.wind, "110");
    	put(Mode.wet, "010");
    }};
    
    private static final HashMap<WindSpeed, String> WindSpeedValue =	new HashMap<WindSpeed, String>()
    {{
    	put(WindSpeed.auto, "00");
    	put(WindSpeed.level1, "10");
    	put(WindSpeed.level2, "01");
    	put(WindSpeed.level3, "11");
    }};
    
	private static final String Code = "{mode:3}{power:1}{speed:2}{wind:1}{sleep:1} {temp:4}0000 0000{strong:1}{light:1}{saving:1}{hot:1} {flash:1}0001010 010x {windv:1}000{windh:1}000 {digital:2}000100 00000000 0000";
	
	/**
	 * Auto and wind mode always send 0; a power key press sends 1; otherwise the inverse of hot.
	 */
	String getHot()
    {
		if (mode == Mode.auto || mode == Mode.wind)
			return "0";
		else
	    	return this.getFuctionKey() == KeyFunction.power ? "1" : (hot ? "0" : "1");
    }
	
	public Air326()
	{
		super.version = 1;
		feature.head = assignArray(792, 398);
		feature.zero = assignArray(56, 50);
		feature.one = assignArray(56, 148);
		feature.interrup = assignArray(58, 1765);
		feature.tail = assignArray(56, 148);
		feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.wind_horizontal,
				KeyFunction.wind_vertical, KeyFunction.power, KeyFunction.mode, KeyFunction.air_sleep, KeyFunction.air_super, KeyFunction.air_flash_air, KeyFunction.air_digital, KeyFunction.air_light,
				KeyFunction.air_power_saving, KeyFunction.air_aid_hot};
	}
	
	/**
	 * 26 becomes 10; only 16 to 31 fit four digits.
	 */
	private String getTemp()
	{
		return AirHelper.int2String(this.temperature - 16, 4, true);
	}
	
	private String getCrc()
	{
		int modeValue;
		// These values match ModeValue read least significant digit first; default covers auto.
		switch(this.mode)
		{
			case cold: modeValue = 1; break;
			case hot: modeValue = 4; break;
			case wind: modeValue = 3; break;
			case wet: modeValue = 2; break;
			default: modeValue = 0; break;
		}
		// Example: 26 in cold with timerCount 3 gives 10+1+4+1=16, because timerCount/2 drops the
		// remainder.
		int value = this.temperature - 16 + modeValue + 4 + this.timerCount / 2;
		
		return AirHelper.int2String(value, 4, true);
	}

	@Override
	public String getAirStatus()
	{
		if (this.getFuctionKey() == KeyFunction.power && !this.power)
		{
			// Same digits as the first half of Air325's PowerOff.
			return "00000000 10010000 00000100 00001010 010 x 00000000 00000100 00000000 00001010".replaceAll(" ", "");
		}
		else
		{
			String code = new String(Code);
			code = code.replace("{mode:3}", ModeValue.get(mode)).replace("{power:1}", this.power ? "1" : "0");
			// The one-digit wind field is 1 only when both horizontal and vertical swing are on.
			code = code.replace("{speed:2}", WindSpeedValue.get(this.windSpeed)).replace("{wind:1}", this.windHorizontal && this.windVertical ? "1" : "0");
			code = code.replace("{sleep:1}", this.sleep ? "1" : "0").replace("{temp:4}", getTemp());
			code = code.replace("{strong:1}", this.strong ? "1" : "0").replace("{light:1}", this.light && this.power ? "1" : "0").replace("{saving:1}", this.saving ? "1" : "0");
			code = code.replace("{hot:1}", getHot()).replace("{flash:1}", this.flash ? "1" : "0").replace("{windv:1}", this.windVertical ? "1" : "0").replace("{windh:1}", this.windHorizontal ? "1" : "0");
			// Digital off still sends "01", not "00".
			code = code.replace("{digital:2}", this.digital ? "11" : "01").replaceAll(" ", "");
			// The check digits follow directly, with no separator or repeat.
			code += getCrc();
			return code;
		}
	}
}
