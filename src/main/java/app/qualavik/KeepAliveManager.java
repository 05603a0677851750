/*
 * Runs an optional keep-alive foreground service and a partial wake lock, gated by a player switch
 * in the default shared preferences that reads as on when unset. startService and stopService set
 * the running flag along with starting or stopping the service, and refreshService sends an update
 * action only while running. updateWakeLock, given the background state, holds the lock only when
 * running, switched on, in the background, and the login link is connected or logging in.
 * createChannel builds the notification channel once and posts one notification when it first
 * creates it.
 */
package app.qualavik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.elvator.common.DeviceInfo2;
import com.elvator.game.GameKeepAliveService;
import com.elvator.game.R;

import app.game.LoginConnector;
import app.util.DeviceInfoUtil;

/**
 * 后台保活管理。
 *
 * 负责拉起/收回保活前台服务、创建通知渠道，并按前后台与连接状态收放唤醒锁：
 * 仅在保活开启、处于后台且已连接或正在登录时持锁，其余情况放锁。
 */
public class KeepAliveManager {

    /**
     * Set after asking for the service start, not on confirmation; stopService clears it even
     * without a Context.
     */
    private static volatile boolean running = false;

    /**
     * Created on first acquire, then kept after release and reused.
     */
    private static PowerManager.WakeLock wakeLock;

    private KeepAliveManager() {}

