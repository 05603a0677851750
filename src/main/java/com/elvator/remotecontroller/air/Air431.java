/*
 * Builds the 104-bit frame for one air-conditioner protocol from the inherited state fields. The
 * constructor fills feature with the header, zero, one and tail patterns, the timer steps and the
 * supported keys. getAirStatus then fills each placeholder of Code through the small get helpers
 * and lookup tables, strips the spaces, and hands the bit string with its length to
 * AirHelper.checksumReverse. Several fields depend on the key last pressed, as returned by
 * getFuctionKey, so the same state can yield different frames for different keys.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air431 extends AirCondition {
    /**
     * Once the spaces go, this is thirteen 8-bit groups: five fixed bytes, then 2 fixed bits, the
     * 3-bit power field and 3 fixed bits. Each {name:n} placeholder must be replaced by exactly n
     * characters, and {timeroff} and {timeron} by 8, to keep that length.
     */
    private static final String Code = "11000100 11010011 01100100 10000000 00000000 00" +
                                    "{power:3}100 {mode:4}0{sleep:1}0{digitalKey:1} " +
                                    "{temp:4}0000 {speed:3}{direct:3}00 " +
                                    "{timeroff} " +
                                    "{timeron} " +
                                    "11{powerKey:2}{flash:1}{anion:1}0{light:1} " +
                                    "00{key:5}0 ";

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
            put(WindDirection.up, "010");
            put(WindDirection.mid, "110");
            put(WindDirection.down, "101");
        }
    };

    /**
     * Five-bit key codes for {key:5}. wind_vertical and wind_direct share 01100, so both send the
     * same code. getAirStatus needs the current key to be in this map, since String.replace throws
     * NullPointerException on a null replacement.
     */
    private static final HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
        {

            put(KeyFunction.power, "10000");
            put(KeyFunction.temp_up, "10100");
            put(KeyFunction.temp_down, "00100");
            put(KeyFunction.wind_amount, "11000");
            put(KeyFunction.wind_horizontal, "11100");
            put(KeyFunction.wind_vertical, "01100");
            put(KeyFunction.wind_direct, "01100");
            put(KeyFunction.mode, "01000");
            put(KeyFunction.digital, "01010");
            put(KeyFunction.air_sleep, "10010");
            put(KeyFunction.air_time, "00010");
            put(KeyFunction.air_light, "10110");
            put(KeyFunction.air_flash_air, "11110");
            put(KeyFunction.air_anion, "01001");
            put(KeyFunction.air_aid_hot, "00110");
        }
    };

    public Air431() {
        this.version = 1;
        this.feature.head = assignArray(342, 126);
        this.feature.zero = assignArray(52, 44);
        this.feature.one = assignArray(52, 104);
        this.feature.tail = assignArray(52, 104);
        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;
        this.feature.windDirect = true;

        // The supported keys come out in HashMap iteration order, not in the order of the puts.
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
    }

    /**
     * A pending timer overrides the power flag, and the off timer is checked first. For example,
     * timer off with timerCount 2 gives 110 whatever power is.
     */
    private String getPower() {
        if(timer == AirTimer.off && timerCount > 0) return "110";
        if(timer == AirTimer.on && timerCount > 0) return "001";

        if(!power) return "000";
        return "100";
    }

    /**
     * Sleep wins over everything, then a power key press forces 010. Only when neither applies
     * does windSpeed pick from the table.
     */
    private String getSpeed() {
        if(sleep) return "100";
        if(getFuctionKey() == KeyFunction.power) return "010";
        return WindSpeedValue.get(windSpeed);
    }

    /**
     * Sends 31 minus the set temperature, so 24 becomes 7. Only temperatures 16 to 31 give 0 to
     * 15, the range that 4 bits can hold.
     */
    private String getTemp() {
        return AirHelper.int2String((31 - temperature), 4, true);
    }

    /**
     * Timer bits are sent only on an air_time press with a positive count. The count is scaled by
     * 6, so 3 becomes 18, and counts above 42 exceed the 255 that 8 bits can hold.
     */
    private String getTimer() {
        if(getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 6, 8, true);
        }else {
            return "00000000";
        }
    }

    /**
     * Only the timer slot matching the timer field gets getTimer's value; the other stays all
     * zero. digitalKey and powerKey are set only when that key is the one pressed.
     */
    @Override
    public String getAirStatus() {
        String ret = new String(Code)
                .replace("{power:3}", getPower())
                .replace("{mode:4}", ModeValue.get(mode))
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{digitalKey:1}", getFuctionKey() == KeyFunction.digital ? "1" : "0")
                .replace("{temp:4}", getTemp())
                .replace("{speed:3}", getSpeed())
                .replace("{direct:3}", DirectValue.get(windDirect))
                .replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000")
                .replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000")
                .replace("{powerKey:2}", getFuctionKey() == KeyFunction.power ? "11" : "00")
                .replace("{flash:1}", flash ? "1" : "0")
                .replace("{anion:1}", anion ? "1" : "0")
                .replace("{light:1}", light ? "1" : "0")
                .replace("{key:5}", FunctionKeys.get(getFuctionKey()));

        // The spaces only group the template for reading, and they must be gone before the length
        // is passed on.
        ret = ret.replaceAll(" ", "");
        return AirHelper.checksumReverse(ret, ret.length());
    }
}
