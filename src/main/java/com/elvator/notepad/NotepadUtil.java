/*
 * Converts a Word file to a plain-text file with the same base name, and shares text through the
 * Android send chooser. docToTxt reads .doc files with the HWPF reader and .docx files with the
 * XWPF extractor, then writes the text with writeToFile. It returns the .txt path, or null when
 * the extension is neither or any step throws.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class NotepadUtil {
	public static String docToTxt(String filename) {
		// The name must contain a dot: with none, lastIndexOf gives -1 and substring throws.
		int len = filename.lastIndexOf(".");
		String temp = filename.substring(0, len);
		File file = new File(temp + ".txt");
		// The old .txt is deleted first because writeToFile appends; without this, a second
		// conversion would double the text.
		if (file.exists() && (filename.endsWith(".doc") || filename.endsWith(".docx"))) {
			file.delete();
		}
		String result = null;
		FileInputStream is = null;
		if (filename.endsWith(".doc")) {
			String txtName = filename.substring(0, filename.length() - 4) + ".txt";
			try {
				is = new FileInputStream(filename);

				POIFSFileSystem fs = new POIFSFileSystem(is);
				HWPFDocument doc = new HWPFDocument(fs);
				String text = doc.getText().toString();

				StringBuilder sb = new StringBuilder();

				// Only carriage returns are rewritten and every other character is copied, so
				// "A\rB" becomes "A\nB".
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					/*
					 * 当读到\r字符时认为是一段的结尾
					 */
					if (c == '\r') {
						sb.append("\n");
					} else
						sb.append(c);
				}
				writeToFile(sb.toString(), txtName);
				result = txtName;

			} catch (Exception e) {
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}else if(filename.endsWith(".docx")) {
			String txtName = filename.substring(0, filename.length() - 5) + ".txt";
			try {
				is = new FileInputStream(filename);
				XWPFDocument xdoc  = new XWPFDocument(is);
				XWPFWordExtractor extractor = new XWPFWordExtractor(xdoc);
				writeToFile(extractor.getText(), txtName);
				result = txtName;
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static void shareText(Activity activity, String cnt) {
		Intent textIntent = new Intent(Intent.ACTION_SEND);
		textIntent.putExtra(Intent.EXTRA_TEXT, cnt);
		textIntent.setType("text/plain");
		// The chooser asks the user for a target on each share instead of using a default app.
		activity.startActivity(Intent.createChooser(textIntent, "选择分享途径"));
	}

	private static void writeToFile(String content, String fileName) {
		BufferedWriter bw = null;
		try {
			File file = new File(fileName);
			// Append mode keeps any existing content; a failure is rethrown unchecked, and
			// docToTxt's catch turns it into a null result.
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.write(content);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				bw.close();
			} catch (Exception e) {
			}
		}
	}
}
