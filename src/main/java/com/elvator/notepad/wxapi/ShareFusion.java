/*
 * Finds the activities that accept a plain-text ACTION_SEND, wraps each as a ShareAppInfo and
 * opens a ShareList over them, or shows a toast when none could be listed. It also holds the
 * static WeChat API handle that ShareList reads. init must run before that handle exists, and
 * until then ShareList shows only the system targets.
 */
package com.elvator.notepad.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class ShareFusion {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Stays null until init runs and is shared with ShareList, which checks it for null before
     * use.
     */
    public static IWXAPI api;

    /**
     * Builds an implicit send intent with no data URI and asks the package manager, with flags 0,
     * for every activity that matches it.
     */
    private static List<ResolveInfo> getResolveInfos(PackageManager pm, String mimeType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        // Activities launched through implicit intents must declare the default category, so
        // adding it keeps the query to targets that startActivity could actually reach.
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType(mimeType);
        return pm.queryIntentActivities(shareIntent, 0);
    }

    public static void init(Context context){
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static void share(CommonListActivity activity, String title, String content) {
        List<ShareAppInfo> appInfos = new ArrayList<>();

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> infos = getResolveInfos(pm, "text/plain");
        if (!Fusion.isEmpty(infos)) {
            String appName;
            String pkgName;
            ApplicationInfo appInfo;
            ShareAppInfo info;
            for(ResolveInfo resolveInfo : infos){
                // Each target gets its own try block, so a package whose lookup throws is logged
                // and skipped while the others are still listed.
                try {
                    pkgName = resolveInfo.activityInfo.packageName;
                    // appName is the label of the whole application, whereas setActionName below
                    // uses the label of the specific activity. Two activities in one app therefore
                    // share an appName but differ in actionName.
                    appInfo = pm.getPackageInfo(pkgName, 0).applicationInfo;
                    appName = appInfo.loadLabel(pm).toString();

                    info = new ShareAppInfo();
                    info.setAppName(appName);
                    info.setAppPkgName(resolveInfo.activityInfo.packageName);
                    info.setAppLauncherClassName(resolveInfo.activityInfo.name);
                    info.setActionName(resolveInfo.loadLabel(pm).toString());
                    appInfos.add(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The list is empty when the query found nothing or when every entry threw. The toast is
        // then the only result.
        if (!Fusion.isEmpty(appInfos)) {
            activity.enter(new ShareList(activity, appInfos, title, content));
        } else {
            Fusion.toast(activity, "无法调用系统的分享功能");
        }
    }
}
