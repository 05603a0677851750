/* Stand-in for MuPDF's com.artifex.mupdf.fitz.Document (not served): the members the notepad calls, handing on to PDFBox. */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Document {
	private final byte[] data;
	private PDDocument pdf;

	private Document(byte[] data) {
		this.data = data;
		try {
			pdf = PDDocument.load(data);
		} catch (InvalidPasswordException e) {
			pdf = null;
		} catch (IOException e) {
			throw new RuntimeException("cannot open document", e);
		}
	}

	public static Document openDocument(String filename) {
		try {
			return new Document(Files.readAllBytes(new File(filename).toPath()));
		} catch (IOException e) {
			throw new RuntimeException("cannot open " + filename, e);
		}
	}

	public static Document openDocument(byte[] buffer, String magic) {
		return new Document(buffer);
	}

	public boolean needsPassword() {
		return pdf == null;
	}

	public boolean authenticatePassword(String password) {
		try {
			pdf = PDDocument.load(data, password);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getMetaData(String key) {
		String name = key.startsWith("info:") ? key.substring(5) : key;
		Object value = pdf.getDocumentInformation().getPropertyStringValue(name);
		return value instanceof String ? (String) value : null;
	}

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
			if (pdf != null) pdf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
