/*
 * Builds the 104-bit frame for a protocol laid out like Air432, except that byte 12 ends in a
 * power-key bit instead of a light bit. It also has its own header and bit patterns. The
 * constructor sets those patterns, the timer steps and nine keys. getAirStatus fills Code from the
 * inherited state through the get helpers and tables, drops the spaces and returns
 * AirHelper.checksumReverse of the bits with their count.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air433 extends AirCondition {
    /**
     * getAirStatus writes {powerKey:1} as 0 on a power key press and 1 otherwise. The timer flag
     * sits in byte 9, and the last byte is fixed at zero.
     */
    private static final String Code = "11000100 11010011 01100100 10000000 00000000 00" +
            "{power:3}100 {mode:4}0000 " +
            "{temp:4}0000 {speed:3}{direct:3}{timer:1}0 " +
            "{timeroff} " +
            "{timeron} " +
            "0000000{powerKey:1} " +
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

    /**
     * up, mid and down are one-hot codes, and auto sets all three bits.
     */
    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "111");
            put(WindDirection.up, "100");
            put(WindDirection.mid, "010");
            put(WindDirection.down, "001");
        }
    };

    public Air433() {
        this.version = 1;
        this.feature.head = assignArray(458, 148);
        this.feature.zero = assignArray(46, 44);
        this.feature.one = assignArray(46, 102);
        this.feature.tail = assignArray(46, 102);
        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;
        this.feature.windDirect = true;
        // air_light is not offered, which matches the absence of a light field in Code.
        this.feature.functionKeys = new KeyFunction[]{
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time
        };
    }

    /**
     * The off timer is checked before the on timer. A timer with a positive count replaces the
     * power bits entirely, so power is only read when no timer is counting.
     */
    private String getPower() {
        if (timer == AirTimer.off && timerCount > 0) return "110";
        if (timer == AirTimer.on && timerCount > 0) return "101";
        if (!power) return "000";
        return "100";
    }

    /**
     * A power key press forces 010 ahead of silent, and silent forces 100 ahead of the speed
     * table.
     */
    private String getSpeed() {
        if (getFuctionKey() == KeyFunction.power) {
            return "010";
        }
        if (silent) {
            return "100";
        } else {
            return WindSpeedValue.get(windSpeed);
        }
    }

    /**
     * Sends 31 minus the temperature, so 18 gives 13. Only 16 to 31 fit the 4 bits.
     */
    private String getTemp() {
        return AirHelper.int2String((31 - temperature), 4, true);
    }

    /**
     * Nonzero only on an air_time press with a positive count. For example, a count of 4 times 6
     * gives 24 in 8 bits, and counts over 42 pass 255.
     */
    private String getTimer() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 6, 8, true);
        } else {
            return "00000000";
        }
    }

    /**
     * Each timer slot takes getTimer only when timer names it, so at most one of the two is
     * nonzero.
     */
    @Override
    public String getAirStatus() {
        String ret = new String(Code)
                .replace("{power:3}", getPower())
                .replace("{mode:4}", ModeValue.get(mode))
                .replace("{temp:4}", getTemp())
                .replace("{speed:3}", getSpeed())
                .replace("{direct:3}", DirectValue.get(windDirect))
                .replace("{timer:1}", (timer == AirTimer.none || timerCount <= 0) ? "0" : "1")
                .replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000")
                .replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000")
                .replace("{powerKey:1}", getFuctionKey() == KeyFunction.power ? "0" : "1");

        // The template's spaces must be stripped so the 104 bits and their length reach
        // checksumReverse.
        ret = ret.replaceAll(" ", "");
        return AirHelper.checksumReverse(ret, ret.length());
    }
}
