package app.audio2;

import com.elvator.support.RCFusion;

import java.util.HashMap;
import java.util.Map;

/**
 * 红外设备音频协议. A packet is [command][length high][length low][data...][checksum], the checksum
 * being the low byte of the sum of all bytes before it. The phone plays a packet as a two-level
 * wave, high bit first: a 1 is one run of WAVE_FREQUENCY / DATA_1_FREQUENCY samples, a 0 two runs
 * of WAVE_FREQUENCY / DATA_0_FREQUENCY samples, the level changing after every run. The device
 * answers the same way, which AudioRecorder decodes.
 */
public class VoiceProtocol {
    /** Learned key: the device's reply to 0x86 is resent as a key to send (0x83). */
    private static final byte COMMAND_LEARN = (byte) 0x86;
    private static final byte COMMAND_KEY = (byte) 0x83;

    private static final Map<Byte, byte[]> toneData = new HashMap<Byte, byte[]>();

    static {
        // 不带数据的工具命令: 设备信息, 学习, 退出/进入IAP
        for (byte command : new byte[]{(byte) 0x84, COMMAND_LEARN, (byte) 0x8B, (byte) 0x8C}) {
            toneData.put(command, buildPacket(command, null));
        }
    }

    public static byte[] getToneData(byte command) {
        return toneData.get(command);
    }

    public static byte[] buildPacket(byte command, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] packet = new byte[length + 4];
        packet[0] = command;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, packet, 3, length);
        }
        packet[length + 3] = checksum(packet, length + 3);
        return packet;
    }

    private static byte checksum(byte[] packet, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += packet[i] & 0xff;
        }
        return (byte) sum;
    }

    public static boolean isValidPacket(byte[] packet) {
        if (packet == null || packet.length < 4) {
            return false;
        }
        int length = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
        return packet.length == length + 4 && packet[length + 3] == checksum(packet, length + 3);
    }

    /**
     * The bits of the command as AudioRecorder writes them, so a reply is found by its first byte.
     */
    public static String getToneName(byte command) {
        return RCFusion.Byte2String(command);
    }

    public static short[] buildWaveform(byte command, byte[] packet) {
        int oneRun = RCFusion.WAVE_FREQUENCY / RCFusion.DATA_1_FREQUENCY;
        int zeroRun = RCFusion.WAVE_FREQUENCY / RCFusion.DATA_0_FREQUENCY;
        // 每位最多两段, 最后加一段结束当前位
        short[] wave = new short[packet.length * 8 * Math.max(oneRun, 2 * zeroRun) + oneRun];
        boolean high = !RCFusion.VOICE_OPPO;
        int index = 0;
        for (byte b : packet) {
            for (int bit = 7; bit >= 0; bit--) {
                int runs = (b & (1 << bit)) != 0 ? 1 : 2;
                int run = runs == 1 ? oneRun : zeroRun;
                for (int r = 0; r < runs; r++) {
                    for (int i = 0; i < run; i++) {
                        wave[index++] = high ? RCFusion.HIGH_VOLTAGE : RCFusion.LOW_VOLTAGE;
                    }
                    high = !high;
                }
            }
        }
        for (int i = 0; i < oneRun; i++) {
            wave[index++] = high ? RCFusion.HIGH_VOLTAGE : RCFusion.LOW_VOLTAGE;
        }
        short[] result = new short[index];
        System.arraycopy(wave, 0, result, 0, index);
        return result;
    }

    /**
     * A valid reply to the learn command as a key packet the device can send again: the data
     * (the 20 carrier periods, then the durations) under the key command.
     */
    public static byte[] decodeLearnData(byte[] response) {
        if (!isValidPacket(response) || response[0] != COMMAND_LEARN) {
            return null;
        }
        byte[] data = new byte[response.length - 4];
        System.arraycopy(response, 3, data, 0, data.length);
        return buildPacket(COMMAND_KEY, data);
    }

    public static byte[] buildSampleRatePacket(byte[] response) {
        return decodeLearnData(response);
    }
}
