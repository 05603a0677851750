/*
 * Same frame choice as Air341: a timer frame after an air_time press with positive timerCount, a
 * fixed frame when the power key turns the unit off, otherwise a state frame from Code finished by
 * AirHelper.checksumOppo, and the result is repeated after a literal 'y'. Here the extra-key case
 * is a horizontal-swing or super press, and the state frame carries one digit each for vertical
 * swing, horizontal swing and super in place of comfort.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air342 extends AirCondition
{
	/**
	 * Covers 17 to 30; any other temperature falls back to "1101", the entry for 26.
	 */
	private static final SparseArray<String> TemperatureValue = new SparseArray<String>()
	{{
		put(17, "0000");put(18, "0001");put(19, "0011");put(20, "0010");put(21, "0110");put(22, "0111");
		put(23, "0101");put(24, "0100");put(25, "1100");put(26, "1101");put(27, "1001");put(28, "1000");
		put(29, "1010");put(30, "1011");
	}};
	 private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>()
     {{
     	put(WindSpeed.auto, "101");
     	put(WindSpeed.level1, "100");
     	put(WindSpeed.level2, "010");
     	put(WindSpeed.level3, "001");
     }};
     
     private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>()
     {{
     	put(Mode.auto, "10");
     	put(Mode.cold, "00");
     	put(Mode.hot, "11");
     	put(Mode.wind, "01");
     	put(Mode.wet, "01");
     }};
     
	private String getExtra()
	{
		// Returns "101" after a horizontal-swing or super press, else "010".
		return getExtraKey() ? "101" : "010";
	}
	
	private final static String Code = "10110{extraKey:3}  {speed:3}{windvKey:1}{power:3}1 {temp:4}{mode:2}{strongKey:1}{windhKey:1}";
	private final static String TimerCode = "10110010 01001101 {speed:3}{timeroff:5} {ospeed:3}{otimeroff:5} {temp:4}00{timer:2} {timer:3}{timeron:5}";   //timeron:11111表示定时关
	
	private String getPower()
	{
		// Off gives "101"; an extra-key press while on gives "010"; otherwise "111".
		return !this.power ? "101" : (getExtraKey() ? "010" : "111");
	}	
	private String getSpeed()
	{
		// Wet and auto mode send "000"; an extra-key press sends "111"; otherwise the mapped
		// speed.
		return (this.mode == Mode.wet || this.mode == Mode.auto) ? "000" : (getExtraKey() ? "111" : WindSpeedValue.get(this.windSpeed));
	}
	
	private boolean getExtraKey()
	{
		return this.getFuctionKey() == KeyFunction.wind_horizontal || this.getFuctionKey() == KeyFunction.air_super;
	}
	public Air342()
	{
		super.version = 1;
		feature.head      = assignArray(390, 390);                               //功能码中引导码为固定值
		feature.zero      = assignArray(52, 46);
		feature.one       = assignArray(52, 144);
		feature.section   = assignArray(50, 466, 390, 390);                      //功能码中小节码为固定值
		feature.tail      = assignArray(48, 144);
		feature.maxTimerCount = 12;
		feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount,
                KeyFunction.power, KeyFunction.mode, KeyFunction.wind_horizontal, KeyFunction.wind_vertical, 
                KeyFunction.air_sleep, KeyFunction.air_time, KeyFunction.air_super};
	}
	
	private String getTimer()
	{
		// Only reached with timerCount above 0, so the value is odd and at least 1, e.g.
		// timerCount 3 gives 5.
		return AirHelper.int2String(this.timerCount * 2 - 1, 5, false);
	}
	@Override
	public String getAirStatus()
	{
		String code;
		if (getFuctionKey() == KeyFunction.air_time && this.timerCount > 0)
		{
			code = new String(TimerCode);
			String speed = WindSpeedValue.get(this.windSpeed);
			code = code.replace("{speed:3}", speed).replace("{ospeed:3}", AirHelper.oppo(speed));
			code = code.replace("{temp:4}", TemperatureValue.get(this.temperature, "1101"));
			// An off timer writes the time into timeroff and fills timeron with 11111; an on timer
			// does the reverse.
			if (this.timer == AirTimer.off)
			{
				String timerOff = getTimer();
				code = code.replace("{timeroff:5}", timerOff).replace("{otimeroff:5}", AirHelper.oppo(timerOff));
				code = code.replace("{timer:2}", "00").replace("{timer:3}", "111");
				code = code.replace("{timeron:5}", "11111");
			}
			else
			{
				code = code.replace("{timeroff:5}", "11111").replace("{otimeroff:5}", AirHelper.oppo("11111")); 
				code = code.replace("{timer:2}", "11").replace("{timer:3}", "100");
				code = code.replace("{timeron:5}", getTimer());
			}
			code = code.replaceAll(" ", "");
		}
		else
		{
			if (getFuctionKey() == KeyFunction.power && !this.power)
			{
				code = "10110010 01001101 01111011 10000100 11100000 00011111".replaceAll(" ", "");
			}
			else
			{
				code = new String(Code);
				code = code.replace("{extraKey:3}", getExtra()).replace("{speed:3}", getSpeed()).replace("{power:3}", getPower());
				// Inverted: this digit is 0 only when vertical swing is the key just pressed.
				code = code.replace("{windvKey:1}", this.getFuctionKey() == KeyFunction.wind_vertical ? "0" : "1");
				code = code.replace("{windhKey:1}", this.getFuctionKey() == KeyFunction.wind_horizontal ? "1" : "0");
				// Mode comes straight from ModeValue, so a power press does not force the auto
				// code as in Air341.
				code = code.replace("{temp:4}", TemperatureValue.get(this.temperature, "1101")).replace("{mode:2}", ModeValue.get(this.mode));
				code = code.replace("{strongKey:1}", this.getFuctionKey() == KeyFunction.air_super? "1" : "0").replaceAll(" ", "");
				code = AirHelper.checksumOppo(code, false);
			}
		}
		// All three frames are sent twice with 'y' between copies.
		code += "y" + code;
		return code;
	}
}
