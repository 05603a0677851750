/*
 * Encodes this model's state as an 88-bit string and returns what AirHelper.checksumReverse makes
 * of it. getAirStatus fills the Code pattern from the inherited AirCondition fields, using the
 * lookup tables for temperature, wind speed, mode and wind direction, plus a 2-bit power field. It
 * then removes the grouping spaces before the helper call. The constructor marks wind direction as
 * supported and sets the minimum temperature to 17, the lowest key of the temperature table.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air2002 extends AirCondition {
    /**
     * Eleven 8-bit groups: the temperature nibble leads the second byte, speed and mode share the
     * fifth, and direction and the 2-bit power field share the sixth. The trailing space is
     * removed with the rest.
     */
    private final static String Code = "01010101 {temp:4}0000 00000100 00000000 {speed:2}00{mode:3}0 {direct:3}000{power:2} 00000000 00000000 00000000 00000000 00000000 ";
    /**
     * Keys run 17 to 31, one higher than Air2001's table, so the minimum temperature is 17.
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

        /**
         * Read only through the {direct:3} token; a windDirect value with no entry gives null, and
         * replace then throws NullPointerException.
         */
        private final static HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "100");
            put(WindDirection.up, "010");
            put(WindDirection.mid, "110");
            put(WindDirection.down, "001");
        }
    };

    public Air2002() {
        version = 1;
        this.feature.head = assignArray(262, 276);
        this.feature.zero = assignArray(40, 46);
        this.feature.one = assignArray(40, 136);
        this.feature.tail = assignArray(40, 136);
        this.feature.windDirect = true;
        this.feature.minTemperature = 17;
        this.feature.functionKeys = new KeyFunction[]{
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

        // For example, temperature 22, wind level1, mode cold, direction mid and power on fill the
        // tokens with "0110", "10", "010", "110" and "01"; power off would write "10".
        String str = new String(Code)
                .replace("{temp:4}", TemperatureValue.get(temperature))
                .replace("{speed:2}", WindSpeedValue.get(windSpeed))
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{direct:3}", DirectValue.get(windDirect))
                .replace("{power:2}", power ? "01" : "10")
                .replaceAll(" ", "");

        // The length is taken after the spaces are gone, so it counts only the 88 bits.
        return AirHelper.checksumReverse(str,str.length());
    }

}
