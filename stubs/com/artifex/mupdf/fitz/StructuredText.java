/* Stand-in for MuPDF's com.artifex.mupdf.fitz.StructuredText: a page's text as one block of lines of characters. */
package com.artifex.mupdf.fitz;

import java.util.ArrayList;
import java.util.List;

public class StructuredText {
	private final TextBlock[] blocks;

	StructuredText(String text) {
		List<TextLine> lines = new ArrayList<>();
		for (String line : text.split("\\r?\\n")) {
			if (line.isEmpty()) {
				continue;
			}
			TextLine textLine = new TextLine();
			textLine.chars = line.codePoints().mapToObj(TextChar::new).toArray(TextChar[]::new);
			lines.add(textLine);
		}
		TextBlock block = new TextBlock();
		block.lines = lines.toArray(new TextLine[0]);
		blocks = lines.isEmpty() ? new TextBlock[0] : new TextBlock[] { block };
	}

	public TextBlock[] getBlocks() {
		return blocks;
	}

	public static class TextBlock {
		public TextLine[] lines;
	}

	public static class TextLine {
		public TextChar[] chars;
	}

	public static class TextChar {
		public int c;

		TextChar(int c) {
			this.c = c;
		}
	}
}
