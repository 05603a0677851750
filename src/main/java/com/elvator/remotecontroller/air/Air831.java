/*
 * Turns the inherited air-conditioner state into a bit string. Named placeholders in three
 * templates are filled, spaces are stripped and a checksum of the main block is appended.
 * getAirStatus drives the private helpers, which read fields such as power, mode, temperature,
 * timer and timerCount, plus the key returned by getFuctionKey, so the result depends on which key
 * is current.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air831 extends AirCondition {
	private static final String Code = "{power:3}1{mode:3}0" 
			+ " 0{temp:5}{wet:2} 00000000 {windv:4}{speed:4} 00000000"
			+ " {timeron:12} {timeroff:12} {strong:1}0000000" 
			+ " 00000000 10000011 00{saving:1}00001 00000000";

	/**
	 * The comfort flag fills two slots: one bit and a two-bit pair, "1"/"01" when on and "0"/"10"
	 * when off. The x characters survive space stripping and stay in the result.
	 */
	private static final String CodePrefix1 = "10001000 01011011 11100100 00000000"
			+ " 10100011 00000000 0000{comfort:1}000" 
			+ " 1110{comfort:2}11 x ";

	private static final String CodePrefix2 = "10001000 01011011 11100100 00000000"
			+ " 01000010 00000000 00000000 00101010 x"
			+ " 10001000 01011011 11100100 00000000 00000000";

	/**
	 * windSpeed must be one of these keys, because a missing key gives null and String.replace
	 * throws NullPointerException on a null replacement.
	 */
	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {{
		put(WindSpeed.auto, "0101");
		put(WindSpeed.level1, "1100");
		put(WindSpeed.level2, "1010");
		put(WindSpeed.level3, "1110");
	}};

	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {{	
		put(Mode.auto, "000");
		put(Mode.cold, "110");
		put(Mode.hot, "001");
		put(Mode.wind, "011");
		put(Mode.wet, "010");
	}};

	public Air831() {
		version = 1;
		
		feature.head = assignArray(38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 40, 2214, 304, 152);
		feature.zero = assignArray(38, 38);
		feature.one = assignArray(38, 114);
		feature.interrup = assignArray(38, 3040, 304, 152);
		feature.tail = assignArray(38, 114);
							
		feature.functionKeys = new KeyFunction[] {
				KeyFunction.temp_up, KeyFunction.temp_down,
				KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical,
				KeyFunction.air_time, KeyFunction.air_comfort,
				KeyFunction.air_super, KeyFunction.air_power_saving };
	}

	
	/**
	 * Timer state is checked before the power flag, so an off-timer with a positive count yields
	 * 101 even while power is false.
	 */
	private String getPower() {
		if(timer == AirTimer.off && timerCount > 0) {
			return "101";
		} else if(timer == AirTimer.on && timerCount > 0) {
			return "010";
		} else if(!power) {
			return "000";
		} else {
			return "100";
		}
	}
	
	/**
	 * Wet mode zeroes the five temperature bits and sets the separate wet slot to 11 instead.
	 */
	private String getTemp() {
		if(mode == Mode.wet) {
			return "00000";
		} else {
			return AirHelper.int2String(temperature, 5, true);
		}
	}
	
	/**
	 * A time is sent only while the timer key is current; for example, timerCount 3 gives 90,
	 * written into 12 bits.
	 */
	private String getTimer() {
		if(getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return "" + AirHelper.int2String(timerCount * 30, 12, true);
		} else {
			return "000000000110";
		}
	}
	
	private String getWindV() {
		// Pressing power forces the vertical swing bits on even when windVertical is false.
		if(windVertical || getFuctionKey() == KeyFunction.power) {
			return "1111";
		} else {
			return "0000";
		}
	}

	@Override
	public String getAirStatus() {
		String prefix1 = new String(CodePrefix1)
				.replace("{comfort:1}", comfort ? "1": "0")
				.replace("{comfort:2}", comfort ? "01" : "10");
		prefix1 = prefix1.replaceAll(" ", "");
			
		String prefix2 = CodePrefix2.replaceAll(" ", "");
		
		String code = new String(Code)
				.replace("{power:3}", getPower())
				.replace("{mode:3}", ModeValue.get(mode))
				.replace("{temp:5}", getTemp())
				.replace("{wet:2}", mode == Mode.wet ? "11" : "00")
				.replace("{windv:4}",  getWindV())
				.replace("{speed:4}", WindSpeedValue.get(windSpeed))
				.replace("{timeroff:12}", (timer == AirTimer.off) ? getTimer() : "000000000110")
				.replace("{timeron:12}", (timer == AirTimer.on) ? getTimer() : "000000000110")
				.replace("{strong:1}", strong ? "1" : "0")
				.replace("{saving:1}", !saving ? "0" : "1");
		
		code = code.replaceAll(" ", "");
						
		// The checksum covers code only, after spaces are stripped, and both prefixes go out
		// ahead of it unchanged.
		return prefix1 + prefix2 + code + AirHelper.checkReverseSumReverse(code, 0, 18);
	}


}
