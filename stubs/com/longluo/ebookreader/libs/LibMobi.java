/* Stand-in for LibMobi (a native library no registry serves): reads the text records of a MOBI/AZW3 file
 * (PalmDB, uncompressed or PalmDOC-compressed) and writes them as a one-chapter EPUB at outPrefix + book name + ".epub". */
package com.longluo.ebookreader.libs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LibMobi {
	public static boolean convertToEpub(String mobiPath, String outPrefix) {
		String name = new File(mobiPath).getName();
		int dot = name.lastIndexOf('.');
		File out = new File(outPrefix + (dot > 0 ? name.substring(0, dot) : name) + ".epub");
		try {
			writeEpub(readText(mobiPath), out);
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	private static String readText(String path) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			byte[] all = new byte[(int) f.length()];
			f.readFully(all);
			int records = u16(all, 76);
			int[] offsets = new int[records + 1];
			for (int i = 0; i < records; i++) {
				offsets[i] = u32(all, 78 + i * 8);
			}
			offsets[records] = all.length;
			int header = offsets[0];
			int compression = u16(all, header);
			int textRecords = u16(all, header + 8);
			// The MOBI header after the PalmDOC header names the text encoding: 65001 is UTF-8.
			Charset charset = header + 32 <= all.length && u32(all, header + 28) == 65001
					? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			for (int i = 1; i <= textRecords && i < records; i++) {
				int from = offsets[i];
				int to = offsets[i + 1];
				if (compression == 2) {
					decompress(all, from, to, text);
				} else if (compression == 1) {
					text.write(all, from, to - from);
				} else {
					throw new IOException("unsupported compression " + compression);
				}
			}
			return new String(text.toByteArray(), charset);
		}
	}

	// PalmDOC LZ77.
	private static void decompress(byte[] in, int from, int to, ByteArrayOutputStream out) {
		byte[] buf = new byte[8192];
		int n = 0;
		for (int i = from; i < to; ) {
			int c = in[i++] & 0xFF;
			if (c == 0 || (c >= 9 && c <= 0x7F)) {
				buf[n++] = (byte) c;
			} else if (c <= 8) {
				for (int k = 0; k < c && i < to; k++) {
					buf[n++] = in[i++];
				}
			} else if (c >= 0xC0) {
				buf[n++] = ' ';
				buf[n++] = (byte) (c ^ 0x80);
			} else if (i < to) {
				int pair = (c << 8) | (in[i++] & 0xFF);
				int distance = (pair >> 3) & 0x7FF;
				int length = (pair & 7) + 3;
				for (int k = 0; k < length; k++, n++) {
					buf[n] = buf[n - distance];
				}
			}
		}
		out.write(buf, 0, n);
	}

	private static void writeEpub(String html, File out) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest><item id=\"text\" href=\"text.html\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"text\"/></spine></package>");
			put(zip, "text.html", html);
		}
	}

	private static void put(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static int u16(byte[] b, int at) {
		return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
	}

	private static int u32(byte[] b, int at) {
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}
}
