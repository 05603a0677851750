/*
 * Static helpers that set a record's maximum horizontal or vertical scroll offset by passing the
 * value straight to the record.
 */
package accessibility;

import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordUtil {

    public static void setMaxScrollX(AccessibilityRecord event, int maxScrollX) {
        event.setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord event, int maxScrollY) {
        event.setMaxScrollY(maxScrollY);
    }
}
