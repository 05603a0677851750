/*
 * Encodes this model's state and returns the result of AirHelper.checksumReverse on it, the same
 * way as Air2002 but with no wind-direction field. getAirStatus fills the Code pattern with table
 * bits for temperature, wind speed and mode, writes the power state into two separate fields, and
 * removes the spaces. The constructor sets 17 as the minimum temperature and lists the function
 * keys offered.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air2003 extends AirCondition {
    /**
     * Power is written twice: {power:1} gets "1" when on and "0" when off, and {power:2} gets "01"
     * when on and "10" when off. The tokens differ after the colon, so neither replace touches the
     * other.
     */
    private final static String Code = "01010101 {temp:4}0000 00000110 00000000 {speed:2}00{mode:3}0 {power:1}000{power:2} 00001010 00000000 00000000 00000000 00000000";
    /**
     * Same 17 to 31 range as Air2002, so the minimum temperature is 17.
     */
    private final static SparseArray<String> TemperatureValue = new SparseArray<String>() {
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
    private final static HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "00");
            put(WindSpeed.level1, "10");
            put(WindSpeed.level2, "01");
            put(WindSpeed.level3, "11");
        }
    };
    private final static HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "101");
            put(Mode.cold, "010");
            put(Mode.hot, "100");
            put(Mode.wind, "001");
            put(Mode.wet, "110");
        }
    };

    public Air2003() {
        version = 1;
        feature.head = assignArray(280, 402);
        feature.zero = assignArray(56, 50);
        feature.one = assignArray(56, 140);
        feature.tail = assignArray(56, 140);
        // Matches the first key of TemperatureValue. Temperatures below 17 or above 31 have no
        // entry, and getAirStatus then throws NullPointerException from replace.
        feature.minTemperature = 17;

        feature.functionKeys = new KeyFunction[]{
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,

                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
        };
    }

    @Override
    public String getAirStatus() {
        // Temperature 17 with mode hot and power on writes "1000", "100", "1" and "01" into their
        // tokens.
        String str = new String(Code)
                .replace("{temp:4}", TemperatureValue.get(temperature))
                .replace("{speed:2}", WindSpeedValue.get(windSpeed))
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{power:1}", power ? "1" : "0")
                .replace("{power:2}", power ? "01" : "10")
                .replaceAll(" ", "");
        // The length passed is that of the space-free string, not of Code.
        return AirHelper.checksumReverse(str,str.length());
    }
}
