/*
 * Builds a status string for another air-conditioner model from the inherited power, windVertical,
 * temperature, wind-speed and mode fields. The result has a literal "x" between its 8-digit
 * groups, so it is not made only of 0 and 1 characters, and whatever reads it has to accept that.
 * The constructor sets the feature value pairs, including the extra interrup sequence, and the key
 * list.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air472 extends AirCondition {
    private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {
        {
            put(17, "0001");
            put(18, "0010");
            put(19, "0011");
            put(20, "0100");
            put(21, "0101");
            put(22, "0110");
            put(23, "0111");
            put(24, "1000");
            put(25, "1001");
            put(26, "1010");
            put(27, "1011");
            put(28, "1100");
            put(29, "1101");
            put(30, "1110");
        }
    };

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "0100");
            put(WindSpeed.level1, "0111");
            put(WindSpeed.level2, "0110");
            put(WindSpeed.level3, "0101");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "0000");
            put(Mode.cold, "0010");
            put(Mode.hot, "0110");
            // auto and wind both map to "0000", and no other group depends on mode, so these two
            // modes produce the same string.
            put(Mode.wind, "0000");
            put(Mode.wet, "0011");
        }
    };

    public Air472() {
        version = 1;

        feature.head = assignArray(92, 954);
        feature.zero = assignArray(92, 258);
        feature.one = assignArray(92, 608);
        feature.tail = assignArray(92, 608);
        feature.interrup = assignArray(92, 3554, 92, 954);

        feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time,

        };
    }

    @Override
    public String getAirStatus() {
        StringBuilder rv = new StringBuilder();

        // These three fixed groups open every frame, whatever the state.
        rv.append("00011000");
        rv.append("x");
        rv.append("00100111");
        rv.append("x");
        rv.append("11110000");
        rv.append("x");

        // Both branches write exactly 8 bits. When power is off, the windVertical flag and the
        // temperature are not sent.
        if (!power) {
            rv.append("10000000");
        } else {
            rv.append(windVertical ? "1001" : "1000");
            // Temperatures outside 17 to 30 fall back to "1010", the code for 26; for example,
            // power on with vertical swing on at 24 degrees gives "10011000".
            rv.append(TemperatureValue.get(temperature, "1010"));
        }

        rv.append("x");
        // The last group joins four speed digits and four mode digits, giving 44 characters in
        // all: five 8-digit groups and four x separators.
        rv.append(WindSpeedValue.get(windSpeed));
        rv.append(ModeValue.get(mode));

        return rv.toString();
    }
}
