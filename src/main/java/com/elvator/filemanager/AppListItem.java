/*
 * Wraps one launchable app entry as a list item. The constructor stores a label, an icon, a
 * package name and a class name. The label serves as both the shown text and the spoken text, and
 * the two names are combined into a ComponentName on request.
 */
package com.elvator.filemanager;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.elvator.common.BaseItem2;

public class AppListItem extends BaseItem2 {
    String label;
    String packageName;
    String className;
    Drawable icon;

    public AppListItem(String label, Drawable drawable, String packageName, String className) {
        super();
        this.label = label;
        this.icon = drawable;
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * Builds a new ComponentName on each call from the stored package and class names.
     */
    public ComponentName getComponentName() {
        return new ComponentName(packageName, className);
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    protected String getSpeakString() {
        return label;
    }

    @Override
    protected String getItem() {
        return label;
    }

    @Override
    protected Drawable getIcon() {
        return icon;
    }
}
