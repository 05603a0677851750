/*
 * Produces the bit string for one air-conditioner protocol. The constructor fills the inherited
 * feature with its assignArray values, the direction flag and the offered keys. getAirStatus turns
 * the inherited mode, temperature, fan speed, direction and power fields into bits by swapping
 * each placeholder in the Code template for a table entry or helper result. It then strips the
 * spaces and passes the result through AirHelper.checksumOppo.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air573 extends AirCondition {

    /**
     * Each {name:n} placeholder marks a field n characters wide; the spaces only aid reading and
     * are stripped before the checksum.
     */
    private static final String Code = "1111{direct:2}{speed:2} {mode:3}{power:1}{temp:4} 10101000";
    private static final HashMap<WindSpeed, String> WindSpeedValue;

    static {
        WindSpeedValue = new HashMap<WindSpeed, String>() {
            {
                put(WindSpeed.auto, "11");
                put(WindSpeed.level1, "10");
                put(WindSpeed.level2, "10");
                put(WindSpeed.level3, "01");
            }
        };
    }

    private static final HashMap<WindDirection, String> DirectValue;

    static {
        DirectValue = new HashMap<WindDirection, String>() {
            {
                put(WindDirection.auto, "01");
                put(WindDirection.up, "11");
                put(WindDirection.mid, "11");
                put(WindDirection.down, "10");
            }
        };
    }

    private static final HashMap<Mode, String> ModeValue;
    static {
        ModeValue = new HashMap<Mode, String>() {
            {
                put(Mode.auto, "111");
                put(Mode.cold, "011");
                put(Mode.hot, "110");
                put(Mode.wind, "001");
                put(Mode.wet, "101");
            }
        };
    }

    public Air573() {
        version = 1;
        feature.head = assignArray(552, 660);
        feature.zero = assignArray(48, 134);
        feature.one = assignArray(48, 306);
        feature.tail = assignArray(48, 658, 48, 658);

        feature.windDirect = true;

        feature.functionKeys = new KeyFunction[]{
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
        // The field holds 32 minus the setting, so 26 is sent as 6 in four characters.
        return AirHelper.int2String(32 - temperature, 4, true);
    }

    @Override
    public String getAirStatus() {
        // Each placeholder occurs once, so each replace fills one field. A value missing from a
        // lookup table makes get return null, and replace then throws NullPointerException. Power
        // is inverted: on gives 0.
        return AirHelper.checksumOppo(new String(Code).replace("{mode:3}", ModeValue.get(mode)).replace("{temp:4}", getTemp()).
                        replace("{speed:2}", WindSpeedValue.get(windSpeed)).
                        replace("{direct:2}", DirectValue.get(windDirect)).
                        replace("{power:1}", power ? "0" : "1").
                        replaceAll(" ", ""), false
        );
    }
}
