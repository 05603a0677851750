/*
 * Plays prepared 16-bit PCM at 44100 Hz on two stream tracks: one for command voice waveforms
 * given as shorts and one for IR waveforms given as bytes. The constructor derives a minimum
 * padded length for each from the platform's minimum track buffer. Each play call pads a short
 * waveform to that length and starts its track if needed. It then writes until all data is taken
 * or a write fails, and stops the track. Both tracks are static, so all instances share them.
 */
package app.audio2;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;
import com.elvator.voice.RaidSendTask;

import java.util.Arrays;

public class AudioPlayer {
    private final static int sampleRate = 44100;
    /**
     * Created on the first playVoice call, using that task's reply length as the channel
     * configuration; later tasks reuse it unchanged.
     */
    private static PcmTrack voiceTrack;
    private static PcmTrack irTrack;

    @SuppressLint("DefaultLocale")
    public AudioPlayer() throws Exception {
        int channelCount = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, audioFormat);
        // A non-positive result is a platform error code, meaning this rate, channel mask and
        // encoding cannot be played.
        if (minBufferSize <= 0) {
            String error = String.format("play not supported in this phone with  sample:%d channel:%d encoding:%d ", sampleRate, channelCount, audioFormat);
            throw new Exception(error);
        }

        Log.d("[AudioTrack] audioTrackMinBufferSize =  " + minBufferSize);
        audioTrackMinBufferSize = minBufferSize;
        // Rounds the minimum up to the next multiple of 4800 strictly above it, even when it is
        // already a multiple. For example, 14144 gives 3 * 4800 = 14400, doubled to 28800 bytes.
        irWaveLen = (minBufferSize / 4800 + 1) * 4800 * 2;
        Log.d("[AudioTrack] irWaveLen =  " + irWaveLen);
        irBuffer = new byte[irWaveLen];
        // Same rounding without doubling, counted in short samples: 14144 gives 14400.
        cmdWaveLen = (minBufferSize / 4800 + 1) * 4800 * 1;
        cmdBuffer = new short[cmdWaveLen];
        Log.d("[AudioTrack] cmdWaveLen =  " + cmdWaveLen);
    }

    private int audioTrackMinBufferSize;
    private int irWaveLen;
    private byte[] irBuffer;
    private int cmdWaveLen;
    private short[] cmdBuffer;

    public boolean playVoice(RaidCommandTask task) {
        if (voiceTrack == null) {
            voiceTrack = new PcmTrack(AudioManager.STREAM_MUSIC, sampleRate, task.getReplyLength(), AudioFormat.ENCODING_PCM_16BIT, audioTrackMinBufferSize, AudioTrack.MODE_STREAM);
        }

        short[] cmdWave = task.getPayload();
        if (voiceTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            voiceTrack.play();
        }
        int ret = 0;
        int rest = 0;
        // A short payload is centred in silence, with a lead-in of half the shortfall rounded down
        // to a multiple of 4. For example, 14400 - 10002 = 4398, half is 2199, so the offset is
        // 2196.
        if (cmdWave.length < cmdWaveLen) {
            rest = (cmdWaveLen - cmdWave.length) / 2;
            rest = rest - rest % 4;
            cmdBuffer = new short[cmdWaveLen];
            System.arraycopy(cmdWave, 0, cmdBuffer, rest, cmdWave.length);
        } else {
            cmdBuffer = cmdWave;
        }

        // A write may take less than asked, so the loop continues until the buffer is used up; a
        // zero or negative return ends it early.
        while (ret < cmdBuffer.length) {
            int written = voiceTrack.write(cmdBuffer, ret, cmdBuffer.length - ret);
            if (written <= 0) {
                break;
            }
            ret += written;
        }

        Log.d("[AudioTrack] 写入/一共 " + (ret) + "/" + cmdWave.length + "bytes" + " 采用" + task.getReplyLength() + "声道");
        // Stopping after every payload means the next call restarts playback through the
        // play-state check.
        voiceTrack.stop();
        return true;
    }

    public boolean playIr(RaidSendTask task) {
        if (irTrack == null) {
            irTrack = new PcmTrack(AudioManager.STREAM_MUSIC, sampleRate, task.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT, audioTrackMinBufferSize, AudioTrack.MODE_STREAM);
        }

        byte[] data = task.getData();
        if (irTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            irTrack.play();
        }

        // IR data is padded only at the end, with zeros up to irWaveLen bytes.
        if (data.length < irWaveLen) {
            irBuffer = new byte[irWaveLen];
            System.arraycopy(data, 0, irBuffer, 0, data.length);
        } else {
            irBuffer = data;
        }


        int ret = 0;
        // Expected duration in ms, with 2 bytes per sample and 2 channels: 28800 bytes gives about
        // 163 ms. It is only logged.
        float nTimeInMillis = (1000.0f * irBuffer.length / sampleRate) / 2 / 2;
        long fromTime = System.currentTimeMillis();
        while (ret < irBuffer.length) {
            int written = irTrack.write(irBuffer, ret, irBuffer.length - ret);
            if (written <= 0) {
                break;
            }
            ret += written;
        }
        irTrack.stop();
        Log.d("[AudioTrack] 写入/一共 " + (ret) + "/" + data.length + "bytes" + " 采用" + task.getChannelConfig() + "声道");
        // In blink mode the call also sleeps for the time elapsed since writing began, so it
        // returns after about twice the write time.
        if (RCFusion.BLINK_MODE) {
            Log.d("[AudioTrack] writeTime " + (System.currentTimeMillis() - fromTime) + "  total = " + nTimeInMillis);
            if (System.currentTimeMillis() - fromTime > 0) {
                SystemClock.sleep(System.currentTimeMillis() - fromTime);
            }
        }
        return true;
    }
}
