/*
 * Builds the Air411 frame by filling one template from the AirCondition state and appending an
 * 8-bit value from getCrc. getAirStatus fills the same template twice, once for the frame and once
 * as getCrc's input. Because both use the same getter calls on unchanged state, the appended value
 * always matches the bits sent. getSpeed and getTimer also depend on the key from getFuctionKey.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;
import java.util.List;

public class Air411 extends AirCondition {

    /**
     * {timer:1} and {timer:4} are separate placeholders. replace matches the whole text including
     * the width, so each is filled independently.
     */
    private final static String Code = "11000001 01100000 {speed:3}{sleep:1}0000 {mode:3}{timer:1}{temp:4} {timer:4}0000 0000{strong:4} x 00000000 00000{light:1}00 000000{windv:1}{windh:1} 00000000 00000000 00000000 00000000";

    // 适用范围：自动<弱<中<强
    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "000");
            put(WindSpeed.level1, "110");
            put(WindSpeed.level2, "010");
            put(WindSpeed.level3, "100");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "100");
            put(Mode.cold, "010");
            put(Mode.hot, "000");
            put(Mode.wind, "001");
            put(Mode.wet, "110");
        }
    };

    public Air411() {
        this.version =  1;

        this.feature.head = assignArray(788, 398);
        this.feature.zero = assignArray(52, 52);
        this.feature.one = assignArray(52, 148);
        this.feature.interrup = assignArray(52, 705);
        this.feature.tail = assignArray(52,148);

        // 15 is the largest value that 4 bits can hold, which matches the 4-bit count written by
        // getTimer.
        this.feature.maxTimerCount = 15;
        this.feature.minTemperature = 18;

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
                KeyFunction.air_light,
                KeyFunction.air_super,
        };
    }


    /**
     * 获得当前风速
     */
    private String getSpeed() {
        // The order sets precedence: the power key with power off, then sleep, then strong, then
        // wind mode. Sleep and wind mode send the level1 code, and strong sends the level3 code.
        if (this.power == false && getFuctionKey() == KeyFunction.power) {
            return "001";
        }
        if (this.sleep == true) {
            return "110";
        }
        if (this.strong == true) {
            return "100";
        }
        // 送风模式强制风速为弱
        if (this.mode == Mode.wind) {
            return "110";
        }

        return WindSpeedValue.get(this.windSpeed);
    }

    /**
     * 确定当前温度并转换  18
     */
    private String getTemp() {
        // The temperature is encoded as an offset from 18. For example, 25 gives 7 and 18 gives 0,
        // each written into 4 bits by int2String.
        return AirHelper.int2String(this.temperature - 18, 4,true);
    }

    /**
     * 当前电源状态 off 时间
     */
    private String getTimer() {
        // The count is sent only for the air_time key with a positive timerCount; otherwise the
        // field is zero.
        if (getFuctionKey() != KeyFunction.air_time || timerCount <= 0) {
            return "0000";
        }

        return  "" + AirHelper.int2String(this.timerCount, 4, true);
    }

    /**
     * Splits the bits into 8-character groups and XORs them, starting from the third group, so the
     * first two template bytes are left out. For example, groups A, B, C and D give C xor D.
     */
    private String getCrc(String value) {
        List<String> lsts = AirHelper.getIntegerStrings(value, false, 8);

        String lstCrc = "00000000";

        for (int i = 2; i < lsts.size(); i++) {
            lstCrc = AirHelper.xor(lstCrc, lsts.get(i));
        }

        return lstCrc;
    }

    @Override
    public String getAirStatus() {
        // The 1-bit timer flag follows any timer mode other than none. The 4-bit count stays zero
        // unless getTimer's key and count test also passes.
        return new String(Code)
                .replace("{speed:3}", this.getSpeed())
                .replace("{sleep:1}", this.sleep ? "1" : "0")
                .replace("{mode:3}", ModeValue.get(this.mode))
                .replace("{timer:1}", this.timer != AirTimer.none ? "1" : "0")
                .replace("{temp:4}", this.getTemp())
                .replace("{timer:4}", this.getTimer())
                .replace("{strong:4}", this.strong ? "1001" : "0000")
                .replace("{light:1}", this.light ? "1" : "0")
                .replace("{windv:1}", this.windVertical ? "1" : "0")
                .replace("{windh:1}", this.windHorizontal ? "1" : "0")
                .replaceAll(" ", "")
                + this.getCrc(new String(Code)
                .replace("{speed:3}", this.getSpeed())
                .replace("{sleep:1}", this.sleep ? "1" : "0")
                .replace("{mode:3}", ModeValue.get(this.mode))
                .replace("{timer:1}", this.timer != AirTimer.none ? "1" : "0")
                .replace("{temp:4}", this.getTemp())
                .replace("{timer:4}", this.getTimer())
                .replace("{strong:4}", this.strong ? "1001" : "0000")
                .replace("{light:1}", this.light ? "1" : "0")
                .replace("{windv:1}", this.windVertical ? "1" : "0")
                .replace("{windh:1}", this.windHorizontal ? "1" : "0")
                .replaceAll(" ", ""));
    }
}
