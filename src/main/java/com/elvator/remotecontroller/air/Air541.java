/*
 * Builds the bit string for one transmission of this model from the Code template. getAirStatus
 * fills the power, mode, temperature, fan, direction, timer and light placeholders from the
 * inherited state and the current function key. It then strips the spaces, runs
 * AirHelper.checksumReverse over the full length and appends a final 0. The constructor sets
 * timing pairs, a step of 60 for both timers and the offered keys.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air541 extends AirCondition {
    /**
     * The template ends with a space, which replaceAll removes along with the rest.
     */
    private final static String Code = "11000100 11010011 01100100 10000000 00000000 00{power:3}100 {mode:4}0000 {temp:4}0000 {speed:3}{direct:3}{timer:1}0"
            + " {timeroff} {timeron} 0000000{light:1} 00000000 ";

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
            put(WindDirection.auto, "000");
            put(WindDirection.up, "010");
            put(WindDirection.mid, "110");
            put(WindDirection.down, "101");
        }
    };

    public Air541() {
        version = 1;
        feature.head = assignArray(304, 156);
        feature.zero = assignArray(42, 34);
        feature.one = assignArray(42, 108);
        feature.tail = assignArray(42, 104);

        feature.offTimerStep = 60;
        feature.onTimerStep = 60;

        feature.windDirect = true;
        feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
                KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_sleep, KeyFunction.air_time, KeyFunction.air_light };
    }

    /**
     * Timer state precedes power. An off timer with a positive count gives 110 and an on timer
     * gives 101, whatever power is.
     */
    private String getPower() {
        if (timer == AirTimer.off && timerCount > 0) {
            return "110";
        }
        if (timer == AirTimer.on && timerCount > 0) {
            return "101";
        }
        if (!power) {
            return "000";
        }
        return "100";
    }

    /**
     * Sleep takes priority, then the power key forces 010. Otherwise the windSpeed code is used.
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
        // Counts down from 31: 26 degrees gives 31 - 26 = 5.
        return AirHelper.int2String(31 - temperature, 4, true);
    }

    private String getTimer() {
        // The count is scaled by 3, so timerCount 2 encodes 6. Any key other than the timer key
        // sends zeros.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 3, 8, true);
        }
        return "00000000";
    }

    @Override
    public String getAirStatus() {
        String tmp = new String(Code);
        tmp = tmp.replace("{power:3}", getPower());
        tmp = tmp.replace("{mode:4}", ModeValue.get(mode));
        tmp = tmp.replace("{temp:4}", getTemp());
        tmp = tmp.replace("{speed:3}", getSpeed());
        // Pressing power sends 111 regardless of windDirect.
        tmp = tmp.replace("{direct:3}", getFuctionKey() == KeyFunction.power ? "111" : DirectValue.get(windDirect));
        // Set whenever a timer mode other than none has a positive count, whatever the current
        // key. The count fields below are filled only under the timer key.
        tmp = tmp.replace("{timer:1}", (timer != AirTimer.none && timerCount > 0) ? "1" : "0");
        tmp = tmp.replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000");
        tmp = tmp.replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000");
        // The power key clears the light bit; otherwise the bit mirrors light.
        tmp = tmp.replace("{light:1}", getFuctionKey() == KeyFunction.power ? "0" : light ? "1" : "0");
        tmp = tmp.replaceAll(" ", "");
        // A single 0 is appended after the checksummed string.
        return AirHelper.checksumReverse(tmp, tmp.length()) + "0";
    }

}
