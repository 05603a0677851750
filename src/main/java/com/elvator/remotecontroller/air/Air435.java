/*
 * Builds the 104-bit frame for a simpler protocol with a single power bit, no timer fields, and a
 * 3-bit key code in the last byte. The constructor sets the timing patterns, timer steps and the
 * supported keys taken from FunctionKeys. getAirStatus fills the state fields first, then chooses
 * the key code, strips spaces and returns AirHelper.checksumReverse of the bits with their length.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air435 extends AirCondition {
    /**
     * Bytes 9 to 11 are fixed, with no timer, light or flag fields. The last byte holds the 3-bit
     * key code followed by 000.
     */
    private static final String Code = "11000100 11010011 01100100 10000000 00000000 00" +
                                    "{power:1}00100 {mode:4}0000 " +
                                    "{temp:4}0000 {speed:3}{direct:3}00 " +
                                    "00000000 00000000 10100001 00" +
                                    "{key:3}000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "010");
            put(WindSpeed.level2, "110");
            put(WindSpeed.level3, "101");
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

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "0001");
            put(Mode.cold, "1100");
            put(Mode.hot, "1000");
            put(Mode.wind, "1110");
            put(Mode.wet, "0100");
        }
    };

    /**
     * wind_vertical and wind_direct share 011. Unless the power-while-on path applies, the pressed
     * key must be one of these seven, or the replace call receives null and throws
     * NullPointerException.
     */
    private static final HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
        {
            put(KeyFunction.power, "100");
            put(KeyFunction.temp_up, "101");
            put(KeyFunction.temp_down, "001");
            put(KeyFunction.wind_amount, "110");
            put(KeyFunction.wind_vertical, "011");
            put(KeyFunction.wind_direct, "011");
            put(KeyFunction.mode, "010");
        }
    };

    public Air435() {
        this.version = 1;
        this.feature.head = assignArray(342, 126);
        this.feature.zero = assignArray(50, 40);
        this.feature.one = assignArray(50, 104);
        this.feature.tail = assignArray(50, 104);
        this.feature.windDirect = true;
        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;

        // The keys follow HashMap iteration order, not the order of the puts.
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
    }

    private String getPower() {
        if(!power) return "0";
        return "1";
    }

    /**
     * There are no sleep, silent or power-key overrides; windSpeed alone picks the code.
     */
    private String getSpeed() {
        return WindSpeedValue.get(windSpeed);
    }

    /**
     * Sends 31 minus the temperature, so 22 gives 9. Only 16 to 31 fit 4 bits.
     */
    private String getTemp() {
        return AirHelper.int2String((31 - temperature), 4, true);
    }

    @Override
    public String getAirStatus() {
        String ret = new String(Code)
                .replace("{power:1}", getPower())
                .replace("{mode:4}", ModeValue.get(mode))
                .replace("{temp:4}", getTemp())
                .replace("{speed:3}", getSpeed())
                .replace("{direct:3}", DirectValue.get(windDirect));

        // Pressing power while power is true sends 010, the same code as mode, instead of the
        // table's 100. Pressing power while it is false sends 100.
        ret = ((power && getFuctionKey() == KeyFunction.power)) ? ret.replace("{key:3}", "010") : ret.replace("{key:3}", FunctionKeys.get(getFuctionKey()));
        ret = ret.replaceAll(" ", "");

        // The length passed is that of the space-free string, 104 when every placeholder is
        // filled.
        return AirHelper.checksumReverse(ret, ret.length());
    }
}
