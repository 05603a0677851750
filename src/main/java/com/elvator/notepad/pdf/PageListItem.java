/*
 * Represents one PDF page as a list entry, holding its page index, the PDF path and the page's
 * text. The constructor fills the text at once through initText. initText reads a per-page cache
 * file if one exists and otherwise extracts text with MuPDF. saveText writes that same cache file,
 * whose path comes from getPageFile. getBitmap renders the page on demand, and the speech strings
 * combine the 1-based page number with the text.
 */
package com.elvator.notepad.pdf;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.NativeDevice;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.RectI;
import com.artifex.mupdf.fitz.StructuredText;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.elvator.common.BaseItem2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

public class PageListItem extends BaseItem2 {
	private final int id;
	private final String filePath;
	private String text;

	public PageListItem(int id, Document doc, String filePath) {
		this.id = id;
		this.filePath = filePath;
		this.initText(doc);
	}

	/**
	 * Builds the cache path beside the PDF, in a folder named after the file without its
	 * extension; for example, id 0 of /sdcard/book.pdf gives /sdcard/book/001.txt. The file name
	 * must contain a dot.
	 */
	public static File getPageFile(int id, String filePath) {
		File pdf = new File(filePath);
		String pdfName = pdf.getName();
		pdfName = pdfName.substring(0, pdfName.lastIndexOf("."));
		return new File(pdf.getParent(), pdfName + "/" + String.format("%03d", id + 1) + ".txt");
	}

	public static boolean saveText(int pageId, String filePath, String text) {
		File pageFile = getPageFile(pageId, filePath);
		// Creates only the one folder level named after the PDF; its parent is the PDF's own
		// directory.
		pageFile.getParentFile().mkdir();

		Writer writer = null;
		try {
			writer = new FileWriter(pageFile);
			writer.append(text);
			writer.flush();
			writer.close();
			// Returns true only when the whole write succeeded; any exception falls through to
			// false.
			return true;
		} catch (Exception e) {
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	public Bitmap getBitmap(Document doc) {
		Bitmap pdfbmp = null;
		Page page = null;
		try {
			page = doc.loadPage(id);
			Rect bounds = page.getBounds();
			// The target width equals the page's own width in points, so the page is rendered at
			// about its natural size.
			Matrix m = AndroidDrawDevice.fitPageWidth(page, (int) (bounds.x1 - bounds.x0));
			RectI bbox = new RectI(page.getBounds().transform(m));
			Bitmap bitmap = Bitmap.createBitmap(bbox.x1 - bbox.x0, bbox.y1 - bbox.y0, Bitmap.Config.ARGB_4444);
			NativeDevice dev = new AndroidDrawDevice(bitmap, bbox.x0, bbox.y0);
			page.run(dev, m, null);
			dev.close();
			dev.destroy();
			pdfbmp = bitmap;
		} catch (Throwable e) {
			Log.e("Util_", String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			if (page != null) {
				page.destroy();
			}
		}

		return pdfbmp;
	}

	@Override
	protected String getDescription() {
		if (TextUtils.isEmpty(text)) {
			// Pages with no text get a placeholder description in place of an empty string.
			return "可能是扫描页";
		}
		return text;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		// Page numbers shown to the user are 1-based and zero-padded to three digits, matching the
		// cache file names.
		String pageIdString = String.format("%03d", id + 1);
		if (this.isInMultiMode()) {
			return pageIdString + (this.isSelected() ? " [已选中]" : " [未选中]");
		}
		return pageIdString;
	}

	@Override
	protected String getSpeakString() {
		return getItem() + "，" + getDescription();
	}

	public String getText() {
		return text;
	}

	public boolean hasText() {
		return !TextUtils.isEmpty(text);
	}

	public void initText(Document doc) {
		StringBuilder text = new StringBuilder();
		
		// 尝试从缓存文件读取文本
		File pageFile = getPageFile(id, filePath);
		// A readable cache file wins over extraction, so text saved through saveText replaces the
		// PDF's own text. If reading fails, the code falls back to extraction.
		if (pageFile.exists()) {
			try {
				Reader reader = new FileReader(pageFile);
				
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[1024];
				int len;
				while ((len = reader.read(buffer)) > 0) {
					sb.append(buffer, 0, len);
				}
				reader.close();
				this.text = sb.toString();
				return;
			} catch (Exception e) {
			}
		}
		
		Page page = null;
		try {
			page = doc.loadPage(id);
			StructuredText st = page.toStructuredText();
			StructuredText.TextBlock[] blocks;
			try {
				blocks = st.getBlocks();
			} finally {
				// The structured text is released as soon as the blocks are fetched; the block
				// arrays stay usable after that.
				st.destroy();
			}
			for (int j = 0; j < blocks.length; j++) {
				StructuredText.TextLine[] lines = blocks[j].lines;
				for (int k = 0; k < lines.length; k++) {
					StructuredText.TextChar[] chars = lines[k].chars;
					StringBuilder line = new StringBuilder();
					for (int l = 0; l < chars.length; l++) {
						// Each character's code is cast to char, and each text line ends with a
						// newline.
						line.append((char) chars[l].c);
					}
					text.append(line);
					text.append("\n");
				}
			}
		} catch (Throwable e) {
			Log.e("Util_", String.valueOf(e.getMessage()));
		} finally {
			if (page != null) {
				page.destroy();
			}
		}
		this.text = text.toString();
	}

	public boolean isBlank() {
		// Compares with a fixed marker string, which is not the same as having empty text.
		return TextUtils.equals(text, "空白页");
	}

	public void setText(String text) {
		this.text = text;
	}
}
