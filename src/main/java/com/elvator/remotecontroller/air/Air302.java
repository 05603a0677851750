/*
 * Builds a 64-bit frame and appends AirHelper.checksum of it, much like Air301 but with a 4-bit
 * key code beside the temperature and fewer flags. getAirStatus fills the pattern in three stages:
 * first the fixed settings, then the timer fields chosen by timer, then mode and sleep. It then
 * removes the spaces and appends the checksum. The constructor takes the offered function keys
 * from FunctionKeys.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air302 extends AirCondition {
    /**
     * Eight 8-bit groups once the spaces go; the key code fills the second half of the byte that
     * starts with the temperature.
     */
    private final static String Code = "10100101 {temp:4}{key:4} {direct:2}100000 {timer:2}000000 00{comfort:1}0{timeroffHour:4} {speed:2}0{timeroffMint:4}0 {mode:3}0{timeronHour:4} 0{sleep:1}0{timeronMint:4}0";

    private final static HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "00");
            put(WindSpeed.level1, "11");
            put(WindSpeed.level2, "10");
            put(WindSpeed.level3, "01");
        }
    };

    private final static HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "000");
            put(Mode.cold, "001");
            put(Mode.hot, "011");
            put(Mode.wind, "100");
            put(Mode.wet, "010");
        }
    };

    private final static HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "11");
            put(WindDirection.up, "01");
            put(WindDirection.mid, "00");
            put(WindDirection.down, "10");
        }
    };

        /**
         * air_aid_hot shares "0001" with power, and wind_vertical shares "1101" with wind_direct,
         * so the key field alone does not separate them.
         */
        private final static HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
        {
            put(KeyFunction.temp_up, "0110");
            put(KeyFunction.temp_down, "0111");
            put(KeyFunction.wind_amount, "0011");
            put(KeyFunction.power, "0001");
            put(KeyFunction.mode, "0010");

            put(KeyFunction.air_sleep, "1000");
            put(KeyFunction.air_time, "1001");
            put(KeyFunction.air_aid_hot, "0001");

            put(KeyFunction.wind_vertical, "1101");
            put(KeyFunction.wind_direct, "1101");
        }
    };

    public Air302() {
        version = 1;
        this.feature.head = assignArray(270, 270, 266, 394);
        this.feature.zero = assignArray(48, 52);
        this.feature.one = assignArray(48, 148);
        this.feature.tail = assignArray(50, 3410);
        this.feature.windDirect = true;
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
    }

    private String getKey() {
        if (getFuctionKey() == KeyFunction.power) {
            // Power off sends "0000", which no map entry uses.
            return power ? "0001" : "0000";
        }
        return FunctionKeys.get(getFuctionKey());
    }

    private String getTemp() {
        // Temperature 16 gives offset 0 and 26 gives 10. No minTemperature or maxTemperature is
        // set here.
        return AirHelper.int2String(temperature - 16, 4, false);
    }


    @Override
    public String getAirStatus() {
        String str = new String(Code)
                .replace("{temp:4}", getTemp())
                .replace("{key:4}", getKey())
                .replace("{direct:2}", DirectValue.get(windDirect))
                .replace("{comfort:1}", comfort ? "1" : "0")
                .replace("{speed:2}", WindSpeedValue.get(windSpeed));

        // The timer flag is written directly: "01" for off, "10" for on and "00" otherwise.
        // timerCount 3 under an off timer puts 1 in the off hour field and "1111" in the off
        // minute field, and both on fields become "0000".
        if (timer == AirTimer.off) {
            str = str.replace("{timer:2}", "01")
                    .replace("{timeroffHour:4}", AirHelper.int2String(timerCount / 2, 4, false))
                    .replace("{timeroffMint:4}", timerCount % 2 == 1 ? "1111" : "0000")
                    .replace("{timeronHour:4}", "0000")
                    .replace("{timeronMint:4}", "0000");
        } else if (timer == AirTimer.on) {
            str = str.replace("{timer:2}", "10")
                    .replace("{timeronHour:4}", AirHelper.int2String(timerCount / 2, 4, false))
                    .replace("{timeronMint:4}", timerCount % 2 == 1 ? "1111" : "0000")
                    .replace("{timeroffHour:4}", "0000")
                    .replace("{timeroffMint:4}", "0000");
        } else {
            str = str.replace("{timer:2}", "00")
                    .replace("{timeronHour:4}", "0000")
                    .replace("{timeronMint:4}", "0000")
                    .replace("{timeroffHour:4}", "0000")
                    .replace("{timeroffMint:4}", "0000");
        }
        // Mode and sleep are replaced last, and every token must be gone before the spaces are
        // removed and the checksum is computed over the 64 bits.
        str = str.replace("{mode:3}", ModeValue.get(mode))
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replaceAll(" ", "");
        return str + AirHelper.checksum(str, 0);
    }
}
