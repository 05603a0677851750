/* Stand-in for MuPDF's com.artifex.mupdf.fitz.StructuredText (not served): a page's text as one block of lines of characters. */
package com.artifex.mupdf.fitz;

import java.util.ArrayList;
import java.util.List;

public class StructuredText {
	private final TextBlock[] blocks;

	StructuredText(String text) {
		List<TextLine> lines = new ArrayList<>();
		for (String s : text.split("\\r?\\n")) {
			if (s.isEmpty()) continue;
			TextLine line = new TextLine();
			int[] codes = s.codePoints().toArray();
			line.chars = new TextChar[codes.length];
			for (int i = 0; i < codes.length; i++) {
				line.chars[i] = new TextChar();
				line.chars[i].c = codes[i];
			}
			lines.add(line);
		}
		TextBlock block = new TextBlock();
		block.lines = lines.toArray(new TextLine[0]);
		blocks = lines.isEmpty() ? new TextBlock[0] : new TextBlock[] { block };
	}

	public TextBlock[] getBlocks() {
		return blocks;
	}

	public void destroy() {
	}

	public static class TextBlock {
		public TextLine[] lines;
	}

	public static class TextLine {
		public TextChar[] chars;
	}

	public static class TextChar {
		public int c;
	}
}
