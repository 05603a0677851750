/*
 * Builds this model's 40-bit frame as a string of '0' and '1' characters. getAirStatus takes the
 * Code pattern and replaces each {name:width} token with bits for the current mode, power flag,
 * temperature and wind speed inherited from AirCondition. It then strips the spaces, which only
 * group the pattern into bytes. No checksum is added. The constructor fills feature with the
 * values and function keys this model offers.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air2001 extends AirCondition {
    /**
     * Each token is replaced by exactly as many bits as the number after its colon, so 4+3+1 bits,
     * 4+2+2 bits and three literal bytes give 40 bits.
     */
    private final static String Code = "{powerKey:4}{mode:3}{power:1} {temp:4}{speed:2}00 00110000 00000000 01010101";
    /**
     * Only keys 16 to 30 exist; temperature 24 looks up "1001". Any other temperature gives null,
     * and String.replace then throws NullPointerException.
     */
    private final static SparseArray<String> TemperatureValue = new SparseArray<String>() {
        {
            put(16, "1000");
            put(17, "0100");
            put(18, "1100");
            put(19, "0010");
            put(20, "1010");
            put(21, "0110");
            put(22, "1110");
            put(23, "0001");
            put(24, "1001");
            put(25, "0101");
            put(26, "1101");
            put(27, "0011");
            put(28, "1011");
            put(29, "0111");
            put(30, "1111");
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
            put(Mode.auto, "001");
            put(Mode.cold, "000");
            put(Mode.hot, "110");
            put(Mode.wind, "010");
            put(Mode.wet, "100");
        }
    };

    public Air2001() {
        version = 1;
        feature.head = assignArray(774, 392);
        feature.zero = assignArray(50, 48);
        feature.one = assignArray(50, 150);
        feature.tail = assignArray(56, 150);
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
        // The power token becomes "1100" only when the pressed function key is power; every other
        // key, temp_up included, sends "0011".
        return new String(Code)
                .replace("{powerKey:4}", getFuctionKey() == KeyFunction.power ? "1100" : "0011")
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{power:1}", power ? "1" : "0")
                .replace("{temp:4}", TemperatureValue.get(temperature))
                .replace("{speed:2}", WindSpeedValue.get(windSpeed))
                .replaceAll(" ", "");
    }
}
