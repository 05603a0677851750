package app.qualavik;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The system settings that let the game keep running in the background: battery optimisation,
 * notifications, and the app's own settings page for autostart.
 */
public class BatteryWhitelist {

    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public static boolean isWhitelisted(Context ctx) {
        return isIgnoringBatteryOptimizations(ctx);
    }

    public static boolean isNotificationAllowed(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /** No system call reports autostart, so the status says where to look. */
    public static String getAutoStartStatus() {
        return "请在系统设置中查看";
    }

    /** The app's own settings page opens, not a vendor manager, so there is no manager name. */
    public static String getAutoStartAppLabel() {
        return null;
    }

    public static boolean tryOpenBatterySettings(Context ctx) {
        return tryStart(ctx, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName())));
    }

    public static boolean tryOpenNotificationSettings(Context ctx) {
        return tryStart(ctx, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName()));
    }

    public static boolean tryOpenAutoStartSettings(Context ctx) {
        return tryStart(ctx, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName())));
    }

    private static boolean tryStart(Context ctx, Intent intent) {
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
