/*
 * Builds the bit string for one transmission of this air-conditioner model. getAirStatus copies
 * the Code template and replaces each {name:width} placeholder with bits taken from the inherited
 * state and the current function key. It then strips the spaces and appends the
 * AirHelper.checksumReverse4 result. The constructor fills the inherited feature object with
 * timing pairs and the keys offered for this model. The private getters are used only by
 * getAirStatus.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air494 extends AirCondition {

    /**
     * The number after each colon is the width of the bits that replace that placeholder. The
     * spaces only group the bits for reading and are removed before the checksum is computed.
     */
    private final static String Code = "00000010 00000000 00101000 00000001 11000010 {power:2}{speed:2}{timerFlag:2}{mode:2} 0{temp:5}0{mode:1} 00100111 11000{power:1}00" +
            " 000{timeroffFlag:5} 00010110 {timer:2}0{timerCount:7}000000 1{direct:3}0{timer:1}00 00000{powerOffKey:1}00 00000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "00");
            put(WindSpeed.level1, "01");
            put(WindSpeed.level2, "11");
            put(WindSpeed.level3, "10");
        }
    };

    /**
     * wind and auto share 00 here; auto is told apart only by the {mode:1} bit that getAirStatus
     * sets.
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
            put(WindDirection.auto, "000");
            put(WindDirection.up, "111");
            put(WindDirection.mid, "011");
            put(WindDirection.down, "101");
        }
    };


    public Air494() {
        version = 1;
        feature.head = assignArray(300, 146);
        feature.zero = assignArray(40, 34);
        feature.one = assignArray(40, 108);
        feature.tail = assignArray(37, 108);

        feature.windDirect = true;
        feature.functionKeys = new KeyFunction[] { KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount, KeyFunction.power, KeyFunction.mode,
                KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_time };
    }

    /**
     * Off gives 10. On with the power key as the current key gives 01, and on with any other key
     * gives 00.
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
        // Offset by 4 before encoding in five bits, so 26 degrees is passed as 22.
        return AirHelper.int2String(temperature - 4, 5, true);
    }

    private String getTimeCount() {
        // With timerCount 2, c is 6, so 48 is encoded in seven bits and then passed through
        // AirHelper.oppo. A count of zero or less sends seven zeros.
        if (timerCount > 0) {
            int c = timerCount + 4;
            return AirHelper.oppo(AirHelper.int2String(c * 8, 7, true));
        }
        return "0000000";
    }

    private String getTimerFlag() {
        // The flag stays 00 whenever timerCount is not positive, even if a timer mode is chosen.
        if (timer == AirTimer.off && timerCount > 0) {
            return "10";
        }
        if (timer == AirTimer.on && timerCount > 0) {
            return "01";
        }
        return "00";
    }

    private String getTimerOffFlag() {
        if (timer == AirTimer.off && timerCount > 0) {
            return "10110";
        }
        return "00000";
    }

    @Override
    public String getAirStatus() {
        String tmp = new String(Code);
        tmp = tmp.replace("{power:2}", getPower());
        // A state missing from a map would make replace throw NullPointerException, because the
        // replacement would be null.
        tmp = tmp.replace("{speed:2}", WindSpeedValue.get(windSpeed));
        tmp = tmp.replace("{timerFlag:2}", getTimerFlag());
        tmp = tmp.replace("{mode:2}", ModeValue.get(mode));
        tmp = tmp.replace("{temp:5}", getTemp());
        tmp = tmp.replace("{mode:1}", mode == Mode.auto ? "1" : "0");
        tmp = tmp.replace("{power:1}", power ? "1" : "0");
        tmp = tmp.replace("{timeroffFlag:5}", getTimerOffFlag());
        tmp = tmp.replace("{timer:2}", timerCount > 0 ? "11" : "00");
        tmp = tmp.replace("{timerCount:7}", getTimeCount());
        tmp = tmp.replace("{direct:3}", DirectValue.get(windDirect));
        tmp = tmp.replace("{timer:1}", timerCount > 0 ? "1" : "0");
        // Set only when the power key is the current key and power is already false.
        tmp = tmp.replace("{powerOffKey:1}", (getFuctionKey() == KeyFunction.power && !power) ? "1" : "0");
        tmp = tmp.replaceAll(" ", "");
        // The result of AirHelper.checksumReverse4 over the stripped bits is appended after them.
        return tmp + AirHelper.checksumReverse4(tmp, 8);
    }

}
