/*
 * Encodes a stream of raw 16-bit PCM chunks into an MP3 file on its own thread, draining a shared
 * queue that a recorder fills. run polls the queue, converts each chunk to samples, splits stereo
 * into left and right arrays, and writes each encoder result to a file opened on first output.
 * Callers end it with finish, which lets the queue drain first, or with requestStop, which exits
 * at once. In append mode the new audio goes to a side file that is merged into the end of the
 * existing file. Recorded marks are then shifted and stored through RecordDbHelper, and
 * RECORD_DONE is always sent last.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.elvator.recorder.MP3Recorder;
import com.elvator.recorder.RecordService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 编码线程，将录音时录制的buffer编码为mp3文件。
 */
public class Mp3EncodeThread extends Thread {
	private Context context;
	private File appendFile;
	private int sampleRate = 16000;
	private final int channels;
	private boolean appendMode;
	private int bitrate = 320;
	private boolean done = false;
	private volatile boolean stopping = false;
	private volatile boolean keepFile;
	/**
	 * Set only when merging fails, so the side file is kept instead of deleted.
	 */
	private boolean mergeFailed = false;
	/**
	 * Guards bytesEncoded and markPositions, which the encoder thread and addMark callers share.
	 */
	private final Object markLock = new Object();
	private File outputFile;
	private BlockingQueue<byte[]> pcmQueue;
	private Handler handler;
	/**
	 * Counts input PCM bytes from chunks that produced encoder output; addMark turns it into a
	 * time position.
	 */
	private long bytesEncoded = 0;
	private List<Integer> markPositions = new ArrayList<Integer>();
	
	public Mp3EncodeThread(Context context, String filePath, int sampleRate,
			int channels, Handler uiHandler,
			BlockingQueue<byte[]> pcmQueue, boolean isAppend) {
		this.context = context;
		this.pcmQueue = pcmQueue;
		this.handler = uiHandler;
		this.sampleRate = sampleRate;
		this.channels = channels;
		appendMode = isAppend;
		outputFile = new File(filePath);
		if (isAppend) {
			String name = outputFile.getName();
			// Keeps the last four characters of the name, for example ".mp3", so the side file
			// becomes "addfile.mp3" in the same directory.
			name = name.substring(name.length() - 4);
			appendFile = new File(outputFile.getParentFile(), "addfile" + name);
		}
	}
	
	// 将追加录制的内容写入原文件末尾128字节处
	private void mergeAppendFile() {
		byte[] buffer = new byte[4096];
		try (FileInputStream fileInputStream = new FileInputStream(appendFile);
				RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw")) {
			// Writing starts 128 bytes before the end, so the old file's last 128 bytes are
			// overwritten by the appended audio.
			randomAccessFile.seek(randomAccessFile.length() - 128);
			int cnt;
			while ((cnt = fileInputStream.read(buffer)) > 0) {
				randomAccessFile.write(buffer, 0, cnt);
			}
			fileInputStream.close();
			randomAccessFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the caller skips deleting the side file and the UI gets an encode error.
			mergeFailed = true;
			handler.sendEmptyMessage(RecordService.RecordEvent.RECORD_ENCODE_ERR);
		}
	}
	
	public void addMark() {
		synchronized (markLock) {
			// Converts bytes to milliseconds using 2 bytes per sample per channel; at 16000 Hz
			// mono, 96000 encoded bytes gives 96000 / 32000 * 1000 = 3000.
			int mark = (int) (bytesEncoded / (double) (sampleRate * 2 * channels) * 1000);
			markPositions.add(mark);
		}
	}
	
	/**
	 * Lets the loop finish once the queue is empty and decides whether the result is kept or
	 * deleted.
	 */
	public void finish(boolean keepFile) {
		this.keepFile = keepFile;
		stopping = true;
	}
	
	public void requestStop() {
		// Ends the loop after the current pass even if chunks remain queued; keepFile stays false
		// unless finish set it, so the file is then deleted.
		done = true;
	}
	
