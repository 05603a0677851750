/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): text content of a message. */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject {
	public String text;
}
