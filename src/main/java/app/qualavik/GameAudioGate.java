/*
 * Mutes the game's sound while the game is alive but the screen is off, or its screens have stayed
 * hidden for a confirmation delay, and reports foreground and background changes. attach records
 * the entry activity and its task, and registers activity lifecycle callbacks and screen on/off
 * broadcasts once per process. Each of those events updates two identity sets and some flags, then
 * calls updateState. updateState recomputes the mute and background states, runs the mute or
 * unmute actions, notifies the listener, updates the wake lock and flushes deferred speech and
 * intents. Timers run on a main-looper handler, and all of the state is static.
 */
package app.qualavik;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;

import app.game.GameConnection;
import app.game.GameController;

import ipc.callback.SpeakService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * 游戏音频门控：根据游戏界面的存活、可见性与锁屏状态决定是否静音，并通知前后台切换。
 */
public class GameAudioGate {

    /**
     * Identity sets compare activities by reference rather than by equals.
     */
    private static final Set<Activity> visibleActivities =
            Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
    private static final Set<Activity> liveActivities =
            Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
    private static boolean screenOff = false;

    /**
     * -1 means no task is recorded; attach sets it and destroying the last live game activity
     * clears it.
     */
    private static int gameTaskId = -1;

    /**
     * Changed only inside updateState and read through isMuted.
     */
    private static volatile boolean muted = false;

    /**
     * Keeps the hidden timer from starting before any game screen has ever been shown.
     */
    private static boolean everVisible = false;

    /**
     * hiddenPending means the confirm timer is posted; hiddenConfirmed means it ran.
     * cancelHiddenConfirm clears both.
     */
    private static boolean hiddenPending = false;

    private static boolean hiddenConfirmed = false;

    /**
     * Last background value sent to the listener, so it is notified only on a change.
     */
    private static boolean appBackground = false;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The visible set must stay empty for 700 ms before hiding mutes, so a stop followed by a
     * resume inside that window never mutes.
     */
    private static final long HIDDEN_CONFIRM_DELAY = 700;

    /**
     * After a mute during play, onTimeout fires 5000 ms later unless an unmute cancels it first.
     */
    private static final long TIMEOUT_MS = 5000;

    private static boolean timeoutPending = false;

    /**
     * Only one pending speech and one pending intent are held; a newer value overwrites the older
     * one.
     */
    private static String pendingSpeech;

    private static Intent pendingIntent;

    // ==================== GameCallback 接口 ====================

    public interface GameCallback {
        void onReset();
        void onTimeout();
    }

    private static GameCallback callback;

    // ==================== GateListener 接口（应用前后台切换通知） ====================

    public interface GateListener {
        void onForeground();
        void onBackground();
    }

    private static GateListener listener;

    /**
     * Re-enters updateState; with hiddenPending false and hiddenConfirmed true, that call does not
     * post the timer again.
     */
    private static final Runnable hiddenConfirmTask = new Runnable() {
        @Override
        public void run() {
            hiddenPending = false;
            hiddenConfirmed = true;
            updateState("hiddenConfirm");
        }
    };

