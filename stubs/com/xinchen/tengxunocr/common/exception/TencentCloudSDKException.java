/* Stand-in for the cloud OCR SDK's exception (not served): its message names the cause, e.g. "ImageNoText". */
package com.xinchen.tengxunocr.common.exception;

public class TencentCloudSDKException extends Exception {
	public TencentCloudSDKException(String message) {
		super(message);
	}
}
