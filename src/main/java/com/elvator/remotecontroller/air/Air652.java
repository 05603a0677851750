/*
 * Produces a fixed Code prefix followed by a state block built from LongCode and checksummed with
 * AirHelper.checksumOppo. getKey chooses the byte for the pressed key, with special bytes for the
 * mode key in wet and wind modes. getTemp, getPower and getTimer supply the temperature, timer or
 * sleep state, and time fields. The four-character mode and three-character speed come from the
 * static tables.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air652 extends AirCondition {

    /**
     * The trailing space is removed along with the others when the prefix is added.
     */
    private static final String Code = "10000000 00001000 00000000 00000010 11111101 11111111 00000000 00110011 11001100 01001001 10110110 ";
    private static final String LongCode = "{key:8} 00{temp:5}0 {sleep} {sleep:1}000 {timeroff:12} {timeron:12} {power:3}0 {mode:4}{speed:3}0 1000{power:1}111 00000000 00000000 00000000 11000000";

    private static final HashMap<WindSpeed, String> WindSpeedValue;

    static {
        WindSpeedValue = new HashMap<WindSpeed, String>() {
            {
                put(WindSpeed.auto, "101");
                put(WindSpeed.level1, "010");
                put(WindSpeed.level2, "110");
                put(WindSpeed.level3, "001");
            }
        };
    }

    private static final HashMap<Mode, String> ModeValue;
    static {
        ModeValue = new HashMap<Mode, String>() {
            {
                put(Mode.wet, "1001");
                put(Mode.hot, "0110");
                put(Mode.wind, "0001");
                put(Mode.auto, "1110");
                put(Mode.cold, "1100");
            }
        };
    }

    private static final HashMap<KeyFunction, String> FunctionKeys;
    static {
        FunctionKeys = new HashMap<KeyFunction, String>() {
            {
                put(KeyFunction.temp_up, "00100010");
                put(KeyFunction.temp_down, "11000010");
                put(KeyFunction.wind_vertical, "10000001");
                put(KeyFunction.wind_amount, "01000010");
                put(KeyFunction.mode, "11001000");
                put(KeyFunction.power, "11001000");
                put(KeyFunction.air_time, "01000100");
                put(KeyFunction.air_sleep, "00000000");
            }
        };
    }

    public Air652() {
        version = 1;

        this.feature.head = assignArray(298, 148);
        this.feature.zero = assignArray(38, 42);
        this.feature.one = assignArray(38, 110);
        this.feature.tail = assignArray(37, 112);
        this.feature.functionKeys = FunctionKeys.keySet().toArray(new KeyFunction[]{});
    }

    private String getKey() {
        if (getFuctionKey() == KeyFunction.air_sleep) {
            // The sleep key always sends this byte here, whatever the sleep state.
            return "00000000";
        }

        // The mode key sends its own byte when the new mode is wet or wind; other modes use the
        // table.
        if (getFuctionKey() == KeyFunction.mode && mode == Mode.wet) {
            return "10001110";
        }

        if (getFuctionKey() == KeyFunction.mode && mode == Mode.wind) {
            return "01001010";
        }

        return FunctionKeys.get(getFuctionKey());
    }

    private String getPower() {
        // Priority is off timer, then on timer, then sleep. A zero timerCount counts as no timer.
        if (timer == AirTimer.off && timerCount > 0) {
            return "100";
        }

        if (timer == AirTimer.on && timerCount > 0) {
            return "010";
        }

        if (sleep) {
            return "001";
        }

        return "000";
    }

    private String getTemp() {
        // The real setting, five characters wide, is sent only in modes other than wet, wind and
        // auto, and only when power was not the key pressed. Otherwise a fixed value takes its
        // place.
        if (mode != Mode.wet && mode != Mode.wind && mode != Mode.auto && getFuctionKey() != KeyFunction.power) {
            return AirHelper.int2String(temperature, 5, true);
        }

        return "10000";
    }

    private String getTimer() {
        if (getFuctionKey() == KeyFunction.air_time && timerCount > 0) {
            // The count is multiplied by 30 and written in twelve characters, so 3 gives 90; other
            // keys send zeros.
            return "" + AirHelper.int2String(timerCount * 30, 12, true);
        }

        return "000000000000";
    }

    @Override
    public String getAirStatus() {
        String state = new String(LongCode);

        state = state.replace("{key:8}", getKey())
                .replace("{temp:5}", getTemp())
                .replace("{sleep}", sleep ? "00100101" : "00000000")
                .replace("{sleep:1}", sleep ? "1" : "0")
                .replace("{timeroff:12}", timer == AirTimer.off ? getTimer()
                        : "000000000000")
                .replace("{timeron:12}", timer == AirTimer.on ? getTimer()
                        : "000000000000")
                .replace("{power:3}", getPower())
                .replace("{speed:3}", WindSpeedValue.get(windSpeed))
                .replace("{mode:4}", ModeValue.get(mode))
                .replace("{power:1}", !power ? "0" : "1").replaceAll(" ", "");


        // Only the state block is checksummed; the prefix is prepended after.
        state = AirHelper.checksumOppo(state, false);

        return (Code.replaceAll(" ", "") + state);
    }

}
