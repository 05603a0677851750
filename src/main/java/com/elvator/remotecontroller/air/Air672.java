/*
 * Chooses between two fixed layouts. Pressing the timer key sends CodeTimer filled with the timer
 * value, and any other key sends CodeNormal filled with temperature, fan speed and mode. The
 * letters x and y in the templates are not replaced and stay in the returned string, and no
 * checksum is added.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air672 extends AirCondition {

    /**
     * Each placeholder appears several times, and String.replace fills every occurrence with the
     * same value.
     */
    private static final String CodeNormal = "{temp:4}{speed:4} {temp:4}{speed:4} {mode:4}0000 {mode:4}0000 x {temp:4}{speed:4} {temp:4}{speed:4} {mode:4}0000 {mode:4}0000 y 00101111 00101111 01101100 01101100 x  00101111 00101111 01101100 01101100 x   ";
    private static final String CodeTimer = "{timeroff:4}{timeron:4} {timeroff:4}{timeron:4} 00001000 00001000 x {timeroff:4}{timeron:4} {timeroff:4}{timeron:4} 00001000 00001000 x {timeroff:4}{timeron:4} {timeroff:4}{timeron:4} 00001000 00001000";

    private static final HashMap<WindSpeed, String> WindSpeedValue;

    static {
        WindSpeedValue = new HashMap<WindSpeed, String>() {
            {
                put(WindSpeed.auto, "1111");
                put(WindSpeed.level1, "0100");
                put(WindSpeed.level2, "0010");
                put(WindSpeed.level3, "0110");
            }
        };
    }

    private static final HashMap<Mode, String> ModeValue;
    static {
        ModeValue = new HashMap<Mode, String>() {
            {
                put(Mode.wet, "1101");
                put(Mode.hot, "0011");
                put(Mode.wind, "0001");
                put(Mode.auto, "0111");
                put(Mode.cold, "0101");
            }
        };
    }

    public Air672() {
        version = 1;
        this.feature.head = assignArray(310, 304);
        this.feature.zero = assignArray(78, 78);
        this.feature.one = assignArray(78, 232);
        this.feature.interrup = assignArray(310, 304);
        this.feature.section = assignArray(310, 304, 78, 1230, 310, 304);
        this.feature.tail = assignArray(310, 304);

        // A count of 16 makes getTimer write 16 minus 16, which is 0.
        this.feature.maxTimerCount = 16;

        this.feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up, KeyFunction.temp_down, KeyFunction.wind_amount,
                KeyFunction.power, KeyFunction.mode, KeyFunction.wind_horizontal, KeyFunction.wind_vertical, KeyFunction.air_time};
    }

    private String getModeValue() {
        // The power key sends fixed mode and temperature values rather than the current ones.
        if (getFuctionKey() == KeyFunction.power) {
            return "0110";
        }

        return ModeValue.get(mode);
    }

    private String getTemp() {
        if (getFuctionKey() == KeyFunction.power) {
            return "1000";
        }

        // The setting is offset by 15 to fit four characters, so 26 is sent as 11.
        return AirHelper.int2String(temperature - 15, 4, true);
    }

    private String getTimer() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            // The count runs down from 16, so timerCount 3 gives 13; a zero count gives eight
            // zeros instead.
            return "" + AirHelper.int2String(16 - timerCount, 4, true);
        }

        return "00000000";
    }

    @Override
    public String getAirStatus() {
        String state = "";
        if (getFuctionKey() != KeyFunction.air_time) {
            state = new String(CodeNormal).replace("{temp:4}", getTemp())
                    .replace("{speed:4}", WindSpeedValue.get(windSpeed))
                    .replace("{mode:4}", getModeValue())
                    .replaceAll(" ", "");
        } else {
            state = new String(CodeTimer)
                    .replace("{timeroff:4}", timer == AirTimer.off ? getTimer() : "")
                    .replace("{timeron:4}", timer == AirTimer.on ? getTimer() : "")
                    .replaceAll(" ", "");
        }

        return state;
    }

}
