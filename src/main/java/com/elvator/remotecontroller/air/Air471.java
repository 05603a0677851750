/*
 * Builds the status frame for one air-conditioner model as a string of 0 and 1 characters, using
 * the inherited power, temperature, mode and wind-speed fields. The constructor fills the shared
 * feature object with fixed value pairs and the list of supported keys. getAirStatus looks each
 * state value up in the static tables and ends the frame with a checksum byte computed over
 * everything built before it.
 */
package com.elvator.remotecontroller.air;

import android.util.SparseArray;

import com.elvator.remotecontroller.dao.KeyFunction;

import java.util.HashMap;

public class Air471 extends AirCondition {
    private static String powerOn = "1000", powerOff = "0000";
    /**
     * Four-digit codes for 16 to 30 degrees; getAirStatus writes one right after the four power
     * digits, so the two form one 8-digit group.
     */
    private static final SparseArray<String> TemperatureValue = new SparseArray<String>() {
        {
            put(16, "0000");
            put(17, "0001");
            put(18, "0010");
            put(19, "0011");
            put(20, "0100");
            put(21, "0101");
            put(22, "0110");
            put(23, "0111");
            put(24, "1000");
            put(25, "1001");
            put(26, "1010");
            put(27, "1011");
            put(28, "1100");
            put(29, "1101");
            put(30, "1110");
        }
    };

    /**
     * A second 8-digit group per temperature, sent later in the frame and keyed by the same
     * temperature as TemperatureValue, so a new temperature needs an entry in both tables.
     */
    private static final SparseArray<String> TemperatureSuffix = new SparseArray<String>() {
        {
            put(16, "00000010");
            put(17, "00000100");
            put(18, "00000110");
            put(19, "00001000");
            put(20, "00001010");
            put(21, "00001100");
            put(22, "00001110");
            put(23, "00010000");
            put(24, "00010001");
            put(25, "00010010");
            put(26, "00010100");
            put(27, "00010110");
            put(28, "00011000");
            put(29, "00011010");
            put(30, "00011011");
        }
    };

    private static final HashMap<WindSpeed, String> WindSpeedValue = new HashMap<WindSpeed, String>() {
        {
            put(WindSpeed.auto, "0000");
            put(WindSpeed.level1, "0001");
            put(WindSpeed.level2, "0010");
            put(WindSpeed.level3, "0011");
        }
    };

    private static final HashMap<Mode, String> ModeValue = new HashMap<Mode, String>() {
        {
            put(Mode.auto, "0000");
            put(Mode.cold, "0001");
            put(Mode.hot, "0100");
            put(Mode.wind, "0011");
            put(Mode.wet, "0010");
        }
    };

    public Air471() {
        version = 1;

        feature.head = assignArray(890, 447);
        feature.zero = assignArray(52, 42);
        feature.one = assignArray(56, 170);
        feature.tail = assignArray(56, 170);
        feature.functionKeys = new KeyFunction[]{KeyFunction.temp_up,
                KeyFunction.temp_down,
                KeyFunction.wind_amount,
                KeyFunction.power,
                KeyFunction.mode,
                KeyFunction.wind_horizontal,
                KeyFunction.wind_vertical,
                KeyFunction.air_sleep,
                KeyFunction.air_time,
                KeyFunction.mute,
        };
    }

    @Override
    public String getAirStatus() {
        StringBuilder rv = new StringBuilder();

        rv.append("01010101");
        rv.append(power ? powerOn : powerOff);
        // A temperature with no entry, such as 31, falls back to "1000", and with the matching
        // suffix fallback it is sent exactly as 24 is.
        rv.append(TemperatureValue.get(temperature, "1000"));
        rv.append("00000000");
        rv.append(TemperatureSuffix.get(temperature, "00010001"));
        rv.append("00000000");
        rv.append("00000100");
        rv.append(ModeValue.get(mode));
        rv.append(WindSpeedValue.get(windSpeed));
        rv.append("00000000");

        // Eight 8-digit groups come before the checksum, so the loop below adds eight byte values.
        int sum = 0;

        // checksum: sum of all bytes, modulo 256, appended as 8 binary digits
        for (int x = 0; x < rv.length() / 8; x++) {
            sum += Integer.parseInt(rv.substring(x * 8, (x + 1) * 8), 2);
        }

        // Example: power on, 24 degrees, cold mode and auto speed give bytes 85+136+0+17+0+4+16+0
        // = 258, and 258 % 256 = 2; toBinaryString gives "10", which is read back as the decimal
        // number 10 so that %08d can left-pad it to "00000010".
        rv.append(String.format("%08d", Integer.parseInt(Integer.toBinaryString(sum % 256))));

        return rv.toString();
    }
}
