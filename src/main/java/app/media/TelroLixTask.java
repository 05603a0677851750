package app.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import ipc.callback.SpeakItemDataCallback;
import ipc.callback.SpeakService;

import app.telrolix.data.TelroLixEntity;
import app.telrolix.data.TelroLixManager;
import app.tts.VivoTtsSpeaker;

import com.elvator.audiototext.enums.CancelStatus;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.telrolix.MainActivity;
import com.elvator.telrolix.TelroLixActivity;
import com.elvator.telrolix.bean.TelroLixInVoicePreference;
import com.elvator.telrolix.enums.AudioOutputFormat;
import com.elvator.telrolix.enums.TelroLixStatus;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * 文本转音频任务：在后台线程上逐个转换等待中的任务。读出文本，分段交给所选语音引擎合成，
 * 把合成的 PCM 写成 WAV、MP3 或 M4A，并更新任务的状态和进度。
 */
public class TelroLixTask {
	private static final int SEGMENT_LENGTH = 200;

	private final TelroLixActivity activity;
	private final List<TelroLixEntity> tasks;
	private final Map<TelroLixEntity, CancelStatus> cancelled = new HashMap<TelroLixEntity, CancelStatus>();
	private Thread worker;
	private volatile TelroLixEntity current;

	// 合成音频的参数，由引擎设定
	private int sampleRate = 16000;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int channelCount = 1;
	private float volume = 1.0f;

	public TelroLixTask(TelroLixActivity activity, List<TelroLixEntity> tasks) {
		this.activity = activity;
		this.tasks = tasks;
	}

	public Context getContext() {
		return activity;
	}

	public Handler getHandler() {
		return activity.getHandler();
	}

	public void setAudioParams(int sampleRate, int audioFormat, int channelCount, float volume) {
		this.sampleRate = sampleRate;
		this.audioFormat = audioFormat;
		this.channelCount = channelCount;
		this.volume = volume;
	}

	/**
	 * 开始转换等待中的任务；正在转换时，新的等待任务排在后面。
	 */
	public synchronized void startConversion() {
		if (worker == null || !worker.isAlive()) {
			worker = new Thread(this::convertPending);
			worker.start();
		}
	}

	public synchronized boolean isCancelled(TelroLixEntity task) {
		return cancelled.containsKey(task);
	}

	public synchronized boolean isAllCancelled() {
		return cancelled.size() == tasks.size();
	}

