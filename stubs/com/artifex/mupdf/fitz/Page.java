/* Stand-in for MuPDF's com.artifex.mupdf.fitz.Page (not served): bounds, drawing and text of one page through PDFBox. */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class Page {
	final PDDocument pdf;
	final int number;

	Page(PDDocument pdf, int number) {
		this.pdf = pdf;
		this.number = number;
	}

	public Rect getBounds() {
		PDRectangle box = pdf.getPage(number).getCropBox();
		return new Rect(0, 0, box.getWidth(), box.getHeight());
	}

	public void run(NativeDevice dev, Matrix ctm, Object cookie) {
		dev.draw(this, ctm);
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
