/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): WeChat's answer to a request. */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	public String transaction;

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	@Override
	public String toString() {
		return "BaseResp{errCode=" + errCode + ", transaction=" + transaction + "}";
	}
}
