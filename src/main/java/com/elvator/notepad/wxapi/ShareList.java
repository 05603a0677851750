/*
 * Shows the share targets as a list: an optional WeChat timeline row first, then the ShareAppInfo
 * rows built by ShareFusion. The timeline row sends the text through the static ShareFusion.api.
 * Every other row starts the chosen activity directly, with the title as subject and the content
 * as text. Title, content and targets are fixed when the fragment is constructed.
 */
package com.elvator.notepad.wxapi;

import android.content.ComponentName;
import android.content.Intent;

import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

import java.util.List;

public class ShareList extends CommonListFragment{
    private final String title;
    private final String content;
    private final List<ShareAppInfo> appInfos;

    public ShareList(CommonListActivity activity, List<ShareAppInfo> appInfos, String title, String content) {
        super(activity);
        this.appInfos = appInfos;
        this.content = content;
        this.title = title;
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        // The timeline row appears only when ShareFusion.init has created the api and the SDK
        // reports the app installed. Otherwise the list holds just the system targets.
        if(ShareFusion.api!=null && ShareFusion.api.isWXAppInstalled()) {
            items.add(new CommandListItem("分享到朋友圈", "来自应用微信", new CommandListItem.OnClickedEvent() {
                @Override
                public void onClicked(CommandListItem m) {
                    WXTextObject textObj = new WXTextObject();
                    // Caps the text at 600 characters. A 1000-character note sends characters
                    // 0–599, and a 200-character note is sent whole.
                    if (content.length() > 600) {
                        textObj.text = content.substring(0, 600);
                    }else {
                        textObj.text = content;
                    }
                    // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    // The title goes into the message description, while the text object carries
                    // the body.
                    msg.description = title;

                    // 构造一个 Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Gives each request a time-based identifier string taken from the current
                    // millisecond clock.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;

                    // 调用 api 接口，发送数据到微信的
                    if (!ShareFusion.api.sendReq(req)) {
                        Fusion.syncForceTTS("微信分享失败..");
                    }
                }
            }));
        }
        // The system targets are appended after the optional timeline row, so that row is always
        // first when present.
        items.addAll(appInfos);
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof ShareAppInfo) {
            ShareAppInfo info = (ShareAppInfo)item;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The explicit component sends the intent straight to the chosen activity, so no
            // system chooser appears.
            shareIntent.setComponent(new ComponentName(info.getAppPkgName(), info.getAppLauncherClassName()));
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            // setFlags replaces all flags with NEW_TASK, so the target starts in its own task.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(shareIntent);
        }
        // The superclass handler runs for every clicked item, including the timeline command row.
        super.onDataItemClicked(item);
    }

    @Override
    public String getPromptText() {
        return "请选择分享渠道";
    }
}
