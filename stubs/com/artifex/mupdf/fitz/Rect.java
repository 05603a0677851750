/* Stand-in for MuPDF's com.artifex.mupdf.fitz.Rect (not served). */
package com.artifex.mupdf.fitz;

public class Rect {
	public float x0, y0, x1, y1;

	public Rect(float x0, float y0, float x1, float y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	public Rect transform(Matrix m) {
		return new Rect(x0 * m.a + m.e, y0 * m.d + m.f, x1 * m.a + m.e, y1 * m.d + m.f);
	}
}
