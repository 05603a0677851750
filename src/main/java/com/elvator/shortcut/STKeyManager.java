/*
 * Maps numeric key-function codes to STFuntions values through one static SparseArray, which is
 * filled when the class loads and shared by every instance. Each instance also classifies the
 * running device once. The constructor picks a Device value from DeviceInfo2 checks and the model
 * string, and supportsShortcuts answers from that stored value. toNewKeyName builds a prefixed
 * name from a Keys constant.
 */
package com.elvator.shortcut;

import android.util.SparseArray;

import com.elvator.common.DeviceInfo2;
import com.elvator.shortcut.bean.Keys;
import com.elvator.shortcut.bean.STFuntions;

public class STKeyManager {
    /**
     * Set once in the constructor, which assigns it on every branch, so supportsShortcuts never
     * switches on null.
     */
    private final Device device;

    /**
     * The code-to-function table, filled by the static block before any instance exists. The codes
     * are not contiguous: 2, 29, 30, 42, 47, 48 and 59 have no entry, and SparseArray.get returns
     * null for such a key.
     */
    private static final SparseArray<STFuntions> keyFunctions = new SparseArray<>();

    /**
     * ELVATOR2016, KEYBOARD and NORMAL are decided from the model string, and the other three from
     * DeviceInfo2 checks.
     */
    private enum Device {
        ELVATOR2019,
        ELVATOR2018,
        ELVATOR2017,
        ELVATOR2016,
        KEYBOARD,
        NORMAL,
    }

    static {
        // Code 0 maps to UNDEFINE, so a zero code still resolves to a function value instead of
        // null.
        STKeyManager.keyFunctions.put(0, STFuntions.UNDEFINE);
        STKeyManager.keyFunctions.put(1, STFuntions.SWITCH_ONOFF_COUNT_DOWN);
        STKeyManager.keyFunctions.put(3, STFuntions.REPORT_TIME_AND_REVERT_COUNTER);
        STKeyManager.keyFunctions.put(4, STFuntions.SWITCH_ONOFF_DMPHONEAPP_VOICE);
        STKeyManager.keyFunctions.put(5, STFuntions.SWITCH_ONOFF_DMPHONEAPP);
        STKeyManager.keyFunctions.put(6, STFuntions.SHOW_SHORTCUT_MENU);
        STKeyManager.keyFunctions.put(7, STFuntions.DM_VIRTUAL_SCREEN);
        STKeyManager.keyFunctions.put(8, STFuntions.START_RECORD);
        STKeyManager.keyFunctions.put(9, STFuntions.START_VOICE_ASSISTANT);
        STKeyManager.keyFunctions.put(10, STFuntions.SWITCH_ONOFF_SCREEN_DIM);
        STKeyManager.keyFunctions.put(11, STFuntions.SHOW_NOTIFICATIONS);
        STKeyManager.keyFunctions.put(12, STFuntions.LAUNCH_DM_APP);
        STKeyManager.keyFunctions.put(13, STFuntions.LAUNCH_SYSTEM_APP);
        STKeyManager.keyFunctions.put(14, STFuntions.LAUNCH_IFLYTEK_YUDIAN);
        STKeyManager.keyFunctions.put(15, STFuntions.START_OR_SUSPEND_DMMUSIC);
        STKeyManager.keyFunctions.put(16, STFuntions.START_OR_SUSPEND_DMBOOK);
        STKeyManager.keyFunctions.put(17, STFuntions.FOCUS_FIRST_EDITTEXT);
        STKeyManager.keyFunctions.put(18, STFuntions.SHOW_RECENTS);
        STKeyManager.keyFunctions.put(19, STFuntions.IMAGE_REMARKS);
        STKeyManager.keyFunctions.put(20, STFuntions.NAVIGATE_LAST_PAGE);
        STKeyManager.keyFunctions.put(21, STFuntions.NAVIGATE_NEXT_PAGE);
        STKeyManager.keyFunctions.put(22, STFuntions.NAVIGATE_TO_BEGINNING);
        STKeyManager.keyFunctions.put(23, STFuntions.NAVIGATE_TO_END);
        STKeyManager.keyFunctions.put(24, STFuntions.FULL_SCREEN_READ_FROM_BEGINNING);
        STKeyManager.keyFunctions.put(25, STFuntions.FULL_SCREEN_READ_FROM_CURSOR);
        STKeyManager.keyFunctions.put(26, STFuntions.SCREENSHOTS_AND_SHARE);
        STKeyManager.keyFunctions.put(27, STFuntions.LAUNCH_MM);
        STKeyManager.keyFunctions.put(28, STFuntions.LAUNCH_QQ);
        STKeyManager.keyFunctions.put(31, STFuntions.SWITCH_ONOFF_DATA_NETWORK);
        STKeyManager.keyFunctions.put(32, STFuntions.SWITCH_ONOFF_WLAN);
        STKeyManager.keyFunctions.put(33, STFuntions.SWITCH_ONOFF_AUDIO_RECORD);
        // Codes 34 and 35 map to the same functions as 24 and 25, so either code in each pair
        // resolves to FULL_SCREEN_READ_FROM_BEGINNING or FULL_SCREEN_READ_FROM_CURSOR
        // respectively.
        STKeyManager.keyFunctions.put(34, STFuntions.FULL_SCREEN_READ_FROM_BEGINNING);
        STKeyManager.keyFunctions.put(35, STFuntions.FULL_SCREEN_READ_FROM_CURSOR);
        STKeyManager.keyFunctions.put(36, STFuntions.REPORT_CURRENT_STATE);
        STKeyManager.keyFunctions.put(37, STFuntions.LAUNCH_SYSTEM_SETTINGS);
        STKeyManager.keyFunctions.put(38, STFuntions.SWITCH_ONOFF_REPORT_MM_MSG);
        STKeyManager.keyFunctions.put(39, STFuntions.SWITCH_ONOFF_REPORT_QQ_MSG);
        STKeyManager.keyFunctions.put(40, STFuntions.LAUNCH_DMVOICE);
        STKeyManager.keyFunctions.put(41, STFuntions.OPEN_MM_FRIEND_CENTER);
        STKeyManager.keyFunctions.put(43, STFuntions.TOGGLE_TP_STATE);
        STKeyManager.keyFunctions.put(44, STFuntions.SWITCH_ONOFF_FLASHLIGHT);
        STKeyManager.keyFunctions.put(45, STFuntions.SWITCH_ONOFF_BLUETOOTH);
        STKeyManager.keyFunctions.put(46, STFuntions.SWITCH_ONOFF_LOCATION_SERVICE);

        STKeyManager.keyFunctions.put(49, STFuntions.SHOW_OCR_MENU);
        STKeyManager.keyFunctions.put(50, STFuntions.START_OR_SUSPEND_COUNT_DOWN);
        STKeyManager.keyFunctions.put(51, STFuntions.SWITCH_ONOFF_FMRADIO);
        STKeyManager.keyFunctions.put(52, STFuntions.FMRADIO_NEXT_FREQUENCY);
        STKeyManager.keyFunctions.put(53, STFuntions.TOGGLE_OUTPUT_FMRADIO);
        STKeyManager.keyFunctions.put(54, STFuntions.CALL_SOMEONE);
        STKeyManager.keyFunctions.put(55, STFuntions.FOCUS_LONG_PRESS);
        STKeyManager.keyFunctions.put(56, STFuntions.FMRADIO_LAST_FREQUENCY);
        STKeyManager.keyFunctions.put(57, STFuntions.FOCUS_LAST_EDITTEXT);

        // 语音笔记
        STKeyManager.keyFunctions.put(58, STFuntions.VOICE_NOTES);
        // 自动输入密码
        STKeyManager.keyFunctions.put(60, STFuntions.AUTO_INPUT_PASSWORD);
        STKeyManager.keyFunctions.put(61, STFuntions.START_UNIVERSAL_GESTURE);
        // 接入第三方应用通话按键
        STKeyManager.keyFunctions.put(62, STFuntions.THIRDAPP_HANDUP_ACTIVICATION);
    }

