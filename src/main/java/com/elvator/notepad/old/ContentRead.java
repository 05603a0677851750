/*
 * Reads up to BUFFER_LENGTH bytes of a text file, starting at mStartPos, and decodes them with the
 * charset that DeviceInfo2.detectCharset reports. The public getContent() detects the charset,
 * then the private overload opens the file, reads one buffer and passes it to decodeByteArr. For
 * "utf-16" the file's first two bytes are saved so a chunk taken from a later offset can be given
 * that header before decoding. Results are kept in fields, so a read that fails returns the
 * previously decoded text.
 */
package com.elvator.notepad.old;

import android.annotation.TargetApi;
import android.os.Build;

import com.elvator.common.DeviceInfo2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class ContentRead {

	private String mFileCodec = "utf-8";//该变量用来存储文件编码，文档加载先进行编码识别，为了更好、更稳定的加载文档
	/**
	 * The file's first two bytes; getContent fills them only for the "utf-16" codec, and
	 * decodeByteArr compares against them and prepends them to chunks.
	 */
	byte[] fileHeaderBytes = new byte[2];
	private long mStartPos = 0;
	private RandomAccessFile mRandomAccessFile = null;
	/**
	 * 1048576 = 1024 × 1024 bytes; one call reads at most this much, so content beyond that offset
	 * is not read.
	 */
	public static final int BUFFER_LENGTH = 1048576;
	private byte[] mByteBuffer = new byte[BUFFER_LENGTH];
	private int mByteLenFromFile = 0;
	private String mDecodedContent = null;
	private int mTargetLenToRead = mByteBuffer.length;
	private String mNotePathName;
	public ContentRead(String mNotePathName) {
		this.mNotePathName = mNotePathName;
	}
	private String getContent(String codes) {
		try {
			mRandomAccessFile = new RandomAccessFile(mNotePathName, "r");
			if (codes.equals("utf-16")) {
				mRandomAccessFile.seek(0);
				mRandomAccessFile.read(fileHeaderBytes);
			}
			mRandomAccessFile.seek(mStartPos);

			mTargetLenToRead = mByteBuffer.length;
			// read returns -1 at end of file or on an empty file; decoding is then skipped and
			// mDecodedContent keeps its earlier value.
			mByteLenFromFile = mRandomAccessFile.read(mByteBuffer, 0,
					mTargetLenToRead);
			
			if (mByteLenFromFile > 0) {			
				if (codes.endsWith("utf-16")) {					
					// At offset 0 the buffer already begins with the file's own header, so it is
					// decoded directly.
					if(mStartPos == 0) {
						mDecodedContent = new String(mByteBuffer, 0, mByteLenFromFile,codes);
					}else{
						mDecodedContent = decodeByteArr(mByteBuffer, 0, mByteLenFromFile,codes);
					}
				}else{
					mDecodedContent = decodeByteArr(mByteBuffer, 0, mByteLenFromFile,codes);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			mDecodedContent = null;
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDecodedContent;
	}
	/**
	 * 正确识别分段文件的编码方式
	 */	
	String decodeByteArr(byte[] byteArr, int startPos, int len,String codes) {
		try {
			if (codes.equals("utf-16")) {
				if (byteArr[0] == fileHeaderBytes[0] && byteArr[1] == fileHeaderBytes[1]) {//判断是否有UTF-16编码
					return new String(byteArr, startPos,len,codes);
				}else {//缺少文件头时补上文件头再解码
					// Copies the chunk after the two saved header bytes and decodes len+2 bytes,
					// so a 10-byte chunk becomes 12. The decoder then reads it with the same
					// header as the file start.
					byte[] fixedByteArr = new byte[byteArr.length + 2];
					fixedByteArr[0] = fileHeaderBytes[0];
					fixedByteArr[1] = fileHeaderBytes[1];
					for (int i = 0; i < byteArr.length; i++) {
						fixedByteArr[i+2] = byteArr[i];
					}
					return new String(fixedByteArr, startPos,len+2,codes);
				}
			}else if ((codes.equals("UTF-8") && byteArr[startPos] == (byte) 0xef && byteArr[startPos + 1] == (byte) 0xbb && byteArr[startPos + 2] == (byte) 0xbf)) {
				// Drops the three-byte UTF-8 mark by starting 3 bytes later and decoding len-3
				// bytes.
				return new String(byteArr, startPos+3, len-3,codes);
			}else {
				return new String(byteArr, startPos, len,codes);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 把编码传入getContent进行编码的识别获取文档内容。
	 */	
	public String getContent(){
		// Detection runs on every call and overwrites mFileCodec before the read.
		mFileCodec = DeviceInfo2.detectCharset(new File(mNotePathName));
		return getContent(mFileCodec);
	}
}
