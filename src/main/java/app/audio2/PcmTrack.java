package app.audio2;

import android.media.AudioTrack;

/**
 * An AudioTrack for 16-bit PCM that plays samples through the byte path, little-endian.
 */
public class PcmTrack extends AudioTrack {
    public PcmTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
        super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
    }

    @Override
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short sample = audioData[offsetInShorts + i];
            bytes[i * 2] = (byte) sample;
            bytes[i * 2 + 1] = (byte) (sample >> 8);
        }
        int written = write(bytes, 0, bytes.length);
        return written < 0 ? written : written / 2;
    }
}
