/*
 * Builds a 48-bit frame that carries both the settings and the code of the key just pressed, and
 * returns the result of AirHelper.checksumOppo on it. Temperature is not looked up but computed as
 * its offset above 16. The key code comes from FunctionKeys, except that power depends on the
 * power state. The constructor takes the offered function keys directly from FunctionKeys.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air2004 extends AirCondition {
    private final static String Code = "00000000  00000000 {key:5}000 {sleep:1}{power:1}{windh:2}{windv:1}{speed:2}0 {temp:4}0{mode:3} 10101011";
    private final static HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "00");
            put(WindSpeed.level1, "11");
            put(WindSpeed.level2, "01");
            put(WindSpeed.level3, "10");
        }
    };
    private final static HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.wet, "010");
            put(Mode.hot, "001");
            put(Mode.wind, "110");
            put(Mode.auto, "000");
            put(Mode.cold, "100");
        }
    };
    /**
     * Its key set also becomes feature.functionKeys, so adding an entry here both offers the key
     * and gives it a code.
     */
    private final static HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
        {
            put(KeyFunction.power, "11111");
            put(KeyFunction.temp_up, "10111");
            put(KeyFunction.temp_down, "00111");
            put(KeyFunction.wind_vertical, "00011");
            put(KeyFunction.wind_horizontal, "11011");

            put(KeyFunction.wind_amount, "01011");
            put(KeyFunction.mode, "01111");
            put(KeyFunction.air_sleep, "01101");
        }
    };

    public Air2004() {
        version = 1;
        this.feature.head = assignArray(538, 652);
        this.feature.zero = assignArray(48, 50);
        this.feature.one = assignArray(48, 146);
        this.feature.tail = assignArray(48, 146);

        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;

        // The array follows HashMap iteration order, not the order of the puts above.
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
    }

    private String getKey() {
        if (getFuctionKey() == KeyFunction.power) {
            // Power on sends "11111", the same as the map, and power off sends "01111".
            return power ? "11111" : "01111";
        }
        return FunctionKeys.get(getFuctionKey());
    }

    private String getTemp() {
        // Temperature 24 passes 8 to the helper, with width 4 and true as the third argument;
        // Air301 and Air302 pass false there.
        return AirHelper.int2String(temperature - 16, 4, true);
    }

    @Override
    public String getAirStatus() {
        // The vertical bit is inverted: windVertical true writes "0". windHorizontal true writes
        // "10" and false writes "01".
        String str = new String(Code)
                .replace("{key:5}", getKey())
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{power:1}", power ? "1" : "0")
                .replace("{windh:2}", windHorizontal ? "10" : "01")
                .replace("{windv:1}", windVertical ? "0" : "1")
                .replace("{speed:2}", WindSpeedValue.get(windSpeed))
                .replace("{temp:4}", getTemp())
                .replace("{mode:3}", ModeValue.get(mode))
                .replaceAll(" ", "");
        return AirHelper.checksumOppo(str, true);
    }
}
