package com.elvator.book;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Guesses a text file's encoding in the names PageLayout reads: "utf-16" and "UTF-8" for files
 * with a byte order mark, "utf-8" for valid UTF-8 without one, otherwise "gb2312".
 */
public class EncodeDetector {
	public static String detect(File file) {
		byte[] head = new byte[8192];
		int n = 0;
		try (FileInputStream in = new FileInputStream(file)) {
			int r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
				n += r;
			}
		} catch (IOException e) {
			return "gb2312";
		}
		if (n >= 2 && ((head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) || (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF))) {
			return "utf-16";
		}
		if (n >= 3 && head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF) {
			return "UTF-8";
		}
		// A multi-byte character cut off at the end of the sample is not counted against UTF-8.
		int end = n;
		for (int back = 0; back < 3 && end > 0 && (head[end - 1] & 0xC0) == 0x80; back++) {
			end--;
		}
		if (end > 0 && (head[end - 1] & 0xC0) == 0xC0) {
			end--;
		}
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(head, 0, end));
			return "utf-8";
		} catch (CharacterCodingException e) {
			return "gb2312";
		}
	}
}
