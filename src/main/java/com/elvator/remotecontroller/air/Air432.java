/*
 * Builds the 104-bit frame for another air-conditioner protocol with the same fixed opening bytes
 * and the same mode and speed tables as Air431, but with different later bytes. The constructor
 * sets the feature timings, the timer steps and a fixed list of ten keys. getAirStatus fills Code
 * from the inherited state, removes the spaces and returns AirHelper.checksumReverse of the
 * result. There is no key-code field, so the pressed key only shows in the speed, timer and light
 * bits.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air432 extends AirCondition {
    /**
     * Byte 9 carries {timer:1}, which is set when a timer is chosen with a positive count. Byte 12
     * holds only the light bit, and the last byte is fixed at zero.
     */
    private static final String Code = "11000100 11010011 01100100 10000000 00000000 00" +
            "{power:3}100 {mode:4}0000 " +
            "{temp:4}0000 {speed:3}{direct:3}{timer:1}0 " +
            "{timeroff} " +
            "{timeron} " +
            "0000000{light:1} " +
            "00000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "010");
            put(WindSpeed.level2, "110");
            put(WindSpeed.level3, "101");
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
     * Here up, mid and down are one-hot codes, unlike Air431's 010, 110 and 101.
     */
    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "111");
            put(WindDirection.up, "100");
            put(WindDirection.mid, "010");
            put(WindDirection.down, "001");
        }
    };

    public Air432() {
        this.version = 1;
        this.feature.head = assignArray(312, 146);
        this.feature.zero = assignArray(40, 48);
        this.feature.one = assignArray(40, 122);
        this.feature.tail = assignArray(40, 122);
        this.feature.onTimerStep = 60;
        this.feature.offTimerStep = 60;
        this.feature.windDirect = true;
        this.feature.functionKeys = new KeyFunction[]{
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time,
                KeyFunction.air_light
        };
    }

    /**
     * The off timer wins over the on timer. An on timer with a count gives 101 here, not the 001
     * of Air431.
     */
    private String getPower() {
        if (timer == AirTimer.off && timerCount > 0) return "110";
        if (timer == AirTimer.on && timerCount > 0) return "101";
        if (!power) return "000";
        return "100";
    }

    /**
     * A power key press forces 010 before silent is even checked. silent then overrides windSpeed
     * with 100.
     */
    private String getSpeed() {
        if (getFuctionKey() == KeyFunction.power) {
            return "010";
        }
        if (silent) {
            return "100";
        } else {
            return WindSpeedValue.get(windSpeed);
        }
    }

    /**
     * Sends 31 minus the temperature in 4 bits, so 20 gives 11.
     */
    private String getTemp() {
        return AirHelper.int2String((31 - temperature), 4, true);
    }

    /**
     * Nonzero only on an air_time press with timerCount above 0. The count times 6 fills 8 bits,
     * so 5 gives 30.
     */
    private String getTimer() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            return "" + AirHelper.int2String(timerCount * 6, 8, true);
        } else {
            return "00000000";
        }
    }

    /**
     * The light bit is cleared on a power key press even when light is on. The timer flag is 0 for
     * AirTimer.none or a count of 0 or below.
     */
    @Override
    public String getAirStatus() {
        String ret = new String(Code)
                .replace("{power:3}", getPower())
                .replace("{mode:4}", ModeValue.get(mode))
                .replace("{temp:4}", getTemp())
                .replace("{speed:3}", getSpeed())
                .replace("{direct:3}", DirectValue.get(windDirect))
                .replace("{timer:1}", (timer == AirTimer.none || timerCount <= 0) ? "0" : "1")
                .replace("{timeroff}", timer == AirTimer.off ? getTimer() : "00000000")
                .replace("{timeron}", timer == AirTimer.on ? getTimer() : "00000000")
                .replace("{light:1}", (getFuctionKey() == KeyFunction.power || !light) ? "0" : "1");

        // Removing the spaces yields the 104-character string whose length goes to
        // checksumReverse.
        ret = ret.replaceAll(" ", "");
        return AirHelper.checksumReverse(ret, ret.length());
    }
}
