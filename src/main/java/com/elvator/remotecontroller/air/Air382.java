/*
 * Builds the bit string an Air382 remote sends for the current air-conditioner state. getAirStatus
 * chooses between two templates. The short frame's direction, speed, mode and temperature slots
 * come from DirectValue and the private getters. The long frame is used only when the air_time key
 * is pressed with a positive timerCount, and its slots come from getTimer and the timer field. The
 * getters read state inherited from AirCondition and the key from getFuctionKey, so both must be
 * set before getAirStatus runs. Spaces are then stripped and the result goes through
 * AirHelper.checksumOppo.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air382 extends AirCondition {

    /**
     * Each placeholder names its slot and its width in bits. The spaces only group the bits and
     * are removed before the checksum.
     */
    private final static String code = "111{direct:2}{speed:3} {mode:4}{temp:4}  01010100";
    /**
     * The long frame replaces the whole short frame, so it carries no mode, speed, temperature or
     * direction slots, only the off-timer count and one timer flag.
     */
    private final static String LongCode = "{timeroff:12}0000  00000000 01010000 1001{timer:1}011 10101011";

    // 温度设置
    private final static SparseArray<String> TemperatureValue = new SparseArray<String>() {
        {
            // Only 18 to 31 are mapped. The minimum temperature is 18, and getTemp limits the
            // temperature to this range before the lookup.
            put(18, "0111");
            put(19, "1011");
            put(20, "0011");
            put(21, "1101");
            put(22, "0101");
            put(23, "1001");
            put(24, "0001");
            put(25, "1110");
            put(26, "0110");
            put(27, "1010");
            put(28, "0010");
            put(29, "1100");
            put(30, "0100");
            put(31, "1000");
        }
    };

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "111");
            put(WindSpeed.level1, "001");
            put(WindSpeed.level2, "101");
            put(WindSpeed.level3, "011");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.wet, "1010");
            put(Mode.hot, "1100");
            put(Mode.wind, "1110");
            // Mode.wind and Mode.auto share "1110", so the frame carries no difference between
            // these two modes.
            put(Mode.auto, "1110");
            put(Mode.cold, "0110");
        }
    };



    // 转向 - 设置风向
    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "01");
            put(WindDirection.up, "11");
            put(WindDirection.mid, "10");
            // mid and down both map to "10", so these two directions produce the same frame.
            put(WindDirection.down, "10");
        }
    };

    public Air382() {
        this.version =  1;

        this.feature.head = assignArray(342, 126);
        this.feature.zero = assignArray(52, 44);
        this.feature.one = assignArray(52, 104);
        this.feature.tail = assignArray(52,104);

        this.feature.windDirect = true;
        // 18 matches the lowest key in TemperatureValue.
        this.feature.minTemperature = 18;

        this.feature.functionKeys = new KeyFunction[]{
                KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_time
        };
    }

    /**
     * 获得当前的模式
     */
    private String getModer() {
        // The power-off code replaces the mode only when the power key triggered the frame and
        // power is now false; in every other case the current mode's code is sent.
        if (this.power == false && getFuctionKey() == KeyFunction.power) {
            return "1111";
        }

        return ModeValue.get(this.mode);
    }

    /**
     * 获得当前风速
     *
     */
    private String getSpeed() {
        // The checks run in order: the power key beats saving, and saving beats strong. The power
        // key and saving both send "010", whatever the power state.
        if (getFuctionKey() == KeyFunction.power) {
            return "010";
        }
        if (this.saving == true) {
            return "010";
        }
        if (this.strong == true) {
            return "110";
        }

        return WindSpeedValue.get(this.windSpeed);
    }

    /**
     * 获得当前温度 18-31 转换
     *
     */
    private String getTemp() {
        if (this.power == false && getFuctionKey() == KeyFunction.power) {
            return "1110";
        }

        // Temperatures outside 18 to 31 are limited to that range (see TemperatureValue).
        return TemperatureValue.get(Math.max(18, Math.min(31, this.temperature)));
    }

    /**
     * 当前电源状态 off 时间
     *
     */
    private String getTimer() {
        // Outside the air_time key, or with a count of zero or less, the slot is all zeros.
        if (getFuctionKey() != KeyFunction.air_time || timerCount <= 0) {
            return "000000000000";
        }

        // The count is scaled by 30 before encoding. For example, timerCount 4 gives 120, written
        // into 12 bits by int2String.
        return AirHelper.int2String(this.timerCount * 30, 12, true);
    }


    @Override
    public String getAirStatus() {
        String lstCode;
        boolean loop = false;

        // getTimer uses the same test, so the long branch always receives the computed count and
        // never the zero string.
        if (getFuctionKey() != KeyFunction.air_time || timerCount <= 0) {
            lstCode = new String(code)
                    .replace("{direct:2}", DirectValue.get(this.windDirect))
                    .replace("{speed:3}", this.getSpeed())
                    .replace("{mode:4}", this.getModer())
                    .replace("{temp:4}", this.getTemp())
            ;
        } else {
            lstCode = new String(LongCode)
                    .replace("{timeroff:12}", this.getTimer())
                    .replace("{timer:1}", this.timer == AirTimer.off ? "1" : "0")
            ;
            // loop tells checksumOppo that the long frame is being processed.
            loop = true;
        }

        // Spaces must be removed first so that checksumOppo sees only the bits.
        lstCode = lstCode.replaceAll(" ", "");
        //这里重载为特殊的checksum
        lstCode = AirHelper.checksumOppo(lstCode, loop);

        return lstCode;
    }
}