    /**
     * 创建通知渠道（已存在则跳过）；仅在玩家未关闭保活时才建，首次创建后发出一条通知。
     */
    public static void createChannel(Context context) {
        // Notification channels exist only from API 26 (O); earlier versions return here.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (!isEnabled(context)) {
            DeviceInfo2.log("KeepAlive_", "玩家已关闭后台保活, 不建通知渠道也不惊动系统");
            return;
        }
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            // The notification is posted only when the channel is newly created, so it goes out
            // once per channel.
            if (nm.getNotificationChannel("game_keep_alive") == null) {
                NotificationChannel ch = new NotificationChannel(
                        "game_keep_alive",
                        "棋牌中心运行中",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.enableLights(false);
                nm.createNotificationChannel(ch);
                DeviceInfo2.log("KeepAlive_", "已首次创建保活通知渠道");
                postNotification(context, nm);
            }
        } catch (Exception e) {
            DeviceInfo2.log("KeepAlive_", "创建通知渠道异常: " + e.getMessage());
        }
    }

    /**
     * 保活引导的频率控制：保活开启、检查通过且未在白名单时，每 7 天记录一次时间。
     */
    public static void maybeShowGuide() {
        // Needs a context, the switch on, isDebuggable true and no battery whitelisting.
        Context ctx = DeviceInfo2.context;
        if (ctx == null || !isEnabled(ctx) || !DeviceInfoUtil.isDebuggable(ctx)
                || BatteryWhitelist.isWhitelisted(ctx)) {
            return;
        }
        SharedPreferences sp = getPreferences(ctx);
        long lastShow = sp.getLong(KEEP_ALIVE_GUIDE_TIME, 0);
        long now = System.currentTimeMillis();
        // 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. A stored 0 means never recorded
        // and passes. This code only stores the time.
        if (lastShow != 0 && (now - lastShow < 7 * 24 * 60 * 60 * 1000)) {
            return;
        }
        sp.edit().putLong(KEEP_ALIVE_GUIDE_TIME, now).apply();
    }

    public static boolean isKeepAliveActive() {
        // A null DeviceInfo2.context counts as enabled, so the result then follows running alone.
        return running && isEnabled(DeviceInfo2.context);
    }

    /**
     * 玩家开关默认开：无 Context 或首次无值时视为开启。
     */
    public static boolean isEnabled(Context context) {
        if (context == null) {
            return true;
        }
        return getPreferences(context).getBoolean(KEEP_ALIVE, true);
    }

    public static boolean isKeepAliveOn() {
        return isKeepAliveActive();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * 根据前后台与连接状态收放唤醒锁：仅在保活开启、处于后台且已连接或正在登录时持锁。
     */
    public static void updateWakeLock(boolean background) {
        // Trace: running, switched on, in the background and connected acquires the lock. In the
        // foreground, or when stopped, it is released. In the background but neither connected nor
        // logging in, it is also released.
        if (!isKeepAliveActive()) {
            releaseWakeLock();
        } else if (!background) {
            releaseWakeLock();
        } else {
            LoginConnector lc = LoginConnector.getInstance();
            if (lc.isConnected() || lc.isLoginTaskRunning()) {
                acquireWakeLock();
            } else {
                releaseWakeLock();
            }
        }
    }

    private static final String KEEP_ALIVE_GUIDE_TIME = "KEEP_ALIVE_GUIDE_TIME";

    private static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    private static final String KEEP_ALIVE = "KEEP_ALIVE";

    private static void postNotification(Context context, NotificationManager nm) {
        try {
            Notification n = new Notification.Builder(context, "game_keep_alive")
                    .setSmallIcon(R.drawable.ccgicon)
                    .setContentTitle("棋牌中心运行中")
                    .setContentText("星河棋牌中心运行中，登录后从通知栏可直接返回牌桌")
                    .setOnlyAlertOnce(true)
                    .build();
            // A fixed id means a later notify with the same id replaces this notification instead
            // of adding another.
            nm.notify(120, n);
            DeviceInfo2.log("KeepAlive_", "已发出第一条通知, 是否据此弹框由 ROM 决定");
        } catch (Exception e) {
            DeviceInfo2.log("KeepAlive_", "发第一条通知异常: " + e.getMessage());
        }
    }

    /**
     * 取得唤醒锁（幂等）。
     */
    private static void acquireWakeLock() {
        Context ctx = DeviceInfo2.context;
        if (ctx == null) {
            return;
        }
        synchronized (KeepAliveManager.class) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager)
                        ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    return;
                }
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GameKeepAlive:link");
                // Not reference counted, so one release frees it however many acquires came
                // before.
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock.isHeld()) {
                return;
            }
            // The 30 * 60 * 1000L timeout is 1,800,000 ms, after which the platform releases the
            // lock on its own.
            wakeLock.acquire(30 * 60 * 1000L);
            DeviceInfo2.log("KeepAlive_", "已取得唤醒锁(后台保持连接)");
        }
    }

    /**
     * 释放唤醒锁（幂等）。
     */
    private static void releaseWakeLock() {
        synchronized (KeepAliveManager.class) {
            PowerManager.WakeLock lock = wakeLock;
            if (lock != null && lock.isHeld()) {
                wakeLock.release();
                DeviceInfo2.log("KeepAlive_", "已释放唤醒锁");
            }
        }
    }

    /**
     * Writes only the preference; it does not start or stop the service or release the lock.
     */
    public static void setEnabled(Context context, boolean on) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().putBoolean(KEEP_ALIVE, on).apply();
    }

    /**
     * 以 DeviceInfo2 持有的上下文拉起保活前台服务。
     */
    public static void start() {
        startService(DeviceInfo2.context);
    }

    /**
     * 拉起保活前台服务（context 由调用处自带）。玩家已关→跳过。
     */
    public static void startService(Context ctx) {
        if (ctx == null) {
            DeviceInfo2.log("KeepAlive_", "start 无可用上下文, 本次不拉起保活服务");
            return;
        }
        if (!isEnabled(ctx)) {
            DeviceInfo2.log("KeepAlive_", "玩家已关闭后台保活, 不拉起保活服务");
            return;
        }
        Context app = ctx.getApplicationContext();
        Intent intent = new Intent(app, GameKeepAliveService.class);
        // ContextCompat calls startForegroundService on O and later, and plain startService
        // before.
        ContextCompat.startForegroundService(app, intent);
        running = true;
        DeviceInfo2.log("KeepAlive_", "保活服务已拉起");
    }

    public static void stop() {
        stopService(DeviceInfo2.context);
    }

    /**
     * 收回保活前台服务并释放唤醒锁。context 由调用处自带。
     */
    public static void stopService(Context ctx) {
        // The flag is cleared and the lock released before the null check, so both happen even
        // without a Context.
        running = false;
        releaseWakeLock();
        if (ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        try {
            app.stopService(new Intent(app, GameKeepAliveService.class));
        } catch (Exception e) {
            DeviceInfo2.log("KeepAlive_", "停止保活服务异常: " + e.getMessage());
        }
        DeviceInfo2.log("KeepAlive_", "保活服务已收回");
    }

    public static void refresh() {
        refreshService(DeviceInfo2.context);
    }

    public static void refreshService(Context ctx) {
        // Does nothing unless started; sends the update action through a plain startService.
        if (!running || ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        try {
            Intent intent = new Intent(app, GameKeepAliveService.class);
            intent.setAction("com.elvator.game.action.KEEP_ALIVE_UPDATE");
            app.startService(intent);
        } catch (Exception e) {
            DeviceInfo2.log("KeepAlive_", "刷新保活通知异常: " + e.getMessage());
        }
    }
}
