/* Stand-in for MuPDF's com.artifex.mupdf.fitz.android.AndroidDrawDevice (not served): draws a page into a Bitmap. */
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.NativeDevice;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;

import java.awt.image.BufferedImage;

public class AndroidDrawDevice extends NativeDevice {
	private final Bitmap bitmap;
	private final int x, y;

	public AndroidDrawDevice(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
	}

	public static Matrix fitPageWidth(Page page, int width) {
		Rect bounds = page.getBounds();
		return new Matrix(width / (bounds.x1 - bounds.x0));
	}

	@Override
	protected void paint(BufferedImage image) {
		int w = Math.min(image.getWidth() - x, bitmap.getWidth());
		int h = Math.min(image.getHeight() - y, bitmap.getHeight());
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				bitmap.setPixel(col, row, image.getRGB(col + x, row + y));
			}
		}
	}
}