    private static final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Fires only if still muted; an unmute removes this task and calls onReset instead.
            timeoutPending = false;
            if (muted && callback != null) {
                callback.onTimeout();
            }
        }
    };

    /**
     * 接收熄屏/亮屏广播，驱动静音状态机。
     */
    private static final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                onScreenChanged(true);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                onScreenChanged(false);
            }
        }
    };

    /**
     * 跟踪本应用各 Activity 的存活与可见性：
     *  - liveActivities：未销毁的游戏 Activity 集合。任一仍存活，即视为游戏活跃。
     *  - visibleActivities：已启动或已恢复、尚未停止的游戏 Activity 集合。
     */
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity a) {
                    // add returns false when onActivityStarted already added the activity, so a
                    // normal start-then-resume recomputes only once.
                    if (isGameTask(a) && visibleActivities.add(a)) {
                        everVisible = true;
                        logActivity("resumed+", a, true);
                        updateState("resumed");
                    }
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                    // Removes any stopped activity, counted or not, and always recomputes; an
                    // empty set here is what starts the hidden timer.
                    logActivity("stopped", a, visibleActivities.remove(a));
                    updateState("stopped");
                }

                @Override
                public void onActivityStarted(Activity a) {
                    boolean isGame = isGameTask(a);
                    if (isGame) {
                        visibleActivities.add(a);
                        everVisible = true;
                    }
                    logActivity("started", a, isGame);
                    if (isGame) {
                        updateState("started");
                    }
                }

                @Override
                public void onActivityCreated(Activity a, Bundle s) {
                    // Only class-name matches become live here; a same-task activity can be
                    // visible but is never live unless passed to attach.
                    if (isGameActivity(a) && liveActivities.add(a)) {
                        DeviceInfo2.log("Util_", "[GameAudioGate] created "
                                + a.getClass().getName() + " live=" + liveActivities.size());
                    }
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    visibleActivities.remove(a);
                    boolean wasGame = liveActivities.remove(a);

                    // When the last live game activity is gone, the screen, task and visibility
                    // history are reset so a later session does not inherit them. The updateState
                    // below then unmutes, because muting needs a live activity.
                    if (wasGame && liveActivities.isEmpty()) {
                        screenOff = false;
                        gameTaskId = -1;
                        everVisible = false;
                        cancelHiddenConfirm();
                    }
                    if (wasGame) {
                        DeviceInfo2.log("Util_", "[GameAudioGate] destroyed "
                                + a.getClass().getName() + " live=" + liveActivities.size()
                                + " visible=" + visibleActivities.size());
                        updateState("destroyed");
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle s) {
                }
            };

    /**
     * 游戏 Activity 判定：类名以 com.elvator.game 开头。
     */
    private static boolean isGameActivity(Activity a) {
        return a != null && a.getClass().getName().startsWith("com.elvator.game");
    }

    /**
     * 游戏 Activity，或与已登记的游戏 taskId 同任务的 Activity。
     */
    private static boolean isGameTask(Activity a) {
        if (a == null) {
            return false;
        }
        // Example: with gameTaskId 12, another package's activity in task 12 counts; with -1 only
        // the class name counts.
        return isGameActivity(a) || (gameTaskId != -1 && a.getTaskId() == gameTaskId);
    }

    private static void logActivity(String phase, Activity a, boolean isGame) {
        // Stays quiet for unrelated activities while no game activity is alive.
        if (isGame || !liveActivities.isEmpty()) {
            DeviceInfo2.log("Util_", "[GameAudioGate] " + phase + " "
                    + a.getClass().getName() + " task=" + a.getTaskId()
                    + " gameTask=" + gameTaskId + " counted=" + isGame
                    + " visible=" + visibleActivities.size());
        }
    }

    private static boolean isInPlaying() {
        GameController controller = GameController.getInstance();
        // A null controller counts as not playing, so no timeout is scheduled.
        return controller != null && controller.isPlayingActivityStarted();
    }

    private static void resetCallback() {
        cancelTimeout();
        if (callback != null) {
            callback.onReset();
        }
    }

    public static String getPendingSpeech() {
        return pendingSpeech;
    }

    public static void setPendingSpeech(String text) {
        pendingSpeech = text;
    }

    /**
     * 重新计算"静音/后台"状态：曾经可见后全部不可见时，经确认延迟才视为隐藏；
     * 游戏存活且锁屏或已确认隐藏时静音。
     */
    private static void updateState(String reason) {
        // Trace: the last game screen stops, the set is empty and everVisible is true, so the
        // timer is posted. 700 ms later hiddenConfirmTask sets hiddenConfirmed and re-enters; with
        // a live activity, shouldMute becomes true. If anything becomes visible first, the else
        // branch cancels the timer.
        if (visibleActivities.isEmpty() && everVisible) {
            if (!hiddenPending && !hiddenConfirmed) {
                hiddenPending = true;
                handler.postDelayed(hiddenConfirmTask, HIDDEN_CONFIRM_DELAY);
            }
        } else {
            cancelHiddenConfirm();
        }
        // Screen-off mutes at once, while hiding mutes only after confirmation.
        boolean shouldMute = !liveActivities.isEmpty() && (screenOff || hiddenConfirmed);
        if (shouldMute != muted) {
            muted = shouldMute;
            DeviceInfo2.log("Util_", "[GameAudioGate] " + reason + " -> "
                    + (muted ? "静音(锁屏/后台)" : "恢复发声")
                    + " [live=" + liveActivities.size() + " inPlaying=" + isInPlaying()
                    + " screenOff=" + screenOff + " visible=" + visibleActivities.size()
                    + " everVisible=" + everVisible
                    + " hiddenConfirmed=" + hiddenConfirmed
                    + " task=" + gameTaskId + "]");
            // The actions run only when muted changes, so repeated calls do not pause again or
            // reschedule.
            if (muted) {
                enterMuteMode();
                scheduleTimeout();
            } else {
                MahjongSoundManager.resumeMusicIfPaused();
                resetCallback();
            }
        }

        // Unlike mute, background is not delayed: it flips as soon as no game screen is visible
        // while one is alive.
        boolean background = !liveActivities.isEmpty() && visibleActivities.isEmpty();
        if (background != appBackground) {
            appBackground = background;
            DeviceInfo2.log("Util_", "[GameAudioGate] " + reason + " -> "
                    + (background ? "应用进入后台" : "应用回到前台")
                    + " [live=" + liveActivities.size() + " visible=" + visibleActivities.size() + "]");
            if (listener != null) {
                if (background) {
                    listener.onBackground();
                } else {
                    listener.onForeground();
                }
            }
            // The wake lock follows every background change, even when no listener is set.
            KeepAliveManager.updateWakeLock(background);
        }

        // Runs on every recompute; each flush waits until the screen is on and some game screen is
        // visible.
        flushPendingSpeech();
        flushPendingIntent();
    }

    private static void scheduleTimeout() {
        // A timeout needs a callback, no timer already posted, and the playing screen started.
        if (callback == null || timeoutPending || !isInPlaying()) {
            return;
        }
        timeoutPending = true;
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    public static void setListener(GateListener l) {
        listener = l;
    }

    public static void onScreenChanged(boolean off) {
        // Repeated broadcasts with the same state are ignored.
        if (screenOff == off) {
            return;
        }
        screenOff = off;
        updateState(off ? "screenOff" : "screenOn");
    }

    /**
     * @return true 表示游戏仍存活，但已锁屏或没有可见的游戏界面。
     */
    public static boolean shouldDefer() {
        // Uses the visible set directly, not the 700 ms confirmation, so deferring starts at once
        // while muting may lag behind.
        return !liveActivities.isEmpty() && (screenOff || visibleActivities.isEmpty());
    }

    public static boolean isMuted() {
        return muted;
    }

    /**
     * 设置回调。
     */
    public static void setCallback(GameCallback cb) {
        // Replaces any earlier callback; a timeout already posted will call the new one.
        callback = cb;
    }

    /**
     * 启动 Activity，若应延后则在回到前台时补弹。
     */
    public static void startActivityOrDefer(Activity from, Intent intent) {
        // An intent from a finishing activity, or a null intent, is dropped rather than deferred.
        if (from == null || from.isFinishing() || intent == null) {
            return;
        }
        if (shouldDefer()) {
            // Only the latest deferred intent is kept; a later updateState launches it through
            // flushPendingIntent.
            pendingIntent = intent;
            DeviceInfo2.log("Util_", "[GameAudioGate] 结算框延后弹(锁屏/后台) "
                    + from.getClass().getSimpleName());
            return;
        }
        from.startActivity(intent);
    }

    private static void stopMainVoice() {
        try {
            // Resets the speak service, then cancels queued speech on the remote service if one is
            // returned; a RemoteException is only logged.
            SpeakManager.getInstance().resetService();
            SpeakService remote = SpeakManager.getInstance().getRemoteService();
            if (remote != null) {
                remote.cancelAll();
            }
        } catch (RemoteException e) {
            DeviceInfo2.log("Util_", "[GameAudioGate] stop main voice failed: " + e.getMessage());
        }
    }

    /**
     * 进入静音模式：暂停音乐、停掉所有声音输出。
     */
    private static void enterMuteMode() {
        MahjongSoundManager.pauseMusicForBackground();
        MahjongSoundManager.stopAllVoices();
        MahjongSoundManager.stopPcmWriter();
        stopMainVoice();
        SpeakManager.stopAudioTrack();
    }

    private static void flushPendingSpeech() {
        if (pendingSpeech == null || screenOff || visibleActivities.isEmpty()) {
            return;
        }
        String text = pendingSpeech;
        // Cleared before speaking so the text is spoken once.
        pendingSpeech = null;
        GameConnection.getInstance().speakMessage(text);
    }

    private static void flushPendingIntent() {
        if (pendingIntent == null || screenOff || visibleActivities.isEmpty()) {
            return;
        }
        Intent intent = pendingIntent;
        pendingIntent = null;
        // Launches from the first non-finishing activity found; identity-set order is not defined,
        // so which visible activity is used is arbitrary.
        for (Activity a : visibleActivities) {
            if (!a.isFinishing()) {
                DeviceInfo2.log("Util_", "[GameAudioGate] 回前台补弹结算框 on "
                        + a.getClass().getSimpleName());
                a.startActivity(intent);
                return;
            }
        }
        // The intent was already cleared, so here it is dropped, not retried.
        DeviceInfo2.log("Util_", "[GameAudioGate] 结算框补弹放弃(可见界面均在退出)");
    }

    private static void cancelTimeout() {
        if (!timeoutPending) {
            return;
        }
        timeoutPending = false;
        handler.removeCallbacks(timeoutTask);
    }

    private static void cancelHiddenConfirm() {
        if (hiddenPending) {
            handler.removeCallbacks(hiddenConfirmTask);
            hiddenPending = false;
        }
        // Cleared even when no timer was pending, so any visible game screen ends a confirmed
        // hide.
        hiddenConfirmed = false;
    }

    public static void clearCallback(GameCallback cb) {
        // Clears only a matching callback, so an older owner cannot unset a newer one; the timeout
        // is cancelled either way.
        if (callback == cb) {
            callback = null;
        }
        cancelTimeout();
    }

    private static boolean registered = false;

    /**
     * 注册广播与 Activity 生命周期回调（进程级一次）；由 Context 取得 Application。
     */
    private static void registerCallbacks(Context ctx) {
        if (registered || ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        // registered stays false in this case, so a later attach can retry with another Context.
        if (!(app instanceof Application)) {
            return;
        }
        registered = true;
        Application application = (Application) app;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        application.registerReceiver(screenReceiver, filter);
    }

    /**
     * 游戏客户端入口登记。非 Activity Context 不记录 taskId。
     */
    public static void attach(Context ctx) {
        if (ctx instanceof Activity) {
            // Any Activity passed here counts as live whatever its class, and its task becomes the
            // game task; a later attach overwrites the task.
            liveActivities.add((Activity) ctx);
            gameTaskId = ((Activity) ctx).getTaskId();
        }
        DeviceInfo2.log("Util_", "[GameAudioGate] attach "
                + (ctx instanceof Activity ? ctx.getClass().getName() : String.valueOf(ctx))
                + " live=" + liveActivities.size() + " gameTask=" + gameTaskId);
        registerCallbacks(ctx);
        updateState("attach");
    }

    /**
     * 记录退出并重新计算状态。
     */
    public static void detach() {
        // Removes nothing; live entries leave only through onActivityDestroyed.
        DeviceInfo2.log("Util_", "[GameAudioGate] detach live=" + liveActivities.size()
                + " gameTask=" + gameTaskId + " visible=" + visibleActivities.size());
        updateState("detach");
    }
}
