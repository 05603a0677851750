/* Stand-in for the vivo OCR client (device SDK, not served): there is no recognition engine here; a page of one colour has no text (ImageNoText), any other page is not recognised. */
package app.vision;

import android.content.Context;
import android.graphics.Bitmap;

import com.xinchen.tengxunocr.common.exception.TencentCloudSDKException;

public class VivoOcrClient {
	public static String recognizeText(Context context, Bitmap bitmap) throws TencentCloudSDKException {
		int first = bitmap.getPixel(0, 0);
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != first) {
					throw new IllegalStateException("no OCR engine on this device");
				}
			}
		}
		throw new TencentCloudSDKException("ImageNoText");
	}
}
