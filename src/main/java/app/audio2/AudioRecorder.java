/*
 * Captures microphone audio on a background thread and decodes it into a text string of '0', '1'
 * and space characters, which is then searched for a command's reply. The thread reads 44100 Hz
 * mono 16-bit chunks continuously, but passes them to processChunk only between beginCapture and
 * endCapture. processChunk squares each sample to one of two levels and removes one- and
 * two-sample glitches. At every level change it has appendBit classify the gap since the previous
 * change. matchVoice copies the string under the same lock, converts runs starting at the command
 * name into bytes, and asks the task to validate them.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class AudioRecorder implements Runnable {
    /**
     * Chunk length in short samples; the record buffer gets twice this in bytes.
     */
    private int bufferSize = 2 * 1024;

    /**
     * run exits once this no longer points at the running thread, so a thread replaced by
     * stopRecording and startRecording ends after its current read.
     */
    private volatile Thread thread = null;
    private volatile boolean stopped = false;
    private final File rawFile = new File(RCFusion.DEBUG_DIR, "lastRecord.pcm");
    private final File filteredFile = new File(RCFusion.DEBUG_DIR, "lastRecordFiltered.pcm");

    /**
     * While false, run reads chunks and discards them.
     */
    private boolean recording = false;
    /**
     * Carried across chunks so that an edge at a chunk boundary is still seen. It is reset to 0,
     * which no squared sample equals.
     */
    private short lastSample = 0;
    private int lastEdge = 0;
    private int sampleIndex = 0;
    /**
     * Set after one short gap; a second short gap completes a '0'.
     */
    private boolean halfBit = false;

    /**
     * Shared between the capture thread and matchVoice callers; guarded by this.
     */
    private StringBuilder bits = new StringBuilder();

    public AudioRecorder() throws Exception {
        int sampleRateInHz = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int minbuffersize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (minbuffersize <= 0) {
            String error = String.format(Locale.getDefault(), "Record not supported in this phone with  sample:%d channel:%d encoding:%d ", sampleRateInHz, channelConfig, audioFormat);
            throw new Exception(error);
        }

        // Raises bufferSize when the bufferSize*2-byte record buffer would fall below the platform
        // minimum. For example, a minimum of 7104 bytes gives 3552 samples.
        if (bufferSize * 2 < minbuffersize) {
            bufferSize = minbuffersize / 2;
        }
    }

    /**
     * Packs every sample of the array, not only those from the last read, as two bytes in
     * ByteBuffer's default big-endian order.
     */
    private byte[] toPcmBytes(short[] data) {
        int size = data.length;
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 2);
        for (int i = 0; i != size; ++i) {
            buffer.putShort(data[i]);
        }
        return buffer.array();
    }

    /**
     * Reads the characters most significant first: "10000001" gives 0x81. Any length other than 8
     * yields 0.
     */
    private byte parseByte(String strByte) {
        int len = strByte.length();
        if (len != 8) {
            return 0;
        }

        byte result = 0;
        for (int i = 0; i < 8; ++i) {
            if (strByte.substring(i, i + 1).equals("1")) {
                result |= (1 << (7 - i));
            }
        }
        return result;
    }

    /**
     * Gap in samples since the previous edge: 5 to 14 is a half bit, and two in a row make '0'. 15
     * to 24 is a '1', written as '01' on one device model when a half bit is pending. 25 or more
     * ends a run with '0 ' or '1 ', depending on the pending half bit. 4 or less appends a space.
     */
    private void appendBit(int si) {
        int delta = si - lastEdge;

        int HALF_BIT_MINI = 4;
        int HALF_BIT_MAX = 14;
        int BIT_MIN = HALF_BIT_MAX;
        int BIT_MAX = 25;

        if (delta > HALF_BIT_MINI && delta <= HALF_BIT_MAX) {
            if (halfBit) {
                bits.append("0");
                halfBit = false;
            } else {
                halfBit = true;
            }
        } else if (delta > BIT_MIN && delta < BIT_MAX) {
            if (halfBit && Build.MODEL.contains("Q505T")) {
                bits.append("0");
                bits.append("1");
            } else {
                bits.append("1");
            }
            halfBit = false;
        } else if (delta >= BIT_MAX) {
            if (halfBit) {
                bits.append("0 ");
            } else {
                bits.append("1 ");
            }
            halfBit = false;
        } else {
            bits.append(" ");
            halfBit = false;
        }
    }


    public synchronized void processChunk(short[] tempBuffer, int bufferedReadResult) {
        if (RCFusion.DEBUG_ALLOWED) {
            // The raw copy must be saved before the in-place filtering below overwrites the chunk;
            // beginCapture deletes both files, so each holds one capture.
            Log.d("[录音]保存滤波前到文件 " + rawFile.getAbsolutePath());
            try {
                FileOutputStream fos = new FileOutputStream(rawFile, true);
                fos.write(toPcmBytes(tempBuffer));
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* 滤波前处理 */
        final int maxValue = 0x7fff; //10进制 32767
        final int minValue = -0x8000; //10进制 -32768
        final int delta = 0x80; // 10进制 128

        // Non-negative samples become 32639 and negative ones -32640. The last read sample is
        // untouched by both loops, and a count of 1 or less, including negative error codes,
        // processes nothing.
        for (int i = 0; i < bufferedReadResult - 1; ++i) {
            tempBuffer[i] = tempBuffer[i] >= 0 ? (short) (maxValue - delta) : (short) (minValue + delta);
        }

        for (int i = 0; i < bufferedReadResult - 1; ++i) {
            // The first test replaces a single sample that differs from both neighbours. The
            // second catches the first of a two-sample glitch (A B B A), and the next pass then
            // catches its second sample.
            if (i > 0 && tempBuffer[i] != tempBuffer[i - 1] && tempBuffer[i] != tempBuffer[i + 1]) {
                tempBuffer[i] = tempBuffer[i - 1];
            } else if (i < bufferedReadResult - 2 && i > 0 && tempBuffer[i] != tempBuffer[i - 1] && tempBuffer[i] != tempBuffer[i + 2]) {
                tempBuffer[i] = tempBuffer[i - 1];
            }

            // The edge is classified against the previous one before lastEdge moves. After
            // beginCapture, the first sample is always an edge with a gap of 0, which appends a
            // space.
            if (tempBuffer[i] != lastSample) {
                appendBit(sampleIndex);
                lastEdge = sampleIndex;
            }
            ++sampleIndex;
            lastSample = tempBuffer[i];
        }

        if (RCFusion.DEBUG_ALLOWED) {
            Log.d("[录音]保存滤波后到文件 " + filteredFile.getAbsolutePath());
            try {
                FileOutputStream fos = new FileOutputStream(filteredFile, true);
                fos.write(toPcmBytes(tempBuffer));
                fos.close();
                // The whole decoded string so far is rewritten after every chunk.
                RCFusion.writeContent(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lastString.txt", bits.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops feeding chunks and deletes all but the final character of the decoded string, so the
     * next capture starts with at most one leftover character.
     */
    public synchronized void endCapture() {
        recording = false;

        if (bits.length() > 0) {
            bits.delete(0, bits.length() - 1);
        }

        Log.d("[录音]截断完成----------------------------------------------------------------");
    }

    /**
     * Each occurrence of the command name, up to the next space or the string's end, is cut into
     * whole 8-character bytes, with the name included. Candidates of 3 bytes or fewer are skipped,
     * and the first candidate the task accepts is returned, otherwise null.
     */
    public byte[] matchVoice(RaidCommandTask raidCommandTask, boolean lastIteration) {
        String commandName = raidCommandTask.getCommandName();
        String stringGot;
        // Parsing works on a copy, so the capture thread is blocked only while it is taken.
        synchronized (this) {
            stringGot = bits.toString();
        }

        if (lastIteration) {
            Log.d("[录音]最终一次分析 " + raidCommandTask + "返回数据");
            Log.d(String.format("[A/D]录音数据[%s/%d] : [%s] ", commandName, stringGot.length(), stringGot));
        }


        int start = stringGot.indexOf(commandName);
        int end = stringGot.indexOf(" ", start);
        String stringParsed;
        while (start != -1) {
            if (end == -1) {
                end = stringGot.length();
            }
            stringParsed = stringGot.substring(start, end);

            StringBuilder stringBuilder = new StringBuilder();
            byte[] bytes = new byte[stringParsed.length() / 8];
            int goodLength = bytes.length * 8;

            if (bytes.length > 3) {
                for (int i = 0; i < goodLength; i += 8) {
                    bytes[i / 8] = parseByte(stringParsed.substring(i, i + 8));

                    int parsedValue = bytes[i / 8] & 0xff;
                    stringBuilder.append(String.format("%02x ", parsedValue));
                }

                boolean valid = raidCommandTask.checkResponse(bytes);

                if (lastIteration || valid) {
                    Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    Log.d("[录音]截断的字串: " + stringParsed);
                    Log.d("[录音]字串解析: [" + stringBuilder.toString() + "]");
                    Log.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                }

                if (valid) {
                    return bytes;
                }
            }
            // Resuming three characters past the match lets occurrences that overlap this one
            // still be tried.
            start = start + 3;
            start = stringGot.indexOf(commandName, start);
            end = stringGot.indexOf(" ", start);
        }
        return null;
    }

    /**
     * Always returns true, even when a thread was already set and nothing is started.
     */
    public boolean startRecording() {
        if (null == thread) {
            thread = new Thread(this);
            stopped = false;
            thread.start();
        }
        return true;
    }

    /**
     * Restarts the edge clock; the decoded string is not cleared here, and halfBit keeps its
     * value.
     */
    public synchronized void beginCapture() {
        recording = true;
        sampleIndex = 0;
        lastEdge = 0;
        lastSample = 0;

        rawFile.delete();
        filteredFile.delete();

        Log.d("[录音]截断开始----------------------------------------------------------------");
    }

    public void stopRecording() {
        stopped = true;
        thread = null;
    }

    @Override
    public void run() {
        int samplerate = 44100;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);

        Log.d("[录音]线程启动 录音测试文件:" + rawFile.getAbsolutePath());
        short[] tempBuffer = new short[bufferSize];

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.d("[录音]线程启动失败 将收不到任何信息");
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();
        while (!stopped && Thread.currentThread() == thread) {
            int bufferedReadResult = audioRecord.read(tempBuffer, 0, bufferSize);
            // Only ERROR_BAD_VALUE ends capture; other negative results reach processChunk when
            // recording, where they process nothing.
            if (bufferedReadResult == AudioRecord.ERROR_BAD_VALUE) {
                stopped = true;
                Log.d("[录音]遇到严重问题,无法继续录音");
                break;
            }

            // Reading continues while idle, so the microphone stays open between captures.
            if (!recording) {
                continue;
            }

            processChunk(tempBuffer, bufferedReadResult);
        }
        Log.d("[录音]线程终止");
        audioRecord.stop();
        audioRecord.release();
    }
}
