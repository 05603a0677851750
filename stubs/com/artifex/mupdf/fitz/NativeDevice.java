/* Stand-in for MuPDF's com.artifex.mupdf.fitz.NativeDevice (not served): a target that pages are drawn on, rendered by PDFBox. */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

public abstract class NativeDevice {
	void draw(Page page, Matrix ctm) {
		try {
			paint(new PDFRenderer(page.pdf).renderImage(page.number, ctm.a));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract void paint(BufferedImage image);

	public void close() {
	}

	public void destroy() {
	}
}
