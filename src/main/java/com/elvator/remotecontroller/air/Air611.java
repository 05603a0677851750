/*
 * Encodes the state with two fixed layouts and no checksum. When the pressed key is power and
 * power is now off, getAirStatus returns the PowerOff string. Otherwise it fills Code with mode,
 * temperature and fan speed bits from the static tables. Only spaces are stripped, so the letter y
 * in PowerOff stays in the returned string.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air611 extends AirCondition {

    private static final String Code = "00000000 10001110 11111111 00000011 000{temp:5}  {speed:3}{mode:3}00 0001111";
    private static final String PowerOff = "00000000 10010111 11100000 00000000 00000000 00000000 0000000 y 00000000 10010001 11101011 00000011 00010011 01100000 0000011";

    private static final HashMap<WindSpeed, String> WindSpeedValue;

    static {
        WindSpeedValue = new HashMap<WindSpeed, String>() {
            {
                put(WindSpeed.auto,   "000");
                put(WindSpeed.level1, "010");
                put(WindSpeed.level2, "001");
                put(WindSpeed.level3, "101");
            }
        };
    }

    private static final HashMap<Mode, String> ModeValue;
    static {
        ModeValue = new HashMap<Mode, String>() {
            {
                put(Mode.auto, "000");
                put(Mode.cold, "100");
                put(Mode.hot, "001");
                put(Mode.wind, "110");
                put(Mode.wet,  "010");
            }
        };
    }

    public Air611() {
        version = 1;
        this.feature.head = assignArray(286, 962);
        this.feature.zero = assignArray(46, 44);
        this.feature.one = assignArray(46, 130);
        this.feature.section = assignArray(46, 1070, 286, 962);
        this.feature.tail = assignArray(46, 130);
        this.feature.functionKeys = new KeyFunction[]{
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical
        };
    }

    private String getTemp() {
        // The setting is passed unchanged and written five characters wide, so 24 is sent as 24.
        return AirHelper.int2String(temperature, 5, true);
    }

    @Override
    public String getAirStatus() {
        // Any other key, or power pressed while switching on, sends the full state from Code.
        if (getFuctionKey() == KeyFunction.power && !power) {
            return PowerOff.replaceAll(" ", "");
        }
        // Code has no direction or power field, so those settings do not change this string.
        return new String(Code).replace("{mode:3}", ModeValue.get(mode)).replace("{temp:5}", getTemp())
                .replace("{speed:3}", WindSpeedValue.get(windSpeed))
                .replaceAll(" ", "");
    }

}