	@Override
	public void run() {
		// The wake lock is taken only when the service instance exists, which is why release
		// checks for null.
		PowerManager.WakeLock wakeLock = null;
		RecordService instance = RecordService.getInstance();
		if (null != instance) {
			PowerManager pm = (PowerManager) RecordService.getInstance().getSystemService(Context.POWER_SERVICE);
		    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mp3EncodeThread");
		    wakeLock.acquire();
		}
		
	    MP3Recorder.init(sampleRate, channels, sampleRate, bitrate, 0);
	    
	    int chunkSize = sampleRate * 2 * channels * 5;
	    short[] buffer = new short[chunkSize];
	    // Sizes the MP3 output buffer from the sample count of five seconds of audio; at 16000 Hz
	    // mono chunkSize is 160000, giving 407200 bytes.
	    int bytesize = (int) (chunkSize * 2 * 1.25 + 7200);
	    byte[] mp3buffer = new byte[bytesize];
	    
	    FileOutputStream outputStream = null;
	    try {
	        while (true) {
	            byte[] chunk = null;
	            try {
	                // The 100 ms timeout lets the loop recheck the stop flags even when no audio
	                // arrives.
	                chunk = pcmQueue.poll(100, TimeUnit.MILLISECONDS);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            if (chunk != null) {
	                // 字节转为短整型
	                byte[] buf = chunk;

	                // Chunks are read as little-endian 16-bit samples, two bytes per sample.
	                ShortBuffer sb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
	                short[] chunkBuffer = new short[buf.length / 2];
	                sb.get(chunkBuffer);

	                int result;
	                if (channels == 1) {
	                	result = MP3Recorder.encode(chunkBuffer, chunkBuffer, chunkBuffer.length, mp3buffer);
	                } else {
	                	// Interleaved stereo is split by position: 8 bytes give 4 shorts L0 R0 L1
	                	// R1, so each channel array holds 2 samples.
	                	int half = chunkBuffer.length / 2;
	                	short[] leftBuf = new short[half];
	                	short[] rightBuf = new short[half];
	                	for (int i = 0; i < chunkBuffer.length / 2; i++) {
	                		leftBuf[i] = chunkBuffer[i * 2];
	                		rightBuf[i] = chunkBuffer[i * 2 + 1]; 
	                	}
	                	result = MP3Recorder.encode(leftBuf, rightBuf, chunkBuffer.length / 2, mp3buffer);
	                }
	                
	                if (result > 0) {
	                	if (outputStream == null) {
	                		// The stream is opened lazily, so if the encoder never returns data,
	                		// no output or side file is written.
	                		outputStream = appendMode ? new FileOutputStream(appendFile) : new FileOutputStream(outputFile);
	                	}
	                	outputStream.write(mp3buffer, 0, result);
		                synchronized (markLock) {
		                	bytesEncoded += chunk.length;
		                }
	                }
	            }
	            // With stopping set, the loop waits for the queue to empty; done skips any
	            // remaining chunks.
	            if ((stopping && pcmQueue.isEmpty()) || done) {
	        		break;
	        	}
	        }
	        // The frames still buffered in the encoder end the file.
	        int result = MP3Recorder.flush(mp3buffer);
	        // The flushed data is written only if a stream was opened by earlier output.
	        if (result > 0 && outputStream != null) {
	        	outputStream.write(mp3buffer, 0, result);
	        }
	    } catch (IOException e) {
	        // 编码失败
	        handler.sendEmptyMessage(RecordService.RecordEvent.RECORD_ENCODE_ERR);
	    } finally {
	        if (outputStream != null) {
	            try {
	                outputStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        MP3Recorder.close();
	        
	        // Discarding removes only the file this session wrote, which in append mode is the
	        // side file, leaving the original recording intact.
	        if (!keepFile) {
	        	if (appendMode) {
	        		appendFile.delete();
	        	} else {
	        		outputFile.delete();
	        	}
	        } else {
	        	int offset = 0;
	        	if (appendMode) {
	        		// The duration is read before merging, so it measures only the original part;
	        		// it is added to each new mark so the marks line up with the merged file.
	        		offset = (int) (AudioCutter.getAudioDuration(outputFile.getAbsolutePath()) / 1000);
	        		mergeAppendFile();
	        		if (!mergeFailed) {
	        			appendFile.delete();
	        		}
	        	}
	        	if (!markPositions.isEmpty()) {
	    			RecordDbHelper dbHelper = new RecordDbHelper(context, outputFile);
	    			int[] marks;
	    			synchronized (markLock) {
	    				marks = new int[markPositions.size()];
	    				for (int i = 0; i < marks.length; i++) {
	    					// The list is copied under the lock because addMark may still be
	    					// running on another thread.
	    					marks[i] = markPositions.get(i) + offset;
	    				}
	    			}
	    			dbHelper.addMarks(marks);
	    			dbHelper.close();
	        	}
	        }
	        // 录音结束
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
