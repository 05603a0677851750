/*
 * Turns the inherited air-conditioner state into a digit string for one model: a main frame and a
 * shadow frame, each followed by 4 check digits and joined by a literal 'y'. getAirStatus fills
 * each template's {name:width} placeholders from state fields and the lookup tables, and getHot,
 * getTemp and the check helpers read that same state. The constructor only fills the inherited
 * feature arrays and the list of keys this model offers.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air325 extends AirCondition
{
	private static final String PowerOn = "00010000 10010000 00000100 00001010 010 x 00000000 00000100 00000000 00001011 y  00010000 10010000 00000100 00001110 010 x 00000000 00000000 00000000 00001101";
	private static final String PowerOff = "00000000 10010000 00000100 00001010 010 x 00000000 00000100 00000000 00001010 y  00000000 10010000 00000100 00001110 010 x 00000000 00000000 00000000 00001100";
	/**
	 * Placeholders are replaced as exact text and spaces are stripped afterwards, so spaces only
	 * group digits; the 'x' stays in the output as a literal.
	 */
	private static final String NoTimeCode = "{mode:3}{power:1}{speed:2}{wind:2} {temp:4}0000 0000{strong:1}{light:1}0{hot:1} {flash:1}0001010 010x {windv:1}000{windh:1}000 0{digital:1}000{powerkey:1}00 00000000 0000";
	private static final String NoTimeCodeShadow = "{mode:3}{power:1}{speed:2}{wind:2} {temp:4}0000 0000{strong:1}{light:1}0{hot:1} {flash:1}0001110 010x 00000000 00000000 0000{speed:3}0 0000";
	
	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>()
	{{
		put(WindSpeed.auto, "00");
		put(WindSpeed.level1, "10");
		put(WindSpeed.level2, "01");
		put(WindSpeed.level3, "11");
	}};
	
	/**
	 * Read least significant digit first, each entry equals getShadowSpeedValue: level3 "101" is
	 * 1+4=5.
	 */
	private static final HashMap<WindSpeed, String> ShadowWindSpeedValue = new HashMap<WindSpeed, String>()
	{{
		put(WindSpeed.auto, "000");
		put(WindSpeed.level1, "100");
		put(WindSpeed.level2, "010");
		put(WindSpeed.level3, "101");
	}};
	
	/**
	 * Read the same way, each entry equals getModeValue, e.g. hot "001" is 4 and wind "110" is
	 * 1+2=3.
	 */
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>()
	{{
		put(Mode.auto, "000");
		put(Mode.cold, "100");
		put(Mode.hot, "001");
		put(Mode.wind, "110");
		put(Mode.wet, "010");
	}};
	
	public Air325()
	{
		super.version = 1;
		feature.head = assignArray(792, 398);
		feature.zero = assignArray(56, 50);
		feature.one = assignArray(56, 148);
		feature.interrup = assignArray(58, 1765);
		feature.section = assignArray(56, 3546, 792, 398);
		feature.tail = assignArray(56, 148);
		feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.power, KeyFunction.mode, KeyFunction.air_super, KeyFunction.air_flash_air, KeyFunction.air_aid_hot};
	}

	/**
	 * Auto and wind mode always send 0; a power key press sends 1; otherwise the digit is the
	 * inverse of hot, so hot on sends 0.
	 */
	String getHot()
	{
		if (this.mode == Mode.auto || this.mode == Mode.wind)
			return "0";
		return this.getFuctionKey() == KeyFunction.power ? "1" : (hot ? "0" : "1");
	}
	
	private String getTimerHour()
	{
		if (this.timerCount > 0)
			return AirHelper.int2String(this.timerCount / 2, 4, true);
		else
			return "0000";
	}
	
	private String getTimerMint()
	{
		if (this.timerCount > 0)
			return this.timerCount % 2 == 1 ? "1001" : "0001";
		else
			return "0000";
	}
	
	/**
	 * Offset from 16, so 26 becomes 10; only 16 to 31 fit four digits.
	 */
	private String getTemp()
	{
		return AirHelper.int2String(this.temperature - 16, 4, true);
	}
	
	private int getModeValue()
	{
		int value = 0;
		switch(this.mode)
		{
			case auto: value = 0;break;
			case hot: value = 4; break;
			case cold: value = 1; break;
			case wet: value = 2; break;
			case wind: value = 3; break;
		}		
		return value;
	}
	
	private int getShadowSpeedValue()
	{
		int value = 0;
		switch(this.windSpeed)
		{
			case auto: value = 0;break;
			case level1: value = 1; break;
			case level2: value = 2; break;
			case level3: value = 5; break;
		}		
		return value;
	}
	
	/**
	 * Uses the raw temperature, not the offset: 26 in cold gives 26+1+2=29, rendered by int2String
	 * at width 4.
	 */
	private String getNotTimeCrc()
	{
		int value = this.temperature + getModeValue() + 2;
		
		return AirHelper.int2String(value, 4, true);
	}
	
	/**
	 * Adds the shadow speed value, so 26, cold, level3 gives 29+5=34.
	 */
	private String getNotTimeShadowCrc()
	{
		int value = this.temperature + getModeValue() + 2 + getShadowSpeedValue();
		
		return AirHelper.int2String(value, 4, true);
	}

	@Override
	public String getAirStatus()
	{
		// A power key press that switches off skips the templates and sends the fixed PowerOff
		// frame.
		if (this.getFuctionKey() == KeyFunction.power && !this.power)
		{
			return PowerOff.replaceAll(" ", "");
		}
		else
		{
			StringBuilder strBuilder = new StringBuilder();

			String code = new String(NoTimeCode);
			code = code.replace("{mode:3}", ModeValue.get(this.mode)).replace("{power:1}", this.power ? "1" : "0");
			code = code.replace("{speed:2}", WindSpeedValue.get(this.windSpeed)).replace("{wind:2}", "00");
			// Light is reported only while power is on.
			code = code.replace("{temp:4}", getTemp()).replace("{strong:1}", this.strong ? "1" : "0").replace("{light:1}", this.light && this.power ? "1" : "0");
			code = code.replace("{hot:1}", getHot()).replace("{flash:1}", this.flash ? "1" : "0").replace("{windv:1}", this.windVertical ? "1" : "0").replace("{windh:1}", this.windHorizontal ? "1" : "0");
			// Digital follows power, and the powerkey digit is always 0 here.
			code = code.replace("{digital:1}", this.power ? "1" : "0").replace("{powerkey:1}", "0").replaceAll(" ", "");
			strBuilder.append(code);
			strBuilder.append(getNotTimeCrc());
			// Literal separator between the main frame's check digits and the shadow frame.
			strBuilder.append("y");
			code = new String(NoTimeCodeShadow);
			code = code.replace("{mode:3}", ModeValue.get(this.mode)).replace("{power:1}", this.power ? "1" : "0");
			code = code.replace("{speed:2}", WindSpeedValue.get(this.windSpeed)).replace("{wind:2}", "00");
			code = code.replace("{temp:4}", getTemp()).replace("{strong:1}", this.strong ? "1" : "0").replace("{light:1}", this.light && this.power ? "1" : "0");
			// The shadow frame drops the swing and digital fields and carries the 3-digit speed
			// instead.
			code = code.replace("{hot:1}", getHot()).replace("{flash:1}", this.flash ? "1" : "0").replace("{speed:3}", ShadowWindSpeedValue.get(this.windSpeed)).replaceAll(" ", "");
			strBuilder.append(code);
			strBuilder.append(getNotTimeShadowCrc());
			return strBuilder.toString();
		}
	}
}
