/*
 * Builds the Air422 frame from one template, in the same way as Air421 but without light, saving
 * or strong slots, and with a 3-bit wind direction taken from DirectValue. getPower lets an active
 * timer override power. The timer flag needs both a timer mode and a positive count. After the
 * spaces are removed, AirHelper.checksumReverse is applied over the whole frame.
 */
package com.elvator.remotecontroller.air;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air422 extends AirCondition {

    // 自由控制
    private final static String Code = "11000100 11010011 01100100 10000000 00000000 11{power:3}100 {mode:4}0000 {temp:4}0000 {speed:3}{direct:3}{timer:1}0 {timeroff} {timeron} 00000000 00000000";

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

    /**
     * Each direction has its own 3-bit code, so all four remain distinct in the frame.
     */
    private static final HashMap<WindDirection, String> DirectValue = new HashMap<WindDirection, String>() {
        {
            put(WindDirection.auto, "000");
            put(WindDirection.up, "100");
            put(WindDirection.mid, "110");
            put(WindDirection.down, "101");
        }
    };

    public Air422() {
        this.version =  1;

        this.feature.head = assignArray(300, 156);
        this.feature.zero = assignArray(38, 38);
        this.feature.one = assignArray(38, 114);
        this.feature.tail = assignArray(38,114);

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
        };
    }

    private String getPower() {
        // An active timer with a positive count takes precedence over power. The on-timer code
        // here is "101", not Air421's "001".
        if(timer == AirTimer.off && timerCount>0){
            return "110";
        }
       else if(timer == AirTimer.on && timerCount>0){
            return "101";
        }

        if (this.power == false) {
            return "000";
        }

        return "100";
    }

    /**
     * 获得当前风速
     *
     */
    private String getSpeed() {
        // Sleep overrides the chosen fan speed; the map is used only when sleep is off.
        if (this.sleep == true) {
            return "100";
        }

        return WindSpeedValue.get(this.windSpeed);
    }

    private String getTemp() {
        // Encodes 31 minus the temperature: 31 gives 0 and 20 gives 11.
        return AirHelper.int2String(31-this.temperature, 4,true);
    }

    /**
     * 当前电源状态 off 时间
     */
    private String getTimer() {
        if (getFuctionKey() != KeyFunction.air_time || timerCount <= 0) {
            return "00000000";
        }

        // For example, timerCount 5 gives 15, written into 8 bits. The result is zero unless the
        // air_time key is pressed with a positive count.
        return "" + AirHelper.int2String(this.timerCount*3, 8, true);
    }

        @Override
    public String getAirStatus() {
        String lstCode = new String(Code)
                .replace("{power:3}", this.getPower())
                .replace("{mode:4}", ModeValue.get(this.mode))
                .replace("{temp:4}", this.getTemp())
                .replace("{speed:3}", this.getSpeed())
                .replace("{direct:3}", DirectValue.get(this.windDirect))
                ;

        // Unlike Air421, the flag needs a positive count and ignores the power key.
        if (timer != AirTimer.none && timerCount>0){
            lstCode = lstCode.replace("{timer:1}","1");
        }else{
            lstCode = lstCode.replace("{timer:1}","0");
        }

        // The off and on slots each take getTimer's value only for their own timer mode; the other
        // slot stays zero.
        lstCode = lstCode
                .replace("{timeroff}", timer == AirTimer.off ? this.getTimer() : "00000000")
                .replace("{timeron}", timer == AirTimer.on ? this.getTimer() : "00000000")
                .replaceAll(" ", "");

        //这里重载为特殊的checksum 空调逆序
        lstCode = AirHelper.checksumReverse(lstCode, lstCode.length());

        return lstCode ;
    }
}
