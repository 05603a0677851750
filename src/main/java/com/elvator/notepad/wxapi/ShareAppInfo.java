/*
 * Holds one share target found by the package manager (the app label, the activity label, the
 * package and the activity class) and gives its list row text through the BeanListItem overrides.
 * The title is the activity label, and the description names the app when one is known.
 */
package com.elvator.notepad.wxapi;

import com.elvator.support.Fusion;
import com.elvator.support.ui.BeanListItem;

public class ShareAppInfo extends BeanListItem {

    private String appName;
    private String actionName;
    private String appPkgName;
    private String appLauncherClassName;

    /**
     * The row title is the label of the resolved activity, not the app, so one app with several
     * share activities shows several distinct rows.
     */
    @Override
    protected String getItem() {
        return actionName;
    }

    @Override
    protected String getDescription() {
        // An app name that Fusion.isEmpty rejects falls back to the action name. For example,
        // appName "Mail" gives "来自应用Mail", while an empty appName with actionName "Send" gives
        // "来自Send".
        if (!Fusion.isEmpty(appName)) {
            return "来自应用"+ appName;
        }else {
            return "来自"+ actionName;
        }
    }

    public String getActionName() {
        return actionName;
    }

    public String getAppLauncherClassName() {
        return appLauncherClassName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setAppLauncherClassName(String appLauncherClassName) {
        this.appLauncherClassName = appLauncherClassName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
    }
}
