/*
 * Builds one string without a checksum from the code template. The template holds a fixed first
 * block, the letter x, and a second block with the state. getAirStatus fills that block from
 * getPower, the mode and temperature tables, getSpeed and getTimer, plus the strong and silent
 * flags. Only spaces are stripped, so x stays in the output. The constructor sets 60 as both timer
 * steps and 17 as the lowest temperature.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air671 extends AirCondition {

    private static final String code = "01000000 00000100 00000111 00100000 00000000 00000000 00000000 01100000 x 01000000 00000100 00000111 00100000 00000000 {power:3}0{mode:3}0 0{temp:4}100 00000001 1111{speed:4} 00010000 {timeron:12}{timeroff:12} {strong:1}0000{mute:1}00 00000000 00000001 00000000 01100000";
    /**
     * Covers 17 to 31 in four characters. A setting outside that range gives null from get, and
     * replace then throws NullPointerException.
     */
    private static final SparseArray<String> TemperatureValue;

    static {
        TemperatureValue = new SparseArray<String>() {
            {
                put(17, "1000");
                put(18, "0100");
                put(19, "1100");
                put(20, "0010");
                put(21, "1010");
                put(22, "0110");
                put(23, "1110");
                put(24, "0001");
                put(25, "1001");
                put(26, "0101");
                put(27, "1101");
                put(28, "0011");
                put(29, "1011");
                put(30, "0111");
                put(31, "1111");
            }
        };
    }

    private static final HashMap<WindSpeed, String> WindSpeedValue;

    static {
        WindSpeedValue = new HashMap<WindSpeed, String>() {
            {
                put(WindSpeed.auto, "0101");
                put(WindSpeed.level1, "1100");
                put(WindSpeed.level2, "1010");
                put(WindSpeed.level3, "1110");
            }
        };
    }

    private static final HashMap<Mode, String> ModeValue;
    static {
        ModeValue = new HashMap<Mode, String>() {
            {
                put(Mode.auto, "000");
                put(Mode.cold, "110");
                put(Mode.hot,  "001");
                put(Mode.wind, "011");
                put(Mode.wet,  "010");
            }
        };
    }

    public Air671() {
        version = 1;
        this.feature.head = assignArray(38, 154);
        this.feature.zero = assignArray(38, 38);
        this.feature.one = assignArray(38, 114);
        this.feature.interrup = assignArray(38, 878, 308, 154);
        this.feature.tail = assignArray(38, 114);
        this.feature.minTemperature = 17;

        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;

        this.feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
                KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_sleep, KeyFunction.air_time, KeyFunction.mute, KeyFunction.air_super};
    }

    /**
     * An off timer wins over an on timer, and either wins over the power flag. Timers with
     * timerCount 0 are ignored.
     */
    private String getPower() {
        if (timer == AirTimer.off && timerCount > 0) {
            return "101";
        }

        if (timer == AirTimer.on && timerCount > 0) {
            return "010";
        }

        if (!power) {
            return "000";
        }

        return "100";
    }

    private String getSpeed() {

        // Silent mode overrides the chosen fan speed, and the mute bit is set from the same flag.
        if (silent) {
            return "1100";
        }
        return WindSpeedValue.get(windSpeed);
    }

    private String getTimer() {
        // Writes timerCount times 30 in twelve characters, only when the timer key was pressed; so
        // 2 gives 60.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 30, 12, true);
        }

        // The default matches the value getAirStatus uses for the inactive timer, so both timer
        // fields hold it unless a timer is being set.
        return "000000000110";
    }

    @Override
    public String getAirStatus() {
        return new String(code).replace("{power:3}", getPower())
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{temp:4}", TemperatureValue.get(temperature))
                .replace("{speed:4}", getSpeed())
                .replace("{timeron:12}", timer == AirTimer.on ? getTimer() : "000000000110")
                .replace("{timeroff:12}", timer == AirTimer.off ? getTimer() : "000000000110")
                .replace("{strong:1}", strong ? "1" : "0")
                .replace("{mute:1}", !silent ? "0" : "1")
                .replaceAll(" ", "");
    }
}
