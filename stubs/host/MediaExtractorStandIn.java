/* Stand-in for the device's media extractor (android.media.MediaExtractor), as a Robolectric shadow registered in
   src/test/resources/robolectric.properties: an MP3 or ADTS (AAC) file is read as a device reads it, one frame a
   sample with its time from the durations of the frames before it; the data goes into the buffer at the offset
   asked for, between its position and limit; a seek goes to the frame holding the time (every frame is a sync
   frame); ADTS frames are handed without their header, with the codec config in csd-0. Files that start with
   neither are left to Robolectric's extractor, which hands what a test registered for them
   (ShadowMediaExtractor.addTrack) and has no sample times or seeks. */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaExtractor.class)
public class MediaExtractorStandIn extends ShadowMediaExtractor {
    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private byte[] data;
    private MediaFormat format;
    /** Offset, length and time (µs) of each frame's data. */
    private final List<long[]> frames = new ArrayList<>();
    private int index;
    private boolean selected;

    @Implementation
    protected void setDataSource(String path) {
        if (new File(path).isFile()) {
            try {
                data = Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            readFrames();
        }
        if (format == null) {
            super.setDataSource(path);
        }
    }

    /**
     * Header of the frame at pos: {frame length, header length, samples, sample rate, channels, profile,
     * rate index}, or null.
     */
    private int[] frameAt(int pos, boolean adts) {
        if (pos + (adts ? 7 : 4) > data.length || (data[pos] & 0xff) != 0xff) return null;
        int h = ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        if (adts) {
            int rateIndex = (h >> 10) & 15;
            int length = ((h & 3) << 11) | ((data[pos + 4] & 0xff) << 3) | ((data[pos + 5] & 0xff) >> 5);
            int header = (h & 0x10000) != 0 ? 7 : 9;
            if ((h & 0xf60000) != 0xf00000 || rateIndex >= ADTS_RATES.length || length <= header) return null;
            return new int[]{length, header, 1024 * ((data[pos + 6] & 3) + 1), ADTS_RATES[rateIndex],
                    ((h >> 6) & 7), (h >> 14) & 3, rateIndex};
        }
        int version = (h >> 19) & 3, layer = (h >> 17) & 3, kbps = (h >> 12) & 15, rateIndex = (h >> 10) & 3;
        if ((h & 0xe00000) != 0xe00000 || version == 1 || layer != 1 || kbps == 0 || kbps == 15 || rateIndex == 3) return null;
        int rate = new int[]{44100, 48000, 32000}[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
        int length = (version == 3 ? 144000 * MP3_KBPS_V1[kbps] : 72000 * MP3_KBPS_V2[kbps]) / rate + ((h >> 9) & 1);
        return new int[]{length, 0, version == 3 ? 1152 : 576, rate, ((h >> 6) & 3) == 3 ? 1 : 2, 0, 0};
    }

    /** The frames from the start of the file (after an ID3v2 tag), skipping what is not a frame between them. */
    private void readFrames() {
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        boolean adts = frameAt(pos, true) != null;
        int[] first = adts ? frameAt(pos, true) : frameAt(pos, false);
        if (first == null) return;
        long samples = 0;
        int largest = 0;
        while (pos < data.length) {
            int[] frame = frameAt(pos, adts);
            if (frame == null) {
                pos++;
                continue;
            }
            if (pos + frame[0] > data.length) break;
            frames.add(new long[]{pos + frame[1], frame[0] - frame[1], samples * 1000000L / first[3]});
            largest = Math.max(largest, frame[0] - frame[1]);
            samples += frame[2];
            pos += frame[0];
        }
        format = MediaFormat.createAudioFormat(adts ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_MPEG, first[3], first[4]);
        format.setLong(MediaFormat.KEY_DURATION, samples * 1000000L / first[3]);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest);
        if (adts) {
            int config = (first[5] + 1) << 11 | first[6] << 7 | first[4] << 3;
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? super.getTrackCount() : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (format == null) return super.getTrackFormat(index);
        if (index != 0) throw new IllegalArgumentException("no track " + index);
        return new MediaFormat(format);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (format == null) super.selectTrack(index);
        selected = true;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        if (format == null) return super.getSampleTrackIndex();
        return selected && index < frames.size() ? 0 : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (format == null) return super.readSampleData(buffer, offset);
        if (!selected || index >= frames.size()) return -1;
        long[] frame = frames.get(index);
        ByteBuffer target = buffer.duplicate();
        target.clear();
        target.position(offset);
        target.put(data, (int) frame[0], (int) frame[1]);
        buffer.limit(offset + (int) frame[1]);
        buffer.position(offset);
        return (int) frame[1];
    }

    @Implementation
    protected long getSampleTime() {
        if (format == null) return 0;
        return selected && index < frames.size() ? frames.get(index)[2] : -1;
    }

    @Implementation
    protected boolean advance() {
        if (format == null) return super.advance();
        if (index < frames.size()) index++;
        return index < frames.size();
    }

    /** To the frame holding timeUs, the last one starting at or before it (the code seeks to the previous sync). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (format == null) return;
        index = 0;
        while (index + 1 < frames.size() && frames.get(index + 1)[2] <= timeUs) index++;
    }
}
