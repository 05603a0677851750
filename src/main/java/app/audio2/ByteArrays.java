package app.audio2;

import com.elvator.support.RCFusion;

/**
 * 16-bit stereo PCM for the IR device: a carrier burst has both channels in opposite phase,
 * changing every frame; silence is all zero.
 */
public class ByteArrays {
    public static byte[] repeatPattern(int length) {
        byte[] pattern = new byte[length];
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = i / 2;
            boolean high = ((sample / 2 + sample) % 2 == 0) != RCFusion.VOICE_OPPO;
            short value = high ? RCFusion.HIGH_VOLTAGE : RCFusion.LOW_VOLTAGE;
            pattern[i] = (byte) value;
            pattern[i + 1] = (byte) (value >> 8);
        }
        return pattern;
    }

    public static byte[] zeroBytes(int length) {
        return new byte[length];
    }
}
