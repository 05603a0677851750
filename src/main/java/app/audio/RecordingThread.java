/*
 * Captures microphone or call audio with AudioRecord on its own thread and puts copies of each
 * read buffer on a queue for the encoder. The loop handles pausing and switches the audio source
 * when a call starts or ends. It also checks free space, and can drop chunks quieter than a
 * decibel threshold. pause, resumeRecording and requestStop flip volatile flags that the loop
 * reads on each pass, and the wake lock keeps the CPU running until the loop ends.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeechManager;
import com.elvator.recorder.PhoneStateReceiver;
import com.elvator.recorder.RecordService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

/**
 * 录音线程，负责录音。
 */
public class RecordingThread extends Thread {
	private final RecordService service;
	private Handler handler;
	private BlockingQueue<byte[]> queue;
	private final int sampleRate;
	private final int channelConfig;
	/**
	 * 16-bit PCM is why buffers are later read as two-byte samples.
	 */
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	//分贝阈值
	private final int decibelThreshold;
	private AudioRecord audioRecord;
	
	private boolean filterSilence;
	volatile boolean stopRequested = false;
	private volatile boolean paused = false;
	/**
	 * 停止时是否提示结束录音。
	 */
	private boolean saveOnStop = true;

	public RecordingThread(RecordService service, int source, int channelConfig,
						   Handler handler, BlockingQueue<byte[]> queue, boolean filterSilence) {
		this.service = service;
		this.handler = handler;
		this.queue = queue;
		// The constructor's source argument is stored as the sample rate.
		this.sampleRate = source;
		this.channelConfig = channelConfig;
		this.filterSilence = filterSilence;
		//默认静音阈值为40dB
		this.decibelThreshold = Config.getInstance().GInt("decibellevel", 40);
	}
	
	/**
	 * 计算分贝值
	 * @param buffer  buffer
	 * @param readSize 读取到的字节数
	 */
	private double calcDecibel(byte[] buffer, int readSize) {
		short[] shortBuf = new short[readSize / 2];
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuf);
        long powerSum = 0;
        for (short aShortBuf : shortBuf) {
            // The product is computed as an int; the largest value, 32768 squared (1073741824),
            // still fits.
            powerSum += (long) (aShortBuf * aShortBuf);
        }
        // Mean square per sample. If every sample is 100, this gives 10000 and 40 dB, which equals
        // the default threshold and is kept. A silent buffer gives log10(0), which is negative
        // infinity and is always skipped.
        double value = powerSum / (double) (readSize / 2);
        return 10 * Math.log10(value);   // 利用log10, 乘以 10；
	}
		
	public void pause() {
		if (Config.getInstance().GBool("start_stop_with_prompt", true)) {
			SpeechManager.getInstance().speakDefault("[p200]暂停录音," + DeviceInfo2.formatDuration(service.getElapsedMillis()));
		} else {
			Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
		// The flag is set after the prompt; the loop then stops the recorder on its next pass.
		paused = true;
	}
	
	public void resumeRecording() {
		paused = false;
	}
	
	public void requestStop(boolean save) {
		stopRequested = true;
		saveOnStop = save;
	}

	@Override
	public void run() {
		stopRequested = false;

		int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		// Doubles the platform minimum so each read has room for two minimum buffers.
		int bufferSize = minBufSize << 1;
		byte[] buffer = new byte[bufferSize];
		
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RecordingThread");
	    wakeLock.acquire();

		boolean started = true;
		try {
			while (!stopRequested) {
				// 暂停录音时停止录音机
				if (paused) {
					Thread.sleep(10);
					// The recorder is stopped only once per pause; started records that state for
					// the resume branch.
					if (started) {
						audioRecord.stop();
						started = false;
					}
					continue;
				}
				boolean isInCall = PhoneStateReceiver.isInCall();
				int audioSource = isInCall ? MediaRecorder.AudioSource.VOICE_CALL : MediaRecorder.AudioSource.MIC;
				// The recorder is rebuilt when call state changes, switching between the
				// VOICE_CALL and MIC sources.
				if (audioRecord == null || audioRecord.getAudioSource() != audioSource) {
					if (audioRecord != null) {
						audioRecord.stop();
						audioRecord.release();
						// After the 3 s wait, 3000 ms is taken off the elapsed time so the
						// reported duration leaves out the switch; it is never pushed below zero.
						Thread.sleep(3000);
						if (service.getElapsedMillis() >= 3000) {
							service.setElapsedMillis(service.getElapsedMillis() - 3000);
						}
					}
					audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
					// 初始化
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						handler.sendEmptyMessage(RecordService.RecordEvent.RECORD_AUDIO_ERR);
						// Returning still runs the finally block, which releases the recorder and
						// the wake lock.
						return;
					}
					// 开始录音
					audioRecord.startRecording();
					started = true;
				}

			    if (!started) {
					audioRecord.startRecording();
					// 开始录音前先把旧数据抛弃掉
					audioRecord.read(buffer, 0, bufferSize);
					started = true;
				}
			    //检查内存卡空间是否足够，允许继续录制
				String defaultFilePath =  DeviceInfo2.getRecordDir(ContextProvider.getContext()).getAbsolutePath() + File.separator + "青禾录音";
				String outputFilePath = Config.getInstance().GString("filepath", defaultFilePath);
				StatFs statFs = new StatFs(outputFilePath);
				int blocks = statFs.getAvailableBlocks();
				// Fewer than 10 free blocks asks the service to pause; zero blocks gives the
				// missing-or-full card message.
				if (blocks < 10) {
					service.pauseRecording();
					if (blocks == 0) {
						SpeechManager.getInstance().speakPriorityDefault("未找到存储卡或存储卡已满");
					} else {
						SpeechManager.getInstance().speakPriorityDefault("存储卡剩余空间不足，无法继续录音");
					}
					continue;
				}
				
				int read = audioRecord.read(buffer, 0, bufferSize);
				
				if (read <= 0) {
					continue;
				}	
				
				//开启时排除掉低于分贝阈值的静音部分
				boolean skip = false;
				if (filterSilence) {
					double decibel = calcDecibel(buffer, read);
					if (decibel < decibelThreshold) {
						skip = true;
					}
				}
				
				if (!skip) {
					// A new array of exactly read bytes is queued because buffer is reused on the
					// next read, and the encoder thread consumes each array later.
					byte[] copy = new byte[read];
					System.arraycopy(buffer, 0, copy, 0, read);
					queue.add(copy);
				}
			}
			if (started) {
				audioRecord.stop();
			}

			if (saveOnStop) {
				if (Config.getInstance().GBool("start_stop_with_prompt", true)) {
					SpeechManager.getInstance().speakPriorityDefault("结束录音, [n2]" + DeviceInfo2.formatDuration(service.getElapsedMillis()));
				} else {
					Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern: wait 10 ms, vibrate 500, pause 200, vibrate 500; -1 means it does
					// not repeat.
					vibrator.vibrate(new long[] { 10, 500, 200, 500 }, -1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Exceptions during release are ignored so the wake lock is still released.
				audioRecord.release();
				audioRecord = null;
			} catch (Exception e) {
			}
			wakeLock.release();
		}
	}
}
