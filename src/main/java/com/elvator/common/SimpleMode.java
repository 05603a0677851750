/*
 * Holds a process-wide on/off switch and a cursor gesture mapping. loadConfig reads a JSON string
 * setting through SpeechManager and replaces three gesture lists only when its mode number
 * changes. The is*Gesture checks test a gesture against those lists, and while a list is null each
 * check falls back to one fixed value. The static isEnabled and showToast read the switch without
 * creating the instance.
 */
package com.elvator.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class SimpleMode {

    private static SimpleMode instance;

    private boolean enabled = false;
    private int mode = 0;
    /**
     * Each list stays null until a config with a new mode is loaded, and while it is null the
     * matching check uses its single-value fallback.
     */
    private List<Integer> backGestures;
    private List<Integer> cursorForwardGestures;
    private List<Integer> cursorBackwardGestures;

    protected SimpleMode() {
    }

    public static SimpleMode getInstance() {
        if (instance == null) {
            instance = new SimpleMode();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Does not create the instance, so it returns false until getInstance has run and
     * setEnabled(true) has been applied.
     */
    public static boolean isEnabled() {
        if (instance != null) {
            return instance.enabled;
        } else {
            return false;
        }
    }

    public static void showToast(Context context, String message) {
        if (isEnabled()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public int getMode() {
        return mode;
    }

    public void loadConfig() {
        // The default null is also what comes back when no binder is attached, and then every
        // field keeps its value.
        String configStr = SpeechManager.getInstance().getStringRemote("CursorMovementMode", null);
        if (!TextUtils.isEmpty(configStr)) {
            JSONObject jsonConfig = JSON.parseObject(configStr);
            int curMode = jsonConfig.getIntValue("currentCursorMovementMode");
            // Lists are reloaded only on a mode change. mode starts at 0, so a config whose
            // currentCursorMovementMode is 0 keeps all three lists null and the fallbacks apply. A
            // change from 0 to 2 replaces all three lists.
            if (curMode != mode) {
                mode = curMode;
                backGestures = JSON.parseArray(jsonConfig.getString("backGestures"), Integer.class);
                cursorForwardGestures = JSON.parseArray(jsonConfig.getString("cursorForwardGestures"), Integer.class);
                cursorBackwardGestures = JSON.parseArray(jsonConfig.getString("cursorBackwardGestures"), Integer.class);
            }
        }
    }

    public boolean isBackGesture(int gesture) {
        return backGestures == null ? gesture == 3 : backGestures.contains(gesture);
    }

    public boolean isBackwardGesture(int gesture) {
        return cursorBackwardGestures == null ? gesture == 1 : cursorBackwardGestures.contains(gesture);
    }

    public boolean isForwardGesture(int gesture) {
        return cursorForwardGestures == null ? gesture == 2 : cursorForwardGestures.contains(gesture);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
