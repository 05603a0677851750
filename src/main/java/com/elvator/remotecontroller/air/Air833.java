/*
 * Encodes the air-conditioner state as a fixed prefix, then a placeholder-filled block, then that
 * block's checksum. Power, temperature and timer come from helpers that read inherited fields and
 * the current key. Other slots come straight from flags such as strong, comfort and sleep.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air833 extends AirCondition {
	/**
	 * The two 12-bit timer slots sit side by side with no separator, and each placeholder takes
	 * exactly its stated bit count.
	 */
	private static final String Code = "{power:3}0{mode:3}0" 
			+ " 0{temp:5}{wet:2} 00000000 {windv:4}{speed:4} 00000000"
			+ " {timeron:12}{timeroff:12} {strong:1}0{sleep:1}00000" 
			+ " 00000000 00000011 0{comfort:1}000000 00000000";

	private static final String CodePrefix1 = "10001000 01011011 11100100 00001111 00000000"
			+ " 00000000 00000000 01000000 x"
			+ " 10001000 01011011 11100100 00000000 00000000";
	
	/**
	 * windSpeed and mode must be keys of these maps, because a null lookup would make
	 * String.replace throw NullPointerException.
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

	public Air833() {
		version = 1;
		
		feature.head = assignArray(304, 152);
		feature.zero = assignArray(38, 38);
		feature.one = assignArray(38, 114);

		feature.interrup = assignArray(38, 2614, 304, 152);
		feature.tail = assignArray(38, 114);
							
		feature.functionKeys = new KeyFunction[] {
				KeyFunction.temp_up, KeyFunction.temp_down,
				KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
				KeyFunction.wind_horizontal, KeyFunction.wind_vertical,
				KeyFunction.air_sleep, KeyFunction.air_time,
				KeyFunction.air_comfort, KeyFunction.air_super };
	}

	/**
	 * Timer state outranks the power flag: with a positive timerCount, either timer direction
	 * returns 101 or 010 whatever power is.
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
	 * Wet mode zeroes the temperature bits and sets the wet slot to 11.
	 */
	private String getTemp() {
		if(mode == Mode.wet) {
			return "00000";
		} else {
			return AirHelper.int2String(temperature, 5, true);
		}
	}

	private String getTimer() {
		// The timer value is timerCount times 30 in 12 bits, so a count of 4 gives 120. Outside
		// the timer key, all 12 bits are zero.
		if(getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return "" + AirHelper.int2String(timerCount * 30, 12, true);
		} else {
			return "000000000000";
		}
	}

	@Override
	public String getAirStatus() {
		String CodePrefix = new String(CodePrefix1).replaceAll(" ", "");
		String code = new String(Code)
				.replace("{power:3}", getPower())
				.replace("{mode:3}", ModeValue.get(mode))
				.replace("{temp:5}", getTemp())
				.replace("{wet:2}", mode == Mode.wet ? "11" : "00")
				.replace("{windv:4}",  windVertical ? "1111" : "0000")
				.replace("{speed:4}", WindSpeedValue.get(windSpeed))
				.replace("{timeroff:12}", (timer == AirTimer.off) ? getTimer() : "000000000000")
				.replace("{timeron:12}", (timer == AirTimer.on) ? getTimer() : "000000000000")
				.replace("{strong:1}", strong ? "1" : "0")
				.replace("{comfort:1}", comfort ? "1" : "0")
				.replace("{sleep:1}", !sleep ? "0" : "1");
		
		code = code.replaceAll(" ", "");
		// The checksum covers code only, after spaces are stripped, and the prefix is left out.
		return CodePrefix + code + AirHelper.checkReverseSumReverse(code, 0, 18);
	}

}
