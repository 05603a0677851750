/*
 * Builds the bit string for one transmission of this model by filling the Code template.
 * getAirStatus replaces each placeholder with bits from the inherited state and the current
 * function key, strips the spaces and returns what AirHelper.checksumReverse makes of the whole
 * string. The constructor sets timing pairs and a step of 60 for both timers. It offers exactly
 * the keys that have a code in FunctionKeys, so the {key:5} lookup finds a value for every offered
 * key.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air531 extends AirCondition {

    private final static String Code = "11000100 11010011 01100100 10000000 00000000 00{power:3}100 {mode:4}0{sleep:1}0{digitalKey:1}" + " {temp:4}0000 {speed:3}{direct:3}00 {timeroff} {timeron} 11{powerKey:2}{flash:1}{anion:1}0{light:1}"
            + " 00{key:5}0";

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
            put(Mode.wet, "0100");
            put(Mode.hot, "1000");
            put(Mode.wind, "1110");
            put(Mode.auto, "0001");
            put(Mode.cold, "1100");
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
     * Holds the five-bit code of the current function key. If the current key has no entry here,
     * replace throws NullPointerException because the replacement would be null.
     */
    private static final HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
        {
            put(KeyFunction.power, "10000");
            put(KeyFunction.temp_up, "10100");
            put(KeyFunction.temp_down, "00100");
            put(KeyFunction.wind_amount, "11000");
            put(KeyFunction.wind_horizontal, "11100");
            put(KeyFunction.wind_vertical, "01100");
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

    public Air531() {
        version = 1;
        feature.head = assignArray(314, 150);
        feature.zero = assignArray(42, 38);
        feature.one = assignArray(42, 102);
        feature.tail = assignArray(42, 100);

        feature.offTimerStep = 60;
        feature.onTimerStep = 60;

        // Built from a HashMap key set, so the array follows hash order, not the order of the put
        // calls above.
        feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
    }

    /**
     * Pressing power always clears the light bit; for any other key the bit follows light.
     */
    private String getLight() {
        if (getFuctionKey() == KeyFunction.power) {
            return "0";
        }
        return light ? "1" : "0";
    }

    /**
     * Timer state takes precedence over power. An off timer with a positive count gives 110 and an
     * on timer gives 001, even when power is false.
     */
    private String getPower() {
        if (timer == AirTimer.off && timerCount > 0) {
            return "110";
        }
        if (timer == AirTimer.on && timerCount > 0) {
            return "001";
        }
        if (!power) {
            return "000";
        }
        return "100";
    }

    /**
     * Sleep wins over everything, then the power key forces 010. Only otherwise is windSpeed
     * looked up.
     */
    private String getSpeed() {
        if (sleep) {
            return "100";
        }
        if (getFuctionKey() == KeyFunction.power) {
            return "010";
        }
        return WindSpeedValue.get(windSpeed);
    }

    private String getTemp() {
        // Counts down from 31, so 26 degrees encodes 5. Any temperature above 31 passes a negative
        // value.
        return AirHelper.int2String(31 - temperature, 4, true);
    }

    private String getTimer() {
        // Filled only while the timer key is the current key. timerCount 2 encodes 12 in eight
        // bits; any other key sends eight zeros.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 6, 8, true);
        }
        return "00000000";
    }

    @Override
    public String getAirStatus() {
        String tmp = new String(Code);
        tmp = tmp.replace("{power:3}", getPower());
        tmp = tmp.replace("{mode:4}", ModeValue.get(mode));
        tmp = tmp.replace("{temp:4}", getTemp());
        tmp = tmp.replace("{sleep:1}", sleep ? "1" : "0");
        tmp = tmp.replace("{speed:3}", getSpeed());
        tmp = tmp.replace("{direct:3}", DirectValue.get(windDirect));
        tmp = tmp.replace("{digitalKey:1}", getFuctionKey() == KeyFunction.digital ? "1" : "0");
        tmp = tmp.replace("{light:1}", getLight());
        tmp = tmp.replace("{anion:1}", anion ? "1" : "0");
        tmp = tmp.replace("{flash:1}", isFlash() ? "1" : "0");
        // Only the field matching the timer direction carries the count; the other field stays
        // zero.
        tmp = tmp.replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000");
        tmp = tmp.replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000");
        tmp = tmp.replace("{powerKey:2}", getFuctionKey() == KeyFunction.power ? "11" : "00");
        tmp = tmp.replace("{key:5}", FunctionKeys.get(getFuctionKey()));
        tmp = tmp.replaceAll(" ", "");
        // Nothing is appended here. The value AirHelper.checksumReverse returns for the full
        // length is the result.
        return AirHelper.checksumReverse(tmp, tmp.length());
    }

}