    /**
     * The checks run newest first and the first match wins, so a device for which both
     * isElvator2019 and isElvator2018 hold is classed ELVATOR2019. The model string is read once
     * up front, but only the 2016 and keyboard checks use it.
     */
    public STKeyManager() {
        String model = DeviceInfo2.getDeviceModel();
        if (DeviceInfo2.isElvator2019()) {
            this.device = Device.ELVATOR2019;
        } else if (DeviceInfo2.isElvator2018()) {
            this.device = Device.ELVATOR2018;
        } else if (DeviceInfo2.isElvator2017()) {
            this.device = Device.ELVATOR2017;
        } else if ("alps_DM-2016_DM-2016".equals(model) || "alps_MY-2016_MY-2016".equals(model)) {
            this.device = Device.ELVATOR2016;
        } else {
            // Seven exact model strings mark keyboard devices; anything else, including a null
            // model, falls through to NORMAL.
            if ("NOAIN_NOAIN X7-C_NOAIN_X7-C".equals(model) ||
                    "N11_N11_N11".equals(model) ||
                    "alps_HT-F8_HT-F8".equals(model) ||
                    "alps_HT-F8_full_nx35asm".equals(model) ||
                    "Coobe X909_Coobe X909_Coobe X909".equals(model) ||
                    "alps_HC15_HC15".equals(model) ||
                    "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc".equals(model)) {
                this.device = Device.KEYBOARD;
            } else {
                this.device = Device.NORMAL;
            }
        }
    }

    /**
     * Prefixes the enum constant name, so a constant named X yields "new_X"; a null k throws
     * NullPointerException.
     */
    public String toNewKeyName(Keys k) {
        return "new_" + k.name();
    }

    /**
     * Only ELVATOR2019 and NORMAL return true; 2018, 2017, 2016 and KEYBOARD devices return
     * false.
     */
    public boolean supportsShortcuts() {
        switch (device) {
            case ELVATOR2019:
            case NORMAL:
                return true;
            default:
                return false;
        }
    }

}
