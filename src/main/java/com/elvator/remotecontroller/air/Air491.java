/*
 * Fills a spaced binary template with the current state to build a 48-digit status frame for
 * another air-conditioner model. Several fields depend on which key triggered the send, read
 * through getFuctionKey(), so the same state can produce different frames for different keys.
 * getSpeed, getTimer and the lookup tables supply the placeholder values, and getAirStatus
 * substitutes them and then removes the spaces.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air491 extends AirCondition {
    /**
     * Each {name:n} marks n digits to substitute; {timer:1} and {timer:4} are different literal
     * strings, so replacing one leaves the other in place.
     */
    private static final String code = "11000001 01100000 {speed:3}{sleep:1}000{direct:1} {mode:3}{timer:1}{temp:4} {timer:4}00{flash:1}0 00000000";

    /**
     * Covers 18 to 30 degrees, matching the minTemperature of 18 set in the constructor.
     */
    private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {
        {
            put(18, "0000");
            put(19, "1000");
            put(20, "0100");
            put(21, "1100");
            put(22, "0010");
            put(23, "1010");
            put(24, "0110");
            put(25, "1110");
            put(26, "0001");
            put(27, "1001");
            put(28, "0101");
            put(29, "1101");
            put(30, "0011");

        }
    };

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "110");
            put(WindSpeed.level2, "010");
            put(WindSpeed.level3, "100");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "100");
            put(Mode.cold, "010");
            put(Mode.hot, "000");
            put(Mode.wind, "001");
            put(Mode.wet, "110");
        }
    };

    public Air491() {
        version = 1;

        feature.head = assignArray(788, 398);
        feature.zero = assignArray(52, 52);
        feature.one = assignArray(52, 148);
        feature.tail = assignArray(52, 148);

        // 15 is the largest value four binary digits can hold, and four is the width of {timer:4}.
        feature.maxTimerCount = 15;
        feature.minTemperature = 18;

        feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time,

                KeyFunction.air_flash_air,
        };
    }

    /**
     * The cases are checked in a fixed order and the first match wins: power off while the power
     * key is being sent, then sleep, strong and wind mode, and only then the speed table. For
     * example, sleep on with level3 gives "110" rather than "100".
     */
    private String getSpeed() {
        if (!power && getFuctionKey() == KeyFunction.power) {
            return "001";
        }
        if (sleep) {
            return "110";
        }
        if (strong) {
            return "100";
        }
        if (mode == Mode.wind) {
            return "110";
        }
        return WindSpeedValue.get(windSpeed);
    }

    private String getTemp() {
        return AirHelper.int2String(temperature - 18, 4, true);
    }

    private String getTimer() {

        // The count is sent only on the frame triggered by the timer key; other keys send zeros
        // here, while {timer:1} still shows whether a timer kind is set.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount, 4, true);
        }
        return "0000";
    }

    @Override
    public String getAirStatus() {

        String rv = new String(code).replace("{speed:3}", getSpeed())
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{direct:1}", getFuctionKey() == KeyFunction.wind_vertical ? "1" : "0")
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{timer:1}", timer == AirTimer.none ? "0" : "1")
                .replace("{temp:4}", TemperatureValue.get(temperature))
                .replace("{timer:4}", getTimer())
                .replace("{flash:1}", !flash ? "0" : "1")
                .replaceAll(" ", "");

        return rv;
    }
}
