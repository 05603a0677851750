/* Stand-in for the earphone-jack IR device. It hears the 16-bit PCM the phone plays: a stereo burst
 * is an IR frame between two preambles of 8888 units (1/88200 s, one sample of either channel), which
 * it records as durations (mark first) and as the microsecond pattern on its 38 kHz carrier; a mono
 * wave is a tone packet (a 1 one run of 3 or more samples, a 0 two shorter runs), which it answers as
 * the microphone hears the device (a 1 one run of 20 samples, a 0 two of 10): device info (0x84), the
 * key of the remote pointed at it (0x86), IAP enter and exit (0x8C, 0x8B), firmware frames (0x8A) and
 * a learned key to send again (0x83). Packets are [command][length][length][data][sum]. */
package standin.remote;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IrDongle {
    public static final int CARRIER = 38000;
    private static final int PREAMBLE = 8888;
    private static final int PREAMBLE_TAIL = 1760;

    /** One IR frame as sent. */
    public static class Frame {
        public final int carrier = CARRIER;
        public final List<Integer> durations;
        public final int[] micros;

        Frame(List<Integer> durations) {
            this.durations = durations;
            micros = new int[durations.size()];
            for (int i = 0; i < micros.length; i++) {
                micros[i] = durations.get(i) * 10000 / 882;
            }
        }
    }

    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final List<byte[]> firmware = new CopyOnWriteArrayList<>();
    private volatile int[] remoteKey;
    private boolean iap;

    public byte[] serial = {0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F};
    public int[] hardware = {2, 1}, software = {3, 4}, iapVersion = {1, 0};
    /** Reference reading: 1.25 V * 256 / 85 = 3.76 V. */
    public int ad = 85;

    public List<Frame> frames() {
        return frames;
    }

    /** Commands heard, in order. */
    public List<Integer> commands() {
        return commands;
    }

    public List<byte[]> firmwareFrames() {
        return firmware;
    }

    /** The key another remote sends when the user presses it at the device (microseconds, mark first). */
    public void pointRemote(int... micros) {
        remoteKey = micros;
    }

    /**
     * The phone plays pcm; returns what the microphone then hears from the device, or null.
     */
    public synchronized short[] hear(byte[] pcm, int channels) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        if (channels == 2) {
            receiveFrame(samples);
            return null;
        }
        byte[] packet = decodePacket(samples);
        return packet == null ? null : encode(answer(packet));
    }

    private void receiveFrame(short[] samples) {
        int lastMarkEnd = -1;
        for (int i = samples.length - 1; i >= 0; i--) {
            if (samples[i] != 0) {
                lastMarkEnd = i + 1;
                break;
            }
        }
        int end = lastMarkEnd + PREAMBLE_TAIL - PREAMBLE;
        if (lastMarkEnd < 0 || end <= PREAMBLE) {
            return;
        }
        List<Integer> durations = new ArrayList<>();
        int run = 0;
        boolean mark = true;
        for (int i = PREAMBLE; i < end; i++) {
            boolean m = samples[i] != 0;
            if (m != mark) {
                durations.add(run);
                run = 0;
                mark = m;
            }
            run++;
        }
        durations.add(run);
        frames.add(new Frame(durations));
    }

    private static byte[] decodePacket(short[] samples) {
        StringBuilder bits = new StringBuilder();
        int i = 0;
        while (i < samples.length && samples[i] == 0) {
            i++;
        }
        boolean half = false;
        while (i < samples.length && samples[i] != 0) {
            boolean high = samples[i] > 0;
            int run = 0;
            while (i < samples.length && samples[i] != 0 && (samples[i] > 0) == high) {
                run++;
                i++;
            }
            if (run >= 3) {
                bits.append('1');
                half = false;
            } else if (half) {
                bits.append('0');
                half = false;
            } else {
                half = true;
            }
        }
        byte[] bytes = new byte[bits.length() / 8];
        for (int b = 0; b < bytes.length; b++) {
            bytes[b] = (byte) Integer.parseInt(bits.substring(b * 8, b * 8 + 8), 2);
        }
        if (bytes.length < 4) {
            return null;
        }
        int length = ((bytes[1] & 0xff) << 8) + (bytes[2] & 0xff);
        if (bytes.length < length + 4 || bytes[length + 3] != sum(bytes, length + 3)) {
            return null;
        }
        byte[] packet = new byte[length + 4];
        System.arraycopy(bytes, 0, packet, 0, packet.length);
        return packet;
    }

    private static byte sum(byte[] bytes, int count) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += bytes[i] & 0xff;
        }
        return (byte) total;
    }

    private static byte[] packet(int command, byte[] data) {
        byte[] packet = new byte[data.length + 4];
        packet[0] = (byte) command;
        packet[1] = (byte) (data.length >> 8);
        packet[2] = (byte) data.length;
        System.arraycopy(data, 0, packet, 3, data.length);
        packet[data.length + 3] = sum(packet, data.length + 3);
        return packet;
    }

    private byte[] answer(byte[] packet) {
        int command = packet[0] & 0xff;
        commands.add(command);
        switch (command) {
            case 0x84: {
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(serial, 0, serial.length);
                for (int[] version : new int[][]{hardware, software, iapVersion}) {
                    info.write(version[0]);
                    info.write(version[1]);
                }
                info.write(ad);
                return packet(command, info.toByteArray());
            }
            case 0x86: {
                int[] key = remoteKey;
                if (key == null) {
                    return null;
                }
                ByteArrayOutputStream learned = new ByteArrayOutputStream();
                for (int p = 0; p < 20; p++) {
                    // carrier periods as the device timer (1 MHz) measured them: on time, whole period
                    int[] period = {9, 26};
                    for (int value : period) {
                        learned.write(value);
                        learned.write(value >> 8);
                    }
                }
                for (int micros : key) {
                    learned.write(micros);
                    learned.write(micros >> 8);
                }
                return packet(command, learned.toByteArray());
            }
            case 0x8C:
            case 0x8B:
                iap = command == 0x8C;
                return packet(command, new byte[]{1});
            case 0x8A: {
                byte[] frame = new byte[packet.length - 4];
                System.arraycopy(packet, 3, frame, 0, frame.length);
                firmware.add(frame);
                return packet(command, new byte[]{(byte) (iap ? 0x04 : 0x00)});
            }
            case 0x83: {
                List<Integer> durations = new ArrayList<>();
                for (int p = 3 + 80; p + 1 < packet.length - 1; p += 2) {
                    durations.add((((packet[p] & 0xff) | ((packet[p + 1] & 0xff) << 8)) * 882 + 5000) / 10000);
                }
                frames.add(new Frame(durations));
                return packet(command, new byte[]{1});
            }
            default:
                return null;
        }
    }

    /** As the microphone hears it: silence, then the bits as level runs starting low, then silence. */
    private static short[] encode(byte[] packet) {
        if (packet == null) {
            return null;
        }
        List<Short> samples = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            samples.add((short) 0);
        }
        boolean low = true;
        for (byte b : packet) {
            for (int bit = 7; bit >= 0; bit--) {
                int[] runs = ((b >> bit) & 1) == 1 ? new int[]{20} : new int[]{10, 10};
                for (int run : runs) {
                    for (int i = 0; i < run; i++) {
                        samples.add(low ? (short) -20000 : (short) 20000);
                    }
                    low = !low;
                }
            }
        }
        if (low) {
            for (int i = 0; i < 30; i++) {
                samples.add((short) -20000);
            }
        }
        for (int i = 0; i < 200; i++) {
            samples.add((short) 0);
        }
        short[] out = new short[samples.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = samples.get(i);
        }
        return out;
    }
}
