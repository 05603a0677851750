/*
 * Builds the Air412 frame by filling one template from the AirCondition state and stripping the
 * spaces. Unlike Air411, no check value is appended, and there are no timer, light or strong
 * slots. getSpeed reads getFuctionKey, so the pressed key must be set before getAirStatus runs.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air412 extends AirCondition {

    /**
     * Only the listed placeholders are filled; every other bit in the template is fixed.
     */
    private final static String Code = "11000001 01100000 {speed:3}{sleep:1}000{windv:1} {mode:3}0{temp:4} 0000000{comfort:1} 00000000";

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


    public Air412() {
        this.version =  1;

        this.feature.head = assignArray(788, 398);
        this.feature.zero = assignArray(52, 52);
        this.feature.one = assignArray(52, 148);
        this.feature.tail = assignArray(52,148);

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
                KeyFunction.air_comfort,
        };
    }

    /**
     * 获得当前风速
     */
    private String getSpeed() {
        // The power key sends "001" whatever the power state, ahead of sleep and wind mode. Sleep
        // and wind mode both send the level1 code.
        if (getFuctionKey() == KeyFunction.power) {
            return "001";
        }
        if (this.sleep == true) {
            return "110";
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
        // The temperature is an offset from 18: 18 gives 0 and 26 gives 8, written into 4 bits.
        return AirHelper.int2String(this.temperature - 18, 4,true);
    }

    @Override
    public String getAirStatus() {
        // A mode with no entry in ModeValue yields null, and String.replace then throws
        // NullPointerException.
        String lstCode = new String(Code)
                .replace("{speed:3}", this.getSpeed())
                .replace("{sleep:1}", this.sleep ? "1" : "0")
                .replace("{mode:3}", ModeValue.get(this.mode))
                .replace("{temp:4}", this.getTemp())
                .replace("{comfort:1}", this.comfort ? "1" : "0")   //舒适
                .replace("{windv:1}", this.windVertical ? "1" : "0")//左右摆风
                ;

        // The spaces only group the template, so they are removed to leave a bare bit string.
        return lstCode.replaceAll(" ", "") ;
    }
}