	public synchronized boolean isFinished() {
		for (TelroLixEntity task : tasks) {
			if (!cancelled.containsKey(task)
					&& (task.status == TelroLixStatus.PENDING || task.status == TelroLixStatus.RUNNING)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 放弃一个任务：删除它的记录，DELETE 时连同音频文件。
	 */
	public synchronized void cancelItem(TelroLixEntity task, CancelStatus cancelStatus) {
		if (cancelled.containsKey(task)) {
			return;
		}
		cancelled.put(task, cancelStatus);
		if (task != current) {
			if (task.status != TelroLixStatus.SUCCESS) {
				new File(task.audioPath).delete();
			}
			task.status = TelroLixStatus.CANCELED;
			TelroLixManager.getInstance().cancelTask(task, cancelStatus);
		}
	}

	/**
	 * CANCEL 放弃全部未完成的任务，DELETE 放弃全部任务并删除文件。
	 */
	public synchronized void cancelAll(CancelStatus cancelStatus) {
		for (TelroLixEntity task : tasks) {
			if (cancelStatus == CancelStatus.DELETE || task.status != TelroLixStatus.SUCCESS) {
				cancelItem(task, cancelStatus);
			}
		}
	}

	private synchronized TelroLixEntity nextPending() {
		for (TelroLixEntity task : tasks) {
			if (!cancelled.containsKey(task) && task.status == TelroLixStatus.PENDING) {
				current = task;
				return task;
			}
		}
		current = null;
		return null;
	}

	private void convertPending() {
		TelroLixEntity task;
		while ((task = nextPending()) != null) {
			task.status = TelroLixStatus.RUNNING;
			task.progress = 0;
			task.remark = null;
			TelroLixManager.getInstance().updateTask(task);
			activity.updateTaskProgressLater(task, 0);
			String error;
			try {
				error = convert(task);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			synchronized (this) {
				current = null;
				CancelStatus cancelStatus = cancelled.get(task);
				if (cancelStatus != null) {
					new File(task.audioPath).delete();
					task.status = TelroLixStatus.CANCELED;
					TelroLixManager.getInstance().cancelTask(task, cancelStatus);
					continue;
				}
			}
			if (error == null) {
				task.status = TelroLixStatus.SUCCESS;
				task.progress = 100;
				MediaUtils.scanMediaFile(activity, task.audioPath);
				MainActivity.removeTempFile(task.textPath);
			} else {
				new File(task.audioPath).delete();
				task.status = TelroLixStatus.FAILED;
				task.remark = error;
				activity.showConfirmDialogLater(new File(task.audioPath).getName() + "转换失败，" + error);
			}
			TelroLixManager.getInstance().updateTask(task);
			activity.updateTaskProgressLater(task, task.progress);
		}
	}

	/**
	 * 转换一个任务，成功返回 null，否则返回失败原因。
	 */
	private String convert(TelroLixEntity task) throws IOException {
		String text = task.content;
		if (TextUtils.isEmpty(text)) {
			File file = new File(task.textPath);
			text = new String(Files.readAllBytes(file.toPath()), Charset.forName(DeviceInfo2.detectCharset(file)));
		}
		text = text.trim();
		if (text.isEmpty()) {
			return "没有可转换的文本";
		}
		TelroLixInVoicePreference preference = new TelroLixInVoicePreference(activity, task.inVoice, token -> {
		});
		Synthesizer synthesizer = new Synthesizer(preference);
		Output output = new Output(task);
		try {
			int done = 0;
			for (String segment : split(text)) {
				String error = synthesizer.synthesize(segment, output);
				if (error != null || isCancelled(task)) {
					return error;
				}
				done += segment.length();
				int progress = (int) (done * 100L / text.length());
				if (progress != task.progress) {
					task.progress = progress;
					activity.updateTaskProgressLater(task, progress);
				}
			}
			long ms = output.finish();
			task.remark = MediaUtils.formatDurationMs(ms);
			return ms > 0 ? null : "没有合成出音频";
		} finally {
			synthesizer.release();
			output.close();
		}
	}

	/**
	 * 按段落和句末标点分段，每段不超过 SEGMENT_LENGTH 个字符。
	 */
	private static List<String> split(String text) {
		List<String> segments = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean end = c == '\n' || c == '。' || c == '！' || c == '？' || c == '；' || c == '!' || c == '?' || c == ';';
			if (end || i + 1 - start >= SEGMENT_LENGTH || i == text.length() - 1) {
				String segment = text.substring(start, i + 1);
				if (segment.trim().length() > 0) {
					segments.add(segment);
				}
				start = i + 1;
			}
		}
		return segments;
	}

	/**
	 * 按任务的语音设置合成一段文本，PCM 写入输出。
	 */
	private class Synthesizer {
		private final TelroLixInVoicePreference preference;
		private final InVoiceEngine engine;
		private VivoTtsSpeaker vivoTts;
		private TtsSynthesizer thirdTts;
		private int utteranceId;
		private volatile String error;
		private volatile CountDownLatch done;

		Synthesizer(TelroLixInVoicePreference preference) {
			this.preference = preference;
			this.engine = preference.getInVoiceEngine();
			InVoiceHelper.reloadPrefix(preference);
		}

		String synthesize(String text, final Output output) {
			final CountDownLatch done = new CountDownLatch(1);
			this.done = done;
			error = null;
			SpeakItemDataCallback.Stub callback = new SpeakItemDataCallback.Stub() {
				@Override
				public void onSpeakData(byte[] data, int offset, int length) {
					try {
						output.write(data, offset, length);
					} catch (IOException e) {
						error = e.getMessage() != null ? e.getMessage() : e.toString();
						done.countDown();
					}
				}

				@Override
				public void onSpeakEnd() {
					done.countDown();
				}
			};
			try {
				SpeakService service = CommonListActivity.mService;
				if (service == null && engine != InVoiceEngine.VivoVoice && engine != InVoiceEngine.ThirdVoice) {
					return "语音服务未连接";
				}
				setAudioParams(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
				switch (engine) {
					case DoubleVoice:
						if (!service.speakWithListener(InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(), text, callback)) {
							service.speakNowWithCallback(InVoiceHelper.getCNPrefix() + text, callback);
						}
						break;
					case ByteDanceVoice:
						setAudioParams(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
						if (!service.speakBytedanceWithListener(preference.getBytedanceTtsPrefix(), text, callback)) {
							setAudioParams(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
							service.speakNowWithCallback(InVoiceHelper.getCNPrefix() + text, callback);
						}
						break;
					case VivoVoice:
						if (vivoTts == null) {
							vivoTts = new VivoTtsSpeaker(activity, preference);
						}
						setAudioParams(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
						vivoTts.speak(text, callback);
						break;
					case ThirdVoice:
						if (thirdTts == null) {
							thirdTts = new TtsSynthesizer(TelroLixTask.this, preference, token -> {
								error = "第三方语音引擎合成失败";
								this.done.countDown();
							});
						}
						utteranceId++;
						thirdTts.synthesize(text, callback, new File(activity.getCacheDir(), utteranceId + ".wav"), utteranceId);
						break;
					default:
						service.speakNowWithCallback(InVoiceHelper.getPrefix() + text, callback);
						break;
				}
				while (!done.await(100, TimeUnit.MILLISECONDS)) {
					if (isCancelled(current)) {
						break;
					}
				}
			} catch (RemoteException | InterruptedException e) {
				return "语音服务出错";
			}
			return error;
		}

		void release() {
			if (vivoTts != null) {
				vivoTts.release();
			}
			if (thirdTts != null) {
				thirdTts.release();
			}
		}
	}

	/**
	 * 按任务的输出格式写音频文件；在收到第一段 PCM 时按当时的音频参数打开。
	 */
	private class Output {
		private final TelroLixEntity task;
		private FileOutputStream stream;
		private WavWriter wavWriter;
		private LameEncoder lameEncoder;
		private MediaCodec aacEncoder;
		private byte[] encoded;
		private int rate;
		private int channels;
		private long bytes;

		Output(TelroLixEntity task) {
			this.task = task;
		}

		private void open() throws IOException {
			rate = sampleRate;
			channels = channelCount;
			stream = new FileOutputStream(task.audioPath);
			if (task.audioOutputFormat == AudioOutputFormat.MP3) {
				lameEncoder = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, channels, true, false), 64,
						channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
				encoded = new byte[lameEncoder.getMP3BufferSize()];
			} else if (task.audioOutputFormat == AudioOutputFormat.M4A) {
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
				aacEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				aacEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				aacEncoder.start();
			} else {
				wavWriter = new WavWriter(task.audioPath, stream, rate, channels, audioFormat);
			}
		}

		void write(byte[] data, int offset, int length) throws IOException {
			if (length <= 0) {
				return;
			}
			if (stream == null) {
				open();
			}
			byte[] pcm = new byte[length];
			System.arraycopy(data, offset, pcm, 0, length);
			if (volume != 1.0f) {
				for (int i = 0; i + 1 < length; i += 2) {
					int v = (int) ((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) * volume);
					v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
					pcm[i] = (byte) v;
					pcm[i + 1] = (byte) (v >> 8);
				}
			}
			bytes += length;
			if (lameEncoder != null) {
				for (int from = 0; from < length; from += lameEncoder.getPCMBufferSize()) {
					int n = lameEncoder.encodeBuffer(pcm, from, Math.min(lameEncoder.getPCMBufferSize(), length - from), encoded);
					stream.write(encoded, 0, n);
				}
			} else if (aacEncoder != null) {
				encodeAac(pcm, false);
			} else {
				wavWriter.write(pcm);
			}
		}

		/**
		 * 把 PCM 送进 AAC 编码器，写出带 ADTS 头的帧；end 时送入流结束标记并取完剩下的帧。
		 */
		private void encodeAac(byte[] pcm, boolean end) throws IOException {
			int from = 0;
			boolean queued = false;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while (!queued) {
				int in = aacEncoder.dequeueInputBuffer(10000);
				if (in >= 0) {
					ByteBuffer buffer = aacEncoder.getInputBuffer(in);
					buffer.clear();
					int n = Math.min(buffer.remaining(), pcm.length - from);
					buffer.put(pcm, from, n);
					from += n;
					long time = (bytes - pcm.length + from) * 1000000L / (2L * channels * rate);
					queued = from >= pcm.length;
					aacEncoder.queueInputBuffer(in, 0, n, time, queued && end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				}
				int out;
				int waits = 0;
				while ((out = aacEncoder.dequeueOutputBuffer(info, 10000)) >= 0 || (queued && end && waits++ < 100)) {
					if (out < 0) {
						continue;
					}
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
						ByteBuffer buffer = aacEncoder.getOutputBuffer(out);
						byte[] frame = new byte[info.size + 7];
						buffer.position(info.offset);
						buffer.get(frame, 7, info.size);
						adtsHeader(frame);
						stream.write(frame);
					}
					aacEncoder.releaseOutputBuffer(out, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						return;
					}
				}
			}
		}

		private void adtsHeader(byte[] frame) {
			int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
			int index = 4;
			for (int i = 0; i < rates.length; i++) {
				if (rates[i] == rate) {
					index = i;
				}
			}
			int length = frame.length;
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xF1;
			frame[2] = (byte) (((2 - 1) << 6) + (index << 2) + (channels >> 2));
			frame[3] = (byte) (((channels & 3) << 6) + (length >> 11));
			frame[4] = (byte) ((length & 0x7FF) >> 3);
			frame[5] = (byte) (((length & 7) << 5) + 0x1F);
			frame[6] = (byte) 0xFC;
		}

		/**
		 * 写完文件，返回音频时长（毫秒）。
		 */
		long finish() throws IOException {
			if (stream == null) {
				return 0;
			}
			if (lameEncoder != null) {
				stream.write(encoded, 0, lameEncoder.encodeFinish(encoded));
			} else if (aacEncoder != null) {
				encodeAac(new byte[0], true);
			}
			stream.flush();
			if (wavWriter != null) {
				wavWriter.updateHeader();
			}
			return bytes * 1000 / (2L * channels * rate);
		}

		void close() {
			try {
				if (lameEncoder != null) {
					lameEncoder.close();
				}
				if (aacEncoder != null) {
					try {
						aacEncoder.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					aacEncoder.release();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
