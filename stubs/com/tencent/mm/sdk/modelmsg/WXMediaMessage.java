/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a message sent to WeChat. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public WXTextObject mediaObject;
	public String description;
}
