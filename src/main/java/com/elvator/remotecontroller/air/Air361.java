/*
 * Builds the status bit string for a longer protocol layout that is sent once, not doubled.
 * getAirStatus clamps the temperature, fills the Code template from state flags and lookup tables,
 * strips the spaces and appends the result of AirHelper.checksumReverse4. Most template bytes are
 * fixed zeros, and each flag maps to its own bit.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air361 extends AirCondition {
	/**
	 * Fourteen 8-bit groups, 112 bits before the checksum is appended.
	 */
	private static final String Code = "01101010 {temp:5}110 00000000 {silent:1}0000000 {speed:3}0{mode:2}00 0{directKey:1}0000{power:2} 0{flash:1}0{sleep:1}{timeroffFlag:1}000 00000000 0000000{strong:1} 00000000 {timeroff:3}00000 00000000 00000000 00000000 ";
	private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {{
		put(17, "10110");
		put(18, "01110");
		put(19, "11110");
		put(20, "00001");
		put(21, "10001");
		put(22, "01001");
		put(23, "11001");
		put(24, "00101");
		put(25, "10101");
		put(26, "01101");
		put(27, "11101");
		put(28, "00011");
		put(29, "10011");
		put(30, "01011");
	}};
	private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {{
		put(WindSpeed.auto, "000");
		put(WindSpeed.level1, "010");
		put(WindSpeed.level2, "110");
		put(WindSpeed.level3, "100");
	}};
	private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {{
		put(Mode.wet, "11");
		put(Mode.hot, "10");
		put(Mode.wind, "00");
		// wind and auto share "00", and no other field here tells them apart.
		put(Mode.auto, "00");
		put(Mode.cold, "01");
	}};

	public Air361() {
		version = 1;
		feature.head = assignArray(736, 364);
		feature.zero = assignArray(48, 48);
		feature.one = assignArray(48, 140);
		feature.tail = assignArray(48, 140);
		feature.maxTimerCount = 7;
		feature.functionKeys = new KeyFunction[]{
				KeyFunction.temp_up,
				KeyFunction.temp_down,
				KeyFunction.wind_amount,
				KeyFunction.power,
				KeyFunction.mode,
				KeyFunction.wind_horizontal,
				KeyFunction.wind_vertical,
				KeyFunction.air_sleep,
				KeyFunction.air_time,
				KeyFunction.mute,
				KeyFunction.air_super,
				KeyFunction.air_flash_air
		};
	}

	/**
	 * Fills the three-bit field only on an air_time press with timerCount above zero;
	 * maxTimerCount 7 is the largest count three bits hold. Other presses send "000" even while a
	 * timer is set.
	 */
	private String getTimer() {
		if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
			return "" + AirHelper.int2String(timerCount, 3, true);
		}
		return "000";
	}

	@Override
	public String getAirStatus() {
		String code = new String(Code);
		// Clamping writes back to the temperature field, so the stored state stays within 17 to 30
		// after each call, and the TemperatureValue lookup always finds a key.
		if (temperature > 30) {
			temperature = 30;
		}
		if (temperature < 17) {
			temperature = 17;
		}
		// Power bits are inverted: "00" when on, "11" when off. The timeroff flag is set for any
		// timer other than AirTimer.off, including none, when timerCount is above zero.
		code = code.replace("{temp:5}", TemperatureValue.get(temperature))
				.replace("{silent:1}", silent ? "1" : "0")
				.replace("{speed:3}", WindSpeedValue.get(windSpeed))
				.replace("{mode:2}", ModeValue.get(mode))
				.replace("{directKey:1}", getFuctionKey() == KeyFunction.wind_vertical ? "1" : "0")
				.replace("{power:2}", power ? "00" : "11")
				.replace("{flash:1}", flash ? "1" : "0")
				.replace("{sleep:1}", sleep ? "1" : "0")
				.replace("{timeroffFlag:1}", (timer != AirTimer.off && timerCount > 0) ? "1" : "0")
				.replace("{strong:1}", strong ? "1" : "0")
				.replace("{timeroff:3}", getTimer());
		code = code.replaceAll(" ", "");
		code = code + AirHelper.checksumReverse4(code, 0);
		return code;
	}
}
