/*
 * Builds the Air421 frame by filling one template from the AirCondition state. getPower and
 * getLight let an active timer override the power and light state. The timer flag and the off and
 * on timer bytes come from timer, timerCount and the pressed key. Once the spaces are removed,
 * AirHelper.checksumReverse is applied over the full length of the frame.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air421 extends AirCondition {

    // 自由控制
    private final static String Code = "11000100 11010011 01100100 10000000 00000000 00{power:3}1{light:1}{saving:1} {mode:4}00{strong:1}0 {temp:4}0000 {speed:3}{windv:3}{timer:1}0 {timeroff} {timeron} 00000000 00000000";

    // 适用范围：自动<弱<中<强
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
            put(Mode.wet, "0100");
            put(Mode.hot, "1000");
            put(Mode.wind, "1110");
            put(Mode.auto, "0001");
            put(Mode.cold, "1100");
        }
    };


    public Air421() {
        this.version =  1;

        this.feature.head = assignArray(262, 156);
        this.feature.zero = assignArray(38, 36);
        this.feature.one = assignArray(38, 100);
        this.feature.tail = assignArray(38,100);

        this.feature.offTimerStep = 60;
        this.feature.onTimerStep = 60;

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
                KeyFunction.air_power_saving,
        };
    }

    private String getPower() {
        // An active timer with a positive count takes precedence over power: an off timer gives
        // "110" and an on timer gives "001". Only without such a timer does power choose between
        // "000" and "100".
        if(timer == AirTimer.off && timerCount>0){
            return "110";
        }
        if(timer == AirTimer.on && timerCount>0){
            return "001";
        }
        if (this.power == false) {
            return "000";
        }

        return "100";
    }

    private String getLight() {
        // Light is reported only when no timer mode is set and power is on; otherwise it is "0".
        if(timer != AirTimer.none){
            return "0";
        }
        if (this.power == false) {
            return "0";
        }

        return this.light ? "1": "0";
    }

    /**
     * 获得当前风速
     *
     */
    private String getSpeed() {
        // Sleep is checked before strong, so sleep wins when both are set.
        if (this.sleep == true) {
            return "100";
        }
        if (this.strong == true) {
            return "101";
        }

        return WindSpeedValue.get(this.windSpeed);
    }

    private String getTemp() {
        // Encodes 31 minus the temperature: 31 gives 0 and 24 gives 7, written into 4 bits.
        return AirHelper.int2String(31-this.temperature, 4,true);
    }

    /**
     * 当前电源状态 off 时间
     */
    private String getTimer() {
        if (getFuctionKey() != KeyFunction.air_time || timerCount <= 0) {
            return "00000000";
        }

        // The count is multiplied by 3. For example, timerCount 2 gives 6, written into 8 bits.
        return "" + AirHelper.int2String(this.timerCount*3, 8, true);
    }

    @Override
    public String getAirStatus() {
        String lstCode = new String(Code)
                .replace("{power:3}", this.getPower())
                .replace("{light:1}", this.getLight())
                .replace("{saving:1}", this.saving ? "1":"0")
                .replace("{strong:1}", this.strong? "1":"0")
                .replace("{mode:4}", ModeValue.get(this.mode))
                .replace("{temp:4}", this.strong ? "1111" : this.getTemp())
                .replace("{speed:3}", this.getSpeed())
                .replace("{windv:3}", this.windHorizontal ? "111":"000")
                ;

        // The flag is set by the power key, or by any timer mode other than none even when the
        // count is zero.
        if (getFuctionKey() == KeyFunction.power || timer != AirTimer.none) {
            lstCode = lstCode.replace("{timer:1}", "1");
        }else{
            lstCode = lstCode.replace("{timer:1}", "0");
        }

        // Only the slot matching the timer mode receives getTimer's value, and the other is
        // zeroed. getTimer itself is zero unless the air_time key is pressed with a positive
        // count.
        lstCode = lstCode
                .replace("{timeroff}", timer == AirTimer.off ? this.getTimer() : "00000000")
                .replace("{timeron}", timer == AirTimer.on ? this.getTimer() : "00000000")
                .replaceAll(" ", "");

        //这里重载为特殊的checksum 空调逆序
        lstCode = AirHelper.checksumReverse(lstCode, lstCode.length());

        return lstCode ;
    }
}
