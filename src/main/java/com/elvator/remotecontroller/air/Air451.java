/*
 * Builds a 72-bit frame for a different protocol from table lookups on the inherited state. The
 * constructor sets the timing patterns, a minimum temperature of 17 and seven keys, and sets no
 * timer steps. getAirStatus fills code, strips the spaces and returns the bit string as it is,
 * without the checksumReverse step the Air43x classes apply.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air451 extends AirCondition {
    /**
     * Three variable bytes are followed by six fixed ones. Byte 1 packs mode, power and the
     * windVertical bit, and byte 3 holds the speed and the power-key flag.
     */
    private static  final String code = ""
            +"{mode:2}0{power:1}0{windv:1}01 "
            +"{temp:6}00 "
            +"{speed:2}0{powerKey:1}0000 "
            +"11111111 00000000 00000000 00000000 00000000 00110000";

    /**
     * Only 17 to 30 are mapped, so the minimum temperature is 17.
     */
    private static final SparseArray<String> TemperatureValue = new SparseArray<String>()
    {
        {
            put(17, "010110");
            put(18, "110110");
            put(19, "001110");
            put(20, "101110");
            put(21, "011110");
            put(22, "111110");
            put(23, "000001");
            put(24, "100001");
            put(25, "010001");
            put(26, "110001");
            put(27, "001001");
            put(28, "101001");
            put(29, "011001");
            put(30, "111001");
        }
    };

    /**
     * Speed codes are 2 bits here, unlike the 3-bit codes of the Air43x classes.
     */
    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "00");
            put(WindSpeed.level1, "11");
            put(WindSpeed.level2, "01");
            put(WindSpeed.level3, "10");
        }
    };

    /**
     * wind and auto share 01, so the frame cannot tell them apart.
     */
    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.wet, "10");
            put(Mode.hot, "11");
            put(Mode.wind, "01");
            put(Mode.auto, "01");
            put(Mode.cold, "00");
        }
    };

    public Air451() {
        this.version = 1;
        this.feature.head = assignArray(796, 398);
        this.feature.zero = assignArray(42, 58);
        this.feature.one = assignArray(42, 156);
        this.feature.tail = assignArray(42, 156);
        // This matches the lowest key of TemperatureValue. A temperature outside 17 to 30 makes
        // SparseArray.get return null, and the replace call then throws NullPointerException.
        this.feature.minTemperature = 17;

        this.feature.functionKeys = new KeyFunction[] {
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical
        };
    }

    /**
     * Each field comes straight from a table or a flag. The power-key bit is 1 only when power is
     * the key pressed.
     */
    @Override
    public String getAirStatus() {
        String ret = new String(code)
                .replace("{mode:2}", ModeValue.get(mode))
                .replace("{power:1}", power ? "1" : "0")
                .replace("{temp:6}", TemperatureValue.get(temperature))
                .replace("{windv:1}", windVertical ? "1" : "0")
                .replace("{speed:2}", WindSpeedValue.get(windSpeed))
                .replace("{powerKey:1}", getFuctionKey() == KeyFunction.power ? "1" : "0");

        ret = ret.replaceAll(" ", "");

        // The bits are returned without any checksum step.
        return ret;
    }
}
