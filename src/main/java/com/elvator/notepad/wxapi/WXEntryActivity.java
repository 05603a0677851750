/*
 * Receives callbacks from the WeChat SDK. Each intent that reaches the activity, at creation or
 * through onNewIntent, goes to handleIntent, which calls back onReq or onResp on this object.
 * onResp announces the share outcome through Fusion.syncForceTTS and then closes the activity.
 */
package com.elvator.notepad.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.PortraitActivity;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends PortraitActivity implements IWXAPIEventHandler {
    /**
     * Created in onCreate, and onNewIntent depends on it already existing.
     */
    private IWXAPI api;
	public static final String APP_ID = "YOUR_WECHAT_ENTRY_APP_ID";

    public WXEntryActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the new intent so that later getIntent calls return the latest one rather than
		// the launch intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(resp.toString());
		// Success, user cancel and auth denied each have their own message. Any other error code
		// gets the generic failure message.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Fusion.syncForceTTS("分享失败:您需要登陆微信进行授权");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Fusion.syncForceTTS("取消分享");
				break;
			case BaseResp.ErrCode.ERR_OK:
				Fusion.syncForceTTS("分享成功");
				break;
			default:
				Fusion.syncForceTTS("分享失败");
				break;
		}
		// Finishes after every response, so the activity never stays on screen.
		finish();
	}
}
