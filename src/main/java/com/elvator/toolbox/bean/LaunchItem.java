/*
 * Describes one launchable screen: its display name, its target activity and its icon, in a form
 * fastjson can serialize, with the derived getters marked serialize = false so they stay out of
 * the JSON. The activity class name is the persisted key. After rebuilding through the no-arg
 * constructor and setters, the class is loaded lazily from that name, and the icon falls back to a
 * static table keyed by it. launch brings an existing task whose base activity matches that name
 * to the front, and only starts a new activity when no task matches.
 */
package com.elvator.toolbox.bean;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.book.BookList;
import com.elvator.calculator.CalculatorSimple;
import com.elvator.common.BaseItem2;
import com.elvator.filemanager.FileManagerActivity;
import com.elvator.financial.MainActivity;
import com.elvator.game.LoginActivity;
import com.elvator.music.MusicList;
import com.elvator.news.News;
import com.elvator.notepad.Notepad;
import com.elvator.recorder.RecorderActivity;
import com.elvator.stock.DMStock;
import com.elvator.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchItem extends BaseItem2 {

    private String          appName;
    /**
     * Cached class object. It is excluded from JSON, so after deserialization it is null until
     * getActivityClass resolves it from activityClassName.
     */
    private Class           activityClass;
    private String          activityClassName;
    /**
     * Zero means no explicit icon. The icon getters then look up drawableIdsMap by class name. No
     * setter fills this field, so deserialized items always take the table path.
     */
    private int             drawableId;
    /**
     * Static icon table keyed by fully qualified activity class name, shared by all items and
     * filled once when the class loads.
     */
    private static final Map<String, Integer> drawableIdsMap = new HashMap<String, Integer>();

    static {
        drawableIdsMap.put(MainActivity.class.getName(), R.drawable.icon_financial);
        drawableIdsMap.put(Notepad.class.getName(), R.drawable.notepad);
        drawableIdsMap.put(RecorderActivity.class.getName(), R.drawable.recorder);
        drawableIdsMap.put(FileManagerActivity.class.getName(), R.drawable.file_manager_icon);
        drawableIdsMap.put(com.elvator.remotecontroller.MainActivity.class.getName(), R.drawable.icon_remote);
        drawableIdsMap.put(CalculatorSimple.class.getName(), R.drawable.calculator);
        drawableIdsMap.put(com.elvator.telrolix.MainActivity.class.getName(), R.drawable.text_to_audio);
        drawableIdsMap.put(com.elvator.audiototext.MainActivity.class.getName(), R.drawable.audio_to_text);
        drawableIdsMap.put(MusicList.class.getName(), R.drawable.musiclist);
        drawableIdsMap.put(BookList.class.getName(), R.drawable.booklist);
        drawableIdsMap.put(LoginActivity.class.getName(), R.drawable.game);
        drawableIdsMap.put(News.class.getName(), R.drawable.news);
        drawableIdsMap.put(DMStock.class.getName(), R.drawable.stockicon);
    }

    /**
     * Lets fastjson create an item and fill appName and activityClassName through the setters.
     */
    public LaunchItem() {

    }

    public LaunchItem(String appName, Class activityClass, int drawableId) {
        this.appName = appName;
        this.activityClass = activityClass;
        // The name is stored as well as the class, because only the name is serialized and it is
        // the key for icons, labels and launching.
        this.activityClassName = activityClass.getName();
        this.drawableId = drawableId;
    }

    @JSONField (serialize = false)
    public Class getActivityClass() {
        // Loads the class on first use. If the name can't be resolved, the exception is swallowed
        // and null is returned, and the next call tries again.
        if (activityClass == null) {
            try {
                activityClass = Class.forName(activityClassName);
            } catch (ClassNotFoundException e) {}
        }
        return activityClass;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    @JSONField (serialize = false)
    public String getAppLabel(Context context) {
        // appName is the fallback result, returned as is when the package manager has no activity
        // registered under activityClassName.
        String appLabel = getAppName();
        try {
            ComponentName componentName = new ComponentName(context, activityClassName);
            PackageManager pm = context.getPackageManager();
            appLabel = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appLabel;
    }

    public String getAppName() {
        return appName;
    }

    @JSONField (serialize = false)
    public int getDrawableId() {
        // For example, an item deserialized with drawableId 0 and the class name of Notepad
        // returns R.drawable.notepad, while an item built with a non-zero id returns that id
        // unchanged.
        return drawableId == 0 ? drawableIdsMap.get(activityClassName) : drawableId;
    }

    @Override
    @JSONField (serialize = false)
    protected int getIconResourceId() {
        // Same rule as getDrawableId; this override supplies the icon to BaseItem2.
        return drawableId == 0 ? drawableIdsMap.get(activityClassName) : drawableId;
    }

    @Override
    @JSONField (serialize = false)
    protected String getItem() {
        return appName;
    }

    @Override
    @JSONField (serialize = false)
    protected String getSpeakString() {
        return appName;
    }

    @JSONField (serialize = false)
    public String getSpeakText() {
        return appName;
    }

    public void launch(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Tasks owned by this app are checked first, so that activating an item already open
        // reuses its task instead of stacking a second copy.
        List<ActivityManager.AppTask> services = am.getAppTasks();
        for (ActivityManager.AppTask service : services) {
            ActivityManager.RecentTaskInfo recentTaskInfo = service.getTaskInfo();
            // Matching uses contains, so any base activity whose class name includes
            // activityClassName as a substring counts as a match. The first matching task wins.
            if (recentTaskInfo.baseActivity != null && recentTaskInfo.baseActivity.getClassName()
                    .contains(activityClassName)) {
                service.moveToFront();
                return;
            }
        }

        // Targets the activity by name inside this app's package, so no Class object is needed and
        // this works straight after deserialization.
        Intent intent = new Intent().setClassName(activity, activityClassName);
        // CLEAR_TOP removes activities above an existing instance in its task, and NEW_TASK is set
        // because the item launches its own task rather than stacking onto the caller's.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | // 如果予以启动的Activity已经位于堆栈顶端，则不再启动新的实例。
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
