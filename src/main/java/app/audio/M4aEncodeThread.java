/*
 * Background encoder that takes raw PCM chunks from a shared queue, encodes them to AAC with
 * MediaCodec and writes each packet behind a 7-byte ADTS header. requestStop lets the thread
 * finish once the queue is empty, while abort ends it at the next check. In append mode, packets
 * go to a temp file next to the output, which is added to the end of the output if the result is
 * kept. When the thread ends, a RECORD_DONE message with the output path is sent to the handler.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.elvator.recorder.RecordService;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class M4aEncodeThread extends Thread {
	private int bitrate = 96000;
	/**
	 * sampleRateIndex is the position of sampleRate in this array and goes into the ADTS header. A
	 * rate that isn't listed keeps the default 4, which is 44100 here; 16000 Hz gives index 8.
	 */
	private int[] sampleRates = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	private int sampleRateIndex = 4;
	private int sampleRate;
	private final int channelCount;
	private boolean appending;
	private boolean aborted;
	private volatile boolean stopRequested;
	/**
	 * Together with encodeSuccess, this decides whether the encoded file is kept or deleted when
	 * the thread ends.
	 */
	private volatile boolean keepRecording;
	private boolean mergeFailed;

	private BlockingQueue<byte[]> audioQueue;
	private File outputFile;
	private File tempFile;
	private Handler handler;

	public M4aEncodeThread(String wavePath, int sampleRate, int channelCount, Handler handler, BlockingQueue<byte[]> audioQueue, boolean appendMode) {
		aborted = false;
		stopRequested = false;
		this.audioQueue = audioQueue;
		this.handler = handler;
		this.sampleRate = sampleRate;
		for (int i = 0; i < sampleRates.length; i++) {
			if (sampleRates[i] == sampleRate) {
				sampleRateIndex = i;
				break;
			}
		}
		this.channelCount = channelCount;

		appending = appendMode;

		outputFile = new File(wavePath);

		if (appendMode) {
			String fileName = outputFile.getName();
			// The temp file is named "addfile" plus the last four characters of the output name,
			// in the same folder: "rec.m4a" gives "addfile.m4a".
			int suffixIndex = fileName.length() - 4;
			String suffix = fileName.substring(suffixIndex);
			fileName = "addfile" + suffix;
			tempFile = new File(outputFile.getParentFile(), fileName);
		}
	}

	/**
	 * 添加ADTS头
	 */
	private void writeAdtsHeader(byte[] packet, int packetLen) {
		// The header carries channelCount as chanCfg and the AAC-LC profile.
		int chanCfg = channelCount; // 1 = SCE, 2 = CPE
		packet[0] = (byte) 0xFF; // 111111111111 = syncword
		packet[1] = (byte) 0xF9; // MPEG-2 Layer, CRC is absent
		// packetLen includes the 7 header bytes and is spread over 13 bits in bytes 3 to 5. For LC
		// at index 4 this byte is 64 + 16 + 0 = 80. A 371-byte packet gives byte 4 = 46 and byte 5
		// = (3 << 5) + 0x1F = 127.
		packet[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (sampleRateIndex << 2) + (chanCfg >> 2));
		packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
		packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}

	private void mergeTempFile() {
		int byteLen = 1024 * 4;
		byte[] b = new byte[byteLen];
		int count = 0;
		try (FileInputStream fis = new FileInputStream(tempFile);
				FileOutputStream fos = new FileOutputStream(outputFile, true)) {
			// Appends the temp file to the end of outputFile in 4 KB chunks. Errors are logged
			// and reported.
			while ((count = fis.read(b, 0, byteLen)) > 0) {
				fos.write(b, 0, count);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// run() checks this flag and does not delete the temp file after a failed merge.
			mergeFailed = true;
			handler.sendEmptyMessage(RecordService.RecordEvent.RECORD_ENCODE_ERR);
		}
	}

	public void requestStop(boolean keepRecording) {
		// This is set before stopRequested, and both are volatile, so when the loop sees the stop
		// it also sees this choice.
		this.keepRecording = keepRecording;
		this.stopRequested = true;
	}

	public void abort() {
		// Unlike requestStop, this ends the loop at its next check even if the queue still holds
		// data.
		aborted = true;
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		PowerManager.WakeLock wakeLock = null;
		// The wake lock is taken only when the record service instance exists, and it is released
		// at the very end of run.
		if (RecordService.getInstance() != null) {
			PowerManager powerManager = (PowerManager) RecordService.getInstance().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "M4aEncodeThread");
			wakeLock.acquire();
		}
		FileOutputStream fos = null;
		MediaCodec mediaCodec = null;
		boolean encodeSuccess = false;
		MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount); //参数对应-> mime type、采样率、声道数
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate); //比特率
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
		int framePerSampleSize = 1; //每个采样的字节数量
		// At 44100 Hz, for example, this gives 441000 bytes as the largest input buffer.
		int inputAudioBufferSize = sampleRate * 2 * framePerSampleSize * 5; //5秒音频输入缓存
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputAudioBufferSize);

		// 媒体缓冲区信息
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		try {
			mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();

			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			// loop while waiting/(waiting/getting input)
			encodeLoop: while (true) {
				byte[] record = null;
				// get next part of recording data
				try {
					// Waiting at most 100 ms lets the loop recheck the stop and abort flags while
					// the queue is empty. An interrupt leaves record null, and the loop just runs
					// again.
					record = audioQueue.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (record != null) {
					// 最多尝试 10 次，每次失败都重建编码器
					int retries = 10;
					while (retries > 0) {
						// This is set as soon as any chunk is taken, so a run with at least one
						// chunk counts as encoded.
						encodeSuccess = true;
						//查找可用的输入缓冲区
						int availableInputIndex = mediaCodec.dequeueInputBuffer(500); //获取输入buffer的index
						boolean availableIn = availableInputIndex >= 0;
						if (availableIn) {
							ByteBuffer inputBuffer = inputBuffers[availableInputIndex];
							inputBuffer.clear();
							//把数据传给编码器
							int length = record.length;
							inputBuffer.limit(length);
							inputBuffer.put(record);
							mediaCodec.queueInputBuffer(availableInputIndex, 0, length, 0, 0);
						}

						// 得到编码后的数据
						int status = mediaCodec.dequeueOutputBuffer(bufferInfo, 500); //从输出队列中取出编码操作之后的数据
						while (status >= 0) {
							// Codec config buffers are released without being written, so the file
							// holds only ADTS frames.
							if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
								mediaCodec.releaseOutputBuffer(status, false);
								status = mediaCodec.dequeueOutputBuffer(bufferInfo, 500);
								continue;
							}
							int outBitsSize = bufferInfo.size;
							int outPacketSize = outBitsSize + 7; //7 is ADTS size
							ByteBuffer outputBuffer = outputBuffers[status]; //拿到输出Buffer
							outputBuffer.position(bufferInfo.offset);
							outputBuffer.limit(bufferInfo.offset + outBitsSize);
							byte[] data = new byte[outPacketSize];//申请空间给ADTS
							writeAdtsHeader(data, outPacketSize); //添加ADTS

							outputBuffer.get(data, 7, outBitsSize); //获取编码后的数据 //将编码得到的AAC数据 取出到byte[]中
							outputBuffer.position(bufferInfo.offset);
							//在文件中写入数据
							if (fos == null) {
								if (appending) {
									fos = new FileOutputStream(tempFile);
								} else {
									fos = new FileOutputStream(outputFile);
								}
							}

							fos.write(data, 0, data.length);
							mediaCodec.releaseOutputBuffer(status, false);
							status = mediaCodec.dequeueOutputBuffer(bufferInfo, 500);
						}
						// 还没有可用的输入缓存区，不得不重新设置
						if (!availableIn) {
							mediaCodec.release();
							mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
							mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
							mediaCodec.start();
							inputBuffers = mediaCodec.getInputBuffers();
							outputBuffers = mediaCodec.getOutputBuffers();
							Log.e("Util_", "M4a 编码没有可用的输入缓存:===============" + availableInputIndex);
							retries--;
							continue;
						}
						break;
					}
					if (retries <= 0) {
						// After 10 failed rebuilds, keepRecording is forced true so that what was
						// already written is still kept and merged.
						keepRecording = true;
						Fusion.syncForceTTS("M4a 编码没有可用的输入缓存！！！");
						// 编码出错
						handler.sendEmptyMessage(RecordService.RecordEvent.RECORD_ENCODE_ERR);
						break encodeLoop;
					}
				}
				// requestStop() or abort() has been called
				if ((stopRequested && audioQueue.isEmpty()) || aborted) {
					break encodeLoop;
				}
			}
		} catch (IOException e) {
			// 编码出错
			handler.sendEmptyMessage(RecordService.RecordEvent.RECORD_ENCODE_ERR);
		} finally {
			if (mediaCodec != null) {
				mediaCodec.release();
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Output is kept only if a chunk was taken and keepRecording is set. Otherwise the
			// temp file is deleted, or the output file in normal mode.
			if (encodeSuccess && keepRecording) {
				if (appending) {
					mergeTempFile();
					if (!mergeFailed) {
						tempFile.delete();
					}
				}
			} else {
				if (appending) {
					tempFile.delete();
				} else {
					outputFile.delete();
				}
			}

			// 编码结束，通知输出文件路径
			Message msg = Message.obtain();
			msg.what = RecordService.RecordEvent.RECORD_DONE;
			msg.obj = outputFile.getAbsolutePath();
			handler.sendMessage(msg);

			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}
}
