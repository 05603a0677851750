/*
 * Builds a status frame of sixteen 8-digit groups for another air-conditioner model from a spaced
 * template and appends a checksum from AirHelper.checksumReverse4. Besides the state fields, two
 * bits report the key that triggered the send. Helpers shape the power, temperature and timer
 * fields, and getAirStatus fills every placeholder and strips the spaces before the checksum is
 * taken.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air493 extends AirCondition {
    /**
     * {mode:1} is distinct from {mode:2}, and the two power and timer placeholders are also
     * distinct from each other, because replace matches the whole literal.
     */
    private static final String Code = "00000010 00000000 00101000 00000001 11000010 {power:2}{speed:2}{timerFlag:2}{mode:2} 0{temp:5}0{mode:1} " +
            "01100011 11000{power:1}00 000{timeroffFlag:5} 00010110 {timer:2}0{timerCount:7}0{sleep:1}0000 {direct:3}{directKey:1}0{timer:1}00 00000{powerOffKey:1}00 00000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "00");
            put(WindSpeed.level1, "01");
            put(WindSpeed.level2, "11");
            put(WindSpeed.level3, "10");
        }
    };

    /**
     * wind and auto both map to "00"; the {mode:1} bit is set only for auto, and that bit is what
     * tells them apart in the frame.
     */
    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.wet, "11");
            put(Mode.hot, "10");
            put(Mode.wind, "00");
            put(Mode.auto, "00");
            put(Mode.cold, "01");
        }
    };

    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "100");
            put(WindDirection.up, "111");
            put(WindDirection.mid, "101");
            put(WindDirection.down, "110");
        }
    };

    public Air493() {
        version = 1;

        feature.head = assignArray(288, 142);
        feature.zero = assignArray(37, 37);
        feature.one = assignArray(37, 111);
        feature.tail = assignArray(37, 111);


        feature.windDirect = true;
        feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time,
        };
    }

    /**
     * Off gives "10"; on gives "01" only when the power key triggered the send, and "00"
     * otherwise.
     */
    private String getPower() {
        if (!power) {
            return "10";
        }
        if (getFuctionKey() == KeyFunction.power) {
            return "01";
        }
        return "00";
    }

    private String getTemp() {
        // For example, 24 degrees is sent as 24 - 4 = 20 in five digits.
        return AirHelper.int2String(temperature - 4, 5, true);
    }

    private String getTimeCount() {
        if (timerCount > 0) {
            // Example: timerCount 3 gives (3 + 4) * 8 = 56, which is written in seven digits
            // before AirHelper.oppo is applied.
            return AirHelper.oppo(AirHelper.int2String((timerCount + 4) * 8, 7, true));
        }
        return "0000000";
    }

    private String getTimerFlag() {
        if (timer == AirTimer.off && timerCount > 0) {
            return "10";
        }
        if (timer == AirTimer.on && timerCount > 0) {
            return "01";
        }

        return "00";
    }

    /**
     * Only an off timer with a positive count sets this group; an on timer leaves it zero and is
     * marked by the "01" from getTimerFlag.
     */
    private String getTimerOffFlag() {
        if (timer == AirTimer.off && timerCount > 0) {
            return "10110";
        }

        return "00000";
    }

    @Override
    public String getAirStatus() {

        // The two key-driven bits work as follows: pressing power while power is false sets
        // {powerOffKey:1}, and wind_vertical or wind_direct sets {directKey:1}; every other key
        // leaves both at 0.
        String rv = new String(Code).
                replace("{power:2}", getPower())
                .replace("{speed:2}", WindSpeedValue.get(windSpeed))
                .replace("{timerFlag:2}", getTimerFlag())
                .replace("{mode:2}", ModeValue.get(mode))
                .replace("{temp:5}", getTemp())
                .replace("{mode:1}", mode == Mode.auto ? "1" : "0")
                .replace("{power:1}", power ? "1" : "0")
                .replace("{timeroffFlag:5}", getTimerOffFlag())
                .replace("{timer:2}", timerCount > 0 ? "11" : "00")
                .replace("{timerCount:7}", getTimeCount())
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{direct:3}", DirectValue.get(windDirect))
                .replace("{timer:1}", timerCount > 0 ? "1" : "0")
                .replace("{directKey:1}", getFuctionKey() == KeyFunction.wind_vertical || getFuctionKey() == KeyFunction.wind_direct ? "1" : "0")
                .replace("{powerOffKey:1}", getFuctionKey() == KeyFunction.power && !power ? "1" : "0")
                .replaceAll(" ", "");

        // Appended after the spaces are stripped, so the checksum covers only the template digits.
        rv += AirHelper.checksumReverse4(rv, 8);

        return rv;
    }
}
