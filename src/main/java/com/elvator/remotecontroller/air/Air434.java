/*
 * Builds the 104-bit frame for a protocol close to Air432, but with a different fourth byte, a
 * sleep bit instead of a timer flag, and a strong setting that overrides speed and direction. The
 * constructor sets the timing patterns, timer steps and eleven keys. getAirStatus fills Code
 * through getPower, getSpeed, getDirect and the tables, then strips spaces and returns
 * AirHelper.checksumReverse of the bits and their length.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air434 extends AirCondition {
    /**
     * Byte 4 is 01000000 rather than the 10000000 of the sibling protocols. Byte 7 carries the
     * sleep bit, and no timer flag bit exists.
     */
    private static final String Code = "11000100 11010011 01100100 01000000 00000000 00" +
            "{power:3}100 {mode:4}0{sleep:1}00 " +
            "{temp:4}0000 {speed:3}{direct:3}00 " +
            "{timeroff} " +
            "{timeron} " +
            "0000000{light:1} " +
            "00000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "010");
            put(WindSpeed.level2, "110");
            put(WindSpeed.level3, "101");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "0001");
            put(Mode.cold, "1100");
            put(Mode.hot, "1000");
            put(Mode.wind, "1110");
            put(Mode.wet, "0100");
        }
    };

    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "111");
            put(WindDirection.up, "100");
            put(WindDirection.mid, "010");
            put(WindDirection.down, "001");
        }
    };

    public Air434() {
        this.version = 1;
        this.feature.head = assignArray(312, 146);
        this.feature.zero = assignArray(40, 48);
        this.feature.one = assignArray(40, 122);
        this.feature.tail = assignArray(40, 122);
        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;
        this.feature.windDirect = true;
        // Eleven keys, including air_super as well as air_light.
        this.feature.functionKeys = new KeyFunction[]{
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time,
                KeyFunction.air_super,
                KeyFunction.air_light
        };
    }

    /**
     * strong replaces the direction with 011, a code that DirectValue does not contain.
     */
    private String getDirect() {
        if (strong) return "011";
        return DirectValue.get(windDirect);
    }

    /**
     * The off timer is checked first. An on timer with a count gives 001 here, and power is read
     * only when no timer is counting.
     */
    private String getPower() {
        if (timer == AirTimer.off && timerCount > 0) return "110";
        if (timer == AirTimer.on && timerCount > 0) return "001";
        if (!power) return "000";
        return "100";
    }

    /**
     * silent or sleep take priority and give 100. strong gives 111 only when neither is set, so
     * sleep together with strong still gives 100. There is no power-key override here.
     */
    private String getSpeed() {
        if (silent || sleep) {
            return "100";
        } else {
            if (strong) return "111";
            else return WindSpeedValue.get(windSpeed);
        }
    }

    /**
     * Sends 31 minus the temperature, so 26 gives 5 in 4 bits.
     */
    private String getTemp() {
        return AirHelper.int2String((31 - temperature), 4, true);
    }

    /**
     * Timer bits appear only on an air_time press with a positive count, scaled by 6, so 2 gives
     * 12.
     */
    private String getTimer() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 6, 8, true);
        } else {
            return "00000000";
        }
    }

    /**
     * The light bit is 0 on a power key press or when light is off. The sleep bit follows sleep
     * directly.
     */
    @Override
    public String getAirStatus() {
        String ret = new String(Code)
                .replace("{power:3}", getPower())
                .replace("{mode:4}", ModeValue.get(mode))
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{temp:4}", getTemp())
                .replace("{speed:3}", getSpeed())
                .replace("{direct:3}", getDirect())
                .replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000")
                .replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000")
                .replace("{light:1}", (getFuctionKey() == KeyFunction.power || !light) ? "0" : "1");

        // Spaces are removed so the 104-bit string and its length reach checksumReverse.
        ret = ret.replaceAll(" ", "");
        return AirHelper.checksumReverse(ret, ret.length());
    }
}
