/*
 * Parses a canonical WAV header from a stream and returns only the waveform bytes. readWavData
 * reads the header fields in a fixed order and decodes little-endian values with readLeShort and
 * readLeInt. It discards every decoded value except two: the sample rate, which is logged when it
 * is not 44100, and the data length, which sizes the returned buffer. Any exception is logged and
 * yields null.
 */
package com.elvator.game.DTO;

import com.elvator.common.DeviceInfo2;

import java.io.DataInputStream;
import java.io.InputStream;

public class WavReader {
	/**
	 * 将输入字节流转换为可读的short
	 * 
	 * @param data
	 *            输入字节
	 * @return
	 */
	public static int readLeShort(byte[] data) {
		int b0 = data[0] & 0xFF;
		int b1 = data[1] & 0xFF;
		// Little-endian: data[1] is the high byte, so {0x34, 0x12} gives 0x1234. Masking with 0xFF
		// stops sign extension and keeps the result in 0..65535.
		return b1 << 8 | b0;
	}

	/**
	 * 将输入字节流转换为可读的int
	 * 
	 * @param data
	 *            输入字节
	 * @return
	 */
	public static long readLeInt(byte[] data) {
		long ret = 0;
		// 由于byte在java属于有符号数，因此必须在高位加上0x00,或者转化为int
		byte[] temp = new byte[4];
		for (int i = 0, j = 0; i < 4; i++, j++) {
			temp[j] = data[i];
		}
		ret = 0;
		int j = 0;
		// Shifts bytes 0..3 left by 0, 8, 16 and 24 bits in turn, so {0x44, 0xAC, 0x00, 0x00}
		// gives 0xAC44 = 44100. Working in long keeps values above Integer.MAX_VALUE positive;
		// data must hold at least 4 bytes.
		for (int i = 0; i < 32; i = i + 8) {
			long t = temp[j] & 0xff;
			t <<= i;
			ret |= t;
			j++;
		}
		return ret;
	}

	/**
	 * 读取wav头文件，返回波形数据，出错时返回null
	 * 
	 * @param in
	 *            音频输入流
	 * @return
	 */
	public static byte[] readWavData(InputStream in) {
		try {
			byte[] buffer4 = new byte[4];
			byte[] buffer2 = new byte[2];
			DataInputStream dis = new DataInputStream(in);

			// 固定BYTE : RIFF，读过……现在扔掉
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// 文件大小
			dis.read(buffer4);
			readLeInt(buffer4);

			// WAVE，扔掉
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// 固定BYTE 'f', 't', 'm',
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// fmt的大小
			dis.read(buffer4);
			readLeInt(buffer4);

			// 编码方式
			dis.read(buffer2);
			readLeShort(buffer2);

			// WAV文件的声道数
			dis.read(buffer2);
			readLeShort(buffer2);

			// 采样率
			dis.read(buffer4);
			long mySampleRate = readLeInt(buffer4);
			if (mySampleRate != 44100) {
				DeviceInfo2.log("Util_", "mySampleRate:" + mySampleRate);
			}
			// 比特率
			dis.read(buffer4);
			readLeInt(buffer4);

			// 每个采样点的字节数
			dis.read(buffer2);
			readLeShort(buffer2);

			// 每个采样点的比特数
			dis.read(buffer2);
			readLeShort(buffer2);

			// 扔data
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// 波形数据长度
			dis.read(buffer4);
			long myDaLength = readLeInt(buffer4);

			// 存入码流数据的数组
			byte[] dataBuffer = new byte[(int) myDaLength];
			int off = 0, n;
			// Loops because one read may return fewer bytes than asked. It stops when the buffer
			// is full or the stream ends, leaving any unfilled tail as zeros.
			while (off < dataBuffer.length && (n = dis.read(dataBuffer, off, dataBuffer.length - off)) > 0) {
				off += n;
			}

			// Closing the DataInputStream also closes the caller's underlying stream.
			dis.close();
			return dataBuffer;
		} catch (Exception e) {
				// Any failure, such as an EOFException from readByte on a truncated header, is
				// only logged, and the method falls through to return null.
				DeviceInfo2.log("Util_", e.toString());
		}

		return null;
	}
}
