/*
 * Builds a fixed Code prefix followed by a checksummed state block filled from LongCode. getKey
 * picks a byte for the key just pressed, and getTemp maps the setting through TemperatureValue.
 * getPower and getTimer encode an active on or off timer, or sleep. The block goes through
 * AirHelper.checksumOppo before the space-stripped prefix is put in front of it.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air651 extends AirCondition {

    private static final String Code = "10000000 00001000 00000000 00000010 11111101 11111111 00000000 00110011 11001100 01001001 10110110";
    private static final String LongCode = "{key:8} 00{temp:5}0 {sleep} {sleep:1}000 {timeroff:12} {timeron:12} {power:3}0 {mode:3}0{speed:3}0 1000{power:1}011 00000000 00000000";

    /**
     * Only 17 to 30 are mapped, so the minimum temperature is 17.
     */
    private static final SparseArray<String> TemperatureValue;
    static {
        TemperatureValue = new SparseArray<String>() {
            {
                put(17, "10001");
                put(18, "01001");
                put(19, "11001");
                put(20, "00101");
                put(21, "10101");
                put(22, "01101");
                put(23, "11101");
                put(24, "00011");
                put(25, "10011");
                put(26, "01011");
                put(27, "11011");
                put(28, "00111");
                put(29, "10111");
                put(30, "01111");
            }
        };
    }

    private static final HashMap<WindSpeed, String> WindSpeedValue;

    static {
        WindSpeedValue = new HashMap<WindSpeed, String>() {
            {
                put(WindSpeed.auto, "101");
                put(WindSpeed.level1, "010");
                put(WindSpeed.level2, "110");
                put(WindSpeed.level3, "001");
            }
        };
    }

    private static final HashMap<Mode, String> ModeValue;
    static {
        ModeValue = new HashMap<Mode, String>() {
            {
                put(Mode.wet, "101");
                put(Mode.hot, "011");
                put(Mode.wind, "100");
                put(Mode.auto, "111");
                put(Mode.cold, "110");
            }
        };
    }

    private static final HashMap<KeyFunction, String> FunctionKeys;
    static {
        FunctionKeys = new HashMap<KeyFunction, String>() {
            {
                put(KeyFunction.temp_up, "00100010");
                put(KeyFunction.temp_down, "11000010");
                put(KeyFunction.wind_vertical, "10000001");
                put(KeyFunction.wind_amount, "01000010");
                put(KeyFunction.mode, "10000010");
                put(KeyFunction.power, "11001000");
                put(KeyFunction.air_time, "01000100");
                put(KeyFunction.air_sleep, "00000000");
            }
        };
    }

    public Air651() {
        version = 1;
        this.feature.head = assignArray(298, 148);

        this.feature.zero = assignArray(37, 37);
        this.feature.one = assignArray(37, 112);
        this.feature.tail = assignArray(37, 112);
        this.feature.minTemperature = 17;
        // The offered keys are exactly FunctionKeys' keys, in HashMap order rather than the order
        // in which they are put.
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[]{});
    }

    private String getKey() {
        if (getFuctionKey() == KeyFunction.air_sleep) {
            // The sleep key sends one of two bytes depending on whether sleep is now on.
            return sleep ? "10001100" : "00000000";
        }

        // A key absent from FunctionKeys gives null, and the replace in getAirStatus then throws
        // NullPointerException.
        return FunctionKeys.get(getFuctionKey());
    }

    private String getPower() {
        // Checks run in order: an off timer wins over an on timer, which wins over sleep. A timer
        // with timerCount 0 counts as none.
        if (timer == AirTimer.off && timerCount > 0) {
            return "100";
        }

        if (timer == AirTimer.on && timerCount > 0) {
            return "010";
        }

        if (sleep) {
            return "001";
        }

        return "000";
    }

    private String getTemp() {
        // Pressing power while switching off sends a fixed value in place of the temperature.
        if (!power && getFuctionKey() == KeyFunction.power) {
            return "10000";
        }
        // SparseArray.get returns null outside 17 to 30, which the caller's replace cannot accept.
        return TemperatureValue.get(temperature);
    }

    private String getTimer() {
        // A time is written only when the timer key itself was pressed; other keys send zeros even
        // with a timer set.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            // The count is multiplied by 30 and written in twelve characters, so timerCount 4
            // gives 120.
            return "" + AirHelper.int2String(timerCount * 30, 12, true);
        }

        return "000000000000";
    }

    @Override
    public String getAirStatus() {
        String state = new String(LongCode);

        // {sleep} and {sleep:1} are different strings, so replacing the first leaves the second
        // for the next step.
        state = state.replace("{key:8}", getKey())
                .replace("{temp:5}", getTemp())
                .replace("{sleep}", sleep ? "00100101" : "00000000")
                .replace("{sleep:1}", sleep ? "1" : "0");

        // Only the field of the active timer type gets the time, and the other stays zero.
        if (timer == AirTimer.off && timerCount > 0) {
            state = state.replace("{timeroff:12}", getTimer());
        } else {
            state = state.replace("{timeroff:12}", "000000000000");
        }

        if (timer == AirTimer.on && timerCount > 0) {
            state = state.replace("{timeron:12}", getTimer());
        } else {
            state = state.replace("{timeron:12}", "000000000000");
        }

        state = state
                .replace("{power:3}", getPower())
                .replace("{speed:3}", WindSpeedValue.get(windSpeed))
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{power:1}", !power ? "0" : "1").replaceAll(" ", "");

        // Only the state block is checksummed; the Code prefix is added afterwards unchanged.
        state = AirHelper.checksumOppo(state, false);

        return (Code.replaceAll(" ", "") + state);
    }
}
