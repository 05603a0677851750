/*
 * Builds a 104-bit frame for this model and appends AirHelper.checksum of it. getAirStatus fills
 * the Code pattern from the inherited state and the pressed function key. Lookup tables give
 * speed, mode, direction, timer type and key code. Flags such as comfort, sleep and saving become
 * single bits, and temperature and timer hours come from AirHelper.int2String. The timer count
 * goes into either the off fields or the on fields, depending on timer. Spaces are removed before
 * the checksum, which is computed over the final bit string.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air301 extends AirCondition {
    /**
     * Thirteen 8-bit groups once the spaces go. {power:1} and {powerKey:1} are different tokens,
     * so replacing one leaves the other intact.
     */
    private final static String Code = "10100110 {temp:4}{direct:3}0 {power:3}00000 0{timer:2}000{comfort:1}{wet:1} 0{power:1}0{powerKey:1}0000 {speed:3}0{timeroffHour:4} {silent:1}{strong:1}0{timeroffMint:4}0 {mode:3}0{timeronHour:4} {sleep:1}00{timeronMint:4}0 0{light:1}000000 {saving:1}0000000  0{flash:1}000000 000{key:5}";
    private final static HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "101");
            put(WindSpeed.level1, "011");
            put(WindSpeed.level2, "010");
            put(WindSpeed.level3, "001");
        }
    };

    private final static HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "000");
            put(Mode.cold, "001");
            put(Mode.hot, "100");
            put(Mode.wind, "110");
            put(Mode.wet, "010");
        }
    };
    private final static HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "110");
            put(WindDirection.up, "001");
            put(WindDirection.mid, "011");
            put(WindDirection.down, "101");
        }
    };
    /**
     * The map receives 16 puts but holds 15 keys, because air_comfort is put twice with the same
     * code. temp_up, wind_vertical, wind_direct and air_power_saving all share "00000", so the key
     * field alone does not tell them apart.
     */
    private final static HashMap<KeyFunction, String> FunctionKeys = new HashMap<KeyFunction, String>() {
        {
            put(KeyFunction.temp_up, "00000");
            put(KeyFunction.temp_down, "00001");
            put(KeyFunction.wind_amount, "00100");
            put(KeyFunction.power, "00101");
            put(KeyFunction.mode, "00110");

            put(KeyFunction.wind_vertical, "00000");
            put(KeyFunction.wind_direct, "00000");

            put(KeyFunction.air_comfort, "00111");
            put(KeyFunction.air_super, "01000");
            put(KeyFunction.air_sleep, "01011");
            put(KeyFunction.air_time, "01101");
            put(KeyFunction.air_light, "10101");
            put(KeyFunction.air_comfort, "00111");
            put(KeyFunction.air_flash_air, "10011");
            put(KeyFunction.air_power_saving, "00000");
            put(KeyFunction.air_wet, "01001");
        }
    };


    private final static HashMap<AirTimer, String> TimerFlag = new HashMap<AirTimer, String>() {
        {
            put(AirTimer.none, "00");
            put(AirTimer.off, "01");
            put(AirTimer.on, "10");
        }
    };


    public Air301() {
        version = 1;
        this.feature.head = assignArray(268, 268, 268, 392);
        this.feature.zero = assignArray(50, 50);
        this.feature.one = assignArray(50, 148);
        this.feature.tail = assignArray(50, 3410);
        // The range 16 to 31 keeps getTemp's offset between 0 and 15, which fits its 4-bit field.
        this.feature.minTemperature = 16;
        this.feature.maxTemperature = 31;
        this.feature.windDirect = true;
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[0]);
    }

    /**
     * Gives 1 only when power is on, the pressed key is none of air_time, air_wet, air_flash_air
     * or air_comfort, and isLight() holds.
     */
    private boolean forceLight() {
        if (!power) return false;
        switch (getFuctionKey()) {
            case air_time:
            case air_wet:
            case air_flash_air:
            case air_comfort:
                return false;
        }
        return isLight();
    }

    private String getKey() {
        if (getFuctionKey() == KeyFunction.power) {
            // Power on sends "00101", as the map does; power off sends "00110", the code the map
            // gives mode.
            return power ? "00101" : "00110";
        }
        return FunctionKeys.get(getFuctionKey());
    }

    private String getTemp() {
        return AirHelper.int2String(temperature - 16, 4, false);
    }

    private String getTimerHour() {
        // timerCount 5 passes 2 here and gets "1111" from getTimerMint because 5 is odd;
        // timerCount 4 gives 2 and "0000".
        return AirHelper.int2String(timerCount / 2, 4, false);
    }

    private String getTimerMint() {
        return timerCount % 2 == 1 ? "1111" : "0000";
    }


    @Override
    public String getAirStatus() {
        // {power:3} is the inverse of {power:1}: power on writes "000" and "1", and power off
        // writes "111" and "0". {powerKey:1} is 1 only for a power press while power is off.
        String str = new String(Code)
                .replace("{temp:4}", getTemp())
                .replace("{direct:3}", DirectValue.get(windDirect))
                .replace("{power:3}", power ? "000" : "111")

                .replace("{timer:2}", TimerFlag.get(timer))
                .replace("{comfort:1}", comfort ? "1" : "0")
                .replace("{wet:1}", wet ? "1" : "0")
                .replace("{power:1}", power ? "1" : "0")
                .replace("{powerKey:1}", (!power && getFuctionKey() == KeyFunction.power) ? "1" : "0")

                .replace("{speed:3}", WindSpeedValue.get(windSpeed))
                .replace("{silent:1}", silent ? "1" : "0")
                .replace("{strong:1}", strong ? "1" : "0")
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{flash:1}", flash ? "1" : "0")
                .replace("{saving:1}", saving ? "1" : "0")
                .replace("{light:1}", forceLight() ? "1" : "0")
                .replace("{mode:3}", ModeValue.get(mode))
                .replace("{key:5}", getKey());

        // Exactly one timer pair receives the count. The other pair, or both when timer is none,
        // is filled with zeros so that no token is left in the string.
        if (timer == AirTimer.off) {
            str = str.replace("{timeroffHour:4}", getTimerHour())
                    .replace("{timeroffMint:4}", getTimerMint());
        } else {
            str = str.replace("{timeroffHour:4}", "0000")
                    .replace("{timeroffMint:4}", "0000");
        }

        if (timer == AirTimer.on) {
            str = str.replace("{timeronHour:4}", getTimerHour())
                    .replace("{timeronMint:4}", getTimerMint());
        } else {
            str = str.replace("{timeronHour:4}", "0000")
                    .replace("{timeronMint:4}", "0000");

        }
        str = str.replaceAll(" ", "");
        // The checksum is taken over the space-free 104 bits with 0 as its second argument, and
        // its result is appended after the last byte.
        return str + AirHelper.checksum(str, 0);
    }
}
