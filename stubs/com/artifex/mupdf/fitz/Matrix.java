/* Stand-in for MuPDF's com.artifex.mupdf.fitz.Matrix (not served): a scale matrix. */
package com.artifex.mupdf.fitz;

public class Matrix {
	public float a, b, c, d, e, f;

	public Matrix(float scale) {
		a = d = scale;
	}
}
