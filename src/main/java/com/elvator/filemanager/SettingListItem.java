/*
 * Represents a command list entry that shows and toggles one Config value, either a boolean or an
 * int chosen from a fixed set. Each constructor records the key, default and label resource ids,
 * then buildDescription reads the stored value to pick the label shown as cmdDes. toggleValue
 * writes the next value, saves Config to file, speaks the new label after a prefix, refreshes the
 * list and reloads FileSettings.
 */
package com.elvator.filemanager;

import android.content.Context;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.SpeakManager;
import com.elvator.support.ui.CommonListFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingListItem extends CommandItem {
    public static enum Type { BOOLEAN, INTERGER }
    
    private final Context context;
    private final String switchPrefix;
    
    private final Type valueType;
    
    private final String configKey;
    private int defaultValue;
    /**
     * Used only by INTERGER items and runs parallel to labelIds: labelIds[i] names values[i].
     */
    private int[] values;
    private int[] labelIds;
    private String[] detailIntros;
    
    private boolean defaultOn;
    
    public SettingListItem(Context context, String label, String configKey, 
            boolean switchOn) {
        this.context = context;
        this.cmdStr = label;
        this.configKey = configKey;
        this.valueType = Type.BOOLEAN;
        this.defaultOn = switchOn;
        // Boolean items use index 0 for on and 1 for off, so labelIds must list the on label
        // first.
        this.labelIds = new int[] {R.string.open, R.string.close};
        this.switchPrefix = "已";
        setSwitchOnOff(true);
        cmdDes = buildDescription();
    }

    public SettingListItem(Context context, String label, String configKey, 
            int defaultValue, int[] values, int[] labelIds) {
        this.context = context;
        this.cmdStr = label;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
        this.valueType = Type.INTERGER;
        this.values = values;
        this.labelIds = labelIds;
        this.switchPrefix = "切换为";
        
        // Only a setting with exactly two values is marked switchable.
        setSwitchable(values != null && values.length == 2);
        cmdDes = buildDescription();
    }

    public SettingListItem(Context context, String label, String configKey, boolean switchOn, int[] labelIds) {
        this.context = context;
        this.cmdStr = label;
        this.configKey = configKey;
        this.valueType = Type.BOOLEAN;
        this.defaultOn = switchOn;
        this.labelIds = labelIds;
        this.switchPrefix = "切换为";
        setSwitchable(true);
        cmdDes = buildDescription();
    }
    
    private String buildDescription() {
        int index = 0;
        if (valueType == Type.BOOLEAN) {
            // A stored true maps to index 0 and false to index 1, matching the label order.
            index = (!Config.getInstance().GBool(configKey, defaultOn)) ? 1 : 0;
            
            // A label of the form "title：intro when on；intro when off" carries both intros
            Pattern p = Pattern.compile("^(.+)：(.+)；(.+)$");
            Matcher m = p.matcher(cmdStr);
            // For example, "A：x；y" leaves cmdStr as "A" and intros {x, y}, showing x while on. The
            // full-width colon and semicolon are required for the match.
            if (m.find()) {
                cmdStr = m.group(1);
                detailIntros = new String[] { m.group(2), m.group(3) };
                detailedIntro = detailIntros[index];
            }
        }
        else {
            int defValue = Config.getInstance().GInt(configKey, defaultValue);
            // A stored value that is not in values keeps index 0, so the first label is shown.
            for (int i = 0; i < values.length; i++) {
                if (values[i] == defValue) {
                    index = i;
                    break;
                }
            }
        }
        
        return context.getString(labelIds[index]);
    }

    public void toggleValue(CommonListFragment cmdList) {
        int index = 0;
        if (valueType == Type.BOOLEAN) {
            index = Config.getInstance().GBool(configKey, defaultOn) ? 1 : 0;
            // Stores the opposite of the current value, and index then points at the label for the
            // new state: on gives index 1, stores false and shows the off label.
            Config.getInstance().PBool(configKey, (index == 0));
            if (detailIntros != null)
                detailedIntro = detailIntros[index];
        }
        else {
            int defValue = Config.getInstance().GInt(configKey, defaultValue);
            for (int i = 0; i < values.length; i++) {
                if (values[i] == defValue) {
                    index = i;
                    break;
                }
            }
            // Advances cyclically. With values {10, 20, 30} and 30 stored, index 2 becomes 0 and
            // 10 is written. A stored value not in the array moves to the second entry.
            index = (index + 1) % values.length;
            Config.getInstance().PInt(configKey, values[index]);
        }
        Config.getInstance().saveToFile();
        cmdDes = context.getString(labelIds[index]);
        SpeakManager.getInstance().speakPriorityDefault(switchPrefix + cmdDes);
        cmdList.refreshModel();
        
        // Reloads FileSettings last, after the new value is stored and saved to file.
        FileSettings.loadSettings();
    }
}
