/* Stand-in for MuPDF's com.artifex.mupdf.fitz.Document (a native library no registry serves): opens a PDF
 * through PDFBox; only the members the book reader calls. */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {
	private final File file;
	private PDDocument pdf;
	private boolean needsPassword;

	private Document(File file) {
		this.file = file;
	}

	public static Document openDocument(String path) {
		Document doc = new Document(new File(path));
		try {
			doc.pdf = PDDocument.load(doc.file);
		} catch (InvalidPasswordException e) {
			doc.needsPassword = true;
		} catch (IOException e) {
			throw new RuntimeException("cannot open document", e);
		}
		return doc;
	}

	public boolean needsPassword() {
		return needsPassword;
	}

	public boolean authenticatePassword(String password) {
		try {
			pdf = PDDocument.load(file, password);
			needsPassword = false;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** PDF pages are fixed, never reflowable. */
	public boolean isReflowable() {
		return false;
	}

	public void layout(float width, float height, float em) {
	}

	public int countPages() {
		return pdf.getNumberOfPages();
	}

	public Page loadPage(int number) {
		return new Page(pdf, number);
	}

	public void destroy() {
		try {
			if (pdf != null) {
				pdf.close();
			}
		} catch (IOException ignored) {
		}
		pdf = null;
	}
}
