/*
 * Builds this model's transmission from the Code template. getAirStatus fills the power, mode,
 * temperature, fan, direction and timer fields from the inherited state and the current key. It
 * then strips the spaces and returns AirHelper.checksumReverse over the whole string, with nothing
 * added. Three private helpers test the same condition, the timer key being current with a
 * positive timerCount, so the power flag, timer flag and count fields change together.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air572 extends AirCondition {

    private final static String Code = "11000100 11010011 01100100 10000000 00000000 00{power:3}100 {mode:4}0000 {temp:4}0000 {speed:3}{direct:3}{timerflag:1}0" + " {timeroff} {timeron} 00000000 00000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "010");
            put(WindSpeed.level2, "110");
            put(WindSpeed.level3, "101");
        }
    };

    /**
     * Three-bit direction codes; auto sets all three bits.
     */
    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "111");
            put(WindDirection.up, "100");
            put(WindDirection.mid, "010");
            put(WindDirection.down, "001");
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

    public Air572() {
        version = 1;
        feature.head = assignArray(456, 152);
        feature.zero = assignArray(38, 39);
        feature.one = assignArray(38, 114);
        feature.tail = assignArray(38, 114);

        feature.windDirect = true;
        feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down,
                KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
                KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_sleep,
                KeyFunction.air_time};
    }

    /**
     * Under that condition the timer wins over power: on gives 101, and off or none gives 110.
     * Otherwise power off gives 000 and power on gives 100.
     */
    private String getPowerFlag() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            if (timer == AirTimer.on) {
                return "101";
            }
            return "110";
        } else if (!power) {
            return "000";
        }
        return "100";
    }

    private String getTemp() {
        // Counts down from 31, so 26 degrees encodes 5.
        return AirHelper.int2String(31 - temperature, 4, true);
    }

    private String getTimer() {
        // Scaled by 3, so timerCount 4 encodes 12. Without the timer key the field is eight zeros.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 3, 8, true);
        }
        return "00000000";
    }

    private String getTimerFlag() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "1";
        } else {
            return "0";
        }
    }

    @Override
    public String getAirStatus() {
        String tmp = new String(Code);
        tmp = tmp.replace("{power:3}", getPowerFlag());
        tmp = tmp.replace("{mode:4}", ModeValue.get(mode));
        tmp = tmp.replace("{temp:4}", getTemp());
        tmp = tmp.replace("{speed:3}", WindSpeedValue.get(windSpeed));
        tmp = tmp.replace("{direct:3}", DirectValue.get(windDirect));
        tmp = tmp.replace("{timerflag:1}", getTimerFlag());
        // Only the field matching timer gets the count; the other stays eight zeros.
        tmp = tmp.replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000");
        tmp = tmp.replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000");
        tmp = tmp.replaceAll(" ", "");
        StringBuilder sb = new StringBuilder(tmp);
        // The helper's return value for the full length is returned as is.
        return AirHelper.checksumReverse(sb, sb.length());
    }

}
