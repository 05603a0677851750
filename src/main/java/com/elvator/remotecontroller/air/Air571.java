/*
 * Builds this model's transmission by filling the Code template from the inherited state and the
 * current key. getAirStatus checksums the result with AirHelper.checksumReverse and returns that
 * frame twice, with an x between the copies. Mode and fan speed each go into two fields: the main
 * codes come from the maps, and the extra bits from getExtraMode and getExtraSpeed. Among the
 * models here, only this constructor sets feature.interrup, and it passes four values instead of
 * two.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air571 extends AirCondition {

    private final static String Code = "11000100 11010011 01100100 10000000 00000000 00000" +
            "{power:1}00 000{mode:2}010 {temp:4}0000 0{mode:1}01100 {speed:3}{direct:2}{speed:2}" +
            " 00000000 {timeoff} {timeon} {timerflag:3}00000 00001{comfort:1}{sleep:1}0" +
            " 00000000 00000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "100");
            put(WindSpeed.level2, "010");
            put(WindSpeed.level3, "001");
        }
    };

    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "1111");
            put(WindDirection.up, "1001");
            put(WindDirection.mid, "0101");
            put(WindDirection.down, "0011");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "00");
            put(Mode.cold, "11");
            put(Mode.hot, "10");
            put(Mode.wind, "00");
            put(Mode.wet, "01");
        }
    };

    public Air571() {
        version = 1;
        feature.head = assignArray(304, 152);
        feature.zero = assignArray(37, 37);
        feature.one = assignArray(37, 114);
        feature.interrup = assignArray(38, 1350, 304, 152);
        feature.tail = assignArray(37, 114);
        feature.windDirect = true;
        feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down,
                KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
                KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_sleep,
                KeyFunction.air_time, KeyFunction.air_comfort};
    }

    /**
     * hot gives 00 and wet gives 01; auto, cold and wind all give 11.
     */
    private String getExtraMode() {
        if (mode == Mode.hot) {
            return "00";
        } else if (mode == Mode.wet) {
            return "01";
        } else {
            return "11";
        }
    }

    /**
     * Gives 1 only when the fan is on auto and the fan-amount key is the current key. Any other
     * key or speed gives 0.
     */
    private String getExtraSpeed() {
        if (windSpeed == WindSpeed.auto && getFuctionKey() == KeyFunction.wind_amount) {
            return "1";
        }
        return "0";
    }

    private String getTemp() {
        // Offset from 16, so 26 degrees encodes 10.
        return AirHelper.int2String(temperature - 16, 4, true);
    }

    private String getTimer() {
        // timerCount 2 encodes 6. Without the timer key the field is eight zeros.
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 3, 8, true);
        }
        return "00000000";
    }

    /**
     * Under the timer key with a positive count, an on timer gives 101. Any other timer value,
     * including none, gives 110. In every other case the flag is 000.
     */
    private String getTimerFlag() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            if (timer == AirTimer.on) {
                return "101";
            }
            return "110";
        } else {
            return "000";
        }
    }

    @Override
    public String getAirStatus() {
        String tmp = new String(Code);
        tmp = tmp.replace("{power:1}", power ? "1" : "0");
        tmp = tmp.replace("{mode:2}", ModeValue.get(mode));
        tmp = tmp.replace("{temp:4}", getTemp());
        tmp = tmp.replace("{mode:1}", getExtraMode());
        tmp = tmp.replace("{speed:3}", WindSpeedValue.get(windSpeed));
        tmp = tmp.replace("{direct:2}", DirectValue.get(windDirect));
        tmp = tmp.replace("{speed:2}", getExtraSpeed());
        tmp = tmp.replace("{timeoff}", timer == AirTimer.off ? getTimer() : "00000000");
        tmp = tmp.replace("{timeon}", timer == AirTimer.on ? getTimer() : "00000000");
        tmp = tmp.replace("{timerflag:3}", getTimerFlag());
        tmp = tmp.replace("{comfort:1}", comfort ? "1" : "0");
        tmp = tmp.replace("{sleep:1}", sleep ? "1" : "0");
        tmp = tmp.replaceAll(" ", "");
        // The string is wrapped in a StringBuilder for the StringBuilder form of
        // AirHelper.checksumReverse, and the returned text becomes the new builder.
        StringBuilder sb = new StringBuilder(tmp);
        sb = new StringBuilder(AirHelper.checksumReverse(sb, sb.length()));
        // frame is captured as a String before the append. The result is therefore the checksummed
        // frame, an x, then an identical copy of that frame.
        String frame = sb.toString();
        return sb.append("x").append(frame).toString();
    }

}
