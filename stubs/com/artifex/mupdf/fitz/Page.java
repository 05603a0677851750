/* Stand-in for MuPDF's com.artifex.mupdf.fitz.Page: one PDF page whose text PDFBox extracts. */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class Page {
	private final PDDocument pdf;
	private final int number;

	Page(PDDocument pdf, int number) {
		this.pdf = pdf;
		this.number = number;
	}

	public StructuredText toStructuredText() {
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(number + 1);
			stripper.setEndPage(number + 1);
			return new StructuredText(stripper.getText(pdf));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void destroy() {
	}
}
