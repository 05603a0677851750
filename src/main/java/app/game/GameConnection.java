/*
 * Holds one shared game session on the Android main thread. Incoming server packets wait in a
 * queue, and dispatchTask takes them one every 300 ms, routes each by cmdId to a parser, and fans
 * it out to the registered PacketListeners, newest first. The parsers update the current Player2,
 * the reward, rank and broadcast lists, and the restore data. keepAliveTask runs every 3 s,
 * watches screen-off time and the age of the last server data, asks LoginConnector to reconnect,
 * and escalates to a confirmation dialog. After a silent relogin, timed room-entry steps are
 * replayed under a token that logout, onExit or a newer replay invalidates. startKeepAlive must
 * run before either loop ticks; logout and onExit stop both and drop the singleton.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.game.DTO.BroadcastMessage;
import com.elvator.game.DTO.Player2;
import com.elvator.game.DTO.ProductInfo;
import com.elvator.game.DTO.RecordInfo;
import com.elvator.game.StoreActivity;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.enumerate.Prop;
import com.elvator.game.enumerate.RankType;
import com.elvator.game.enumerate.Reward;
import com.elvator.game.enumerate.SettlementType;
import com.elvator.game.poker.GamePlaying;
import com.elvator.game.poker.TableActvity;
import com.elvator.game.mahjong.MJGameActivity;
import com.elvator.game.mahjong.MJTableActivity;
import com.elvator.game.xiangqi.ChessGame;
import com.elvator.game.zjh.PlayingActivity;
import com.elvator.game.zjh.TableActivity;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

import app.qualavik.CacheCleaner;
import app.qualavik.GameAudioGate;
import app.qualavik.KeepAliveManager;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GameConnection {
    /**
     * Durations below are in milliseconds. After 50 s without server data the keep-alive starts
     * reconnect attempts; NO_DATA_TIMEOUT is an alias of this value.
     */
    private static final int KEEP_ALIVE_TIMEOUT = 50 * 1000;
    /**
     * Once server data is more than 100 s old, the keep-alive hands the loss to handleDisconnect
     * even if fewer than KEEP_ALIVE_MAX_RETRIES ticks have passed.
     */
    private static final int KEEP_ALIVE_RECOVERY_TIMEOUT = 100 * 1000;
    /**
     * Retries are counted once per 3 s keep-alive tick, so 20 failing ticks take about 60 s.
     */
    private static final int KEEP_ALIVE_MAX_RETRIES = 20;
    /**
     * Applies only while screenOffTime is non-zero and KeepAliveManager reports keep-alive
     * inactive.
     */
    private static final int SCREEN_OFF_TIMEOUT = 60 * 1000;
    private static final int KEEP_ALIVE_INTERVAL = 3 * 1000;
    /**
     * A heartbeat newer than 30 s is taken as proof that the link works, and lets the keep-alive
     * clear reconnect state.
     */
    private static final int HEARTBEAT_FRESH_WINDOW = 30 * 1000;
    /**
     * checkCommandTimeout stops waiting for a reply after 15 s.
     */
    private static final int COMMAND_TIMEOUT = 15 * 1000;
    /**
     * After a command timeout, 10 s without any server data also counts as a dead connection and
     * triggers reconnectNow.
     */
    private static final int NO_DATA_FROZEN_TIMEOUT = 10 * 1000;
    /**
     * Minimum spacing between two true results of tryAcquireThrottle.
     */
    private static final int THROTTLE_INTERVAL = 1000;
    /**
     * Period of the dispatch loop; one queued packet is handled per tick at most.
     */
    private static final int DISPATCH_INTERVAL = 300;

    public static boolean loggingEnabled = false;
    public static boolean statsScreenVisible = false;
    public static boolean restoreFlag;
    /**
     * Timestamp set by onScreenOff while the screen is off; zero means the screen is on.
     */
    private long screenOffTime = 0;
    /**
     * Consecutive keep-alive ticks spent in a failing state. It resets on a healthy tick or when
     * the user picks retry in the disconnect dialog.
     */
    private int keepAliveRetries = 0;
    /**
     * True while the disconnect dialog is open. handleDisconnect and the pending-error replay do
     * nothing meanwhile, so a second dialog is not stacked.
     */
    private boolean reconnecting = false;
    /**
     * Time the disconnect dialog opened. A heartbeat older than this does not count as recovery.
     */
    private long reconnectStartTime = 0;
    /**
     * First disconnect message raised while the screen was off or audio was deferred.
     * keepAliveTask shows it once the app is visible again.
     */
    private String pendingError = null;
    /**
     * Set at most once through setErrorPrefix and placed in front of the disconnect dialog text;
     * cleared when a fresh heartbeat proves recovery.
     */
    private String errorPrefix = null;
    /**
     * Volatile because requestReconnect may be called off the main thread. While it is true,
     * notifyNetworkError speaks its tip.
     */
    private volatile boolean needReconnect = false;
    private ConfirmDialog reconnectDialog = null;
    /**
     * Ordered by registration, with the last entry treated as the top page. It is used for
     * dispatch and as the source of the Activity or Context for dialogs, telephony and restore.
     */
    private ArrayList<PacketListener> commandListeners = new ArrayList<PacketListener>();
    /**
     * Bound to the main looper, so every posted task, dialog and timed replay step runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public int statusCode = -1;
    private static GameConnection instance;
    /**
     * Static so that other classes can stamp it through setServerDataTime. Zero means no data has
     * arrived yet, which disables the no-data check.
     */
    private static long lastServerDataTime;
    private static long lastHeartbeatTime;
    private static long lastThrottleTime;
    public String account = "";
    /**
     * Request now awaiting a reply; cmdId -1 means none. clearCurrentCommand changes cmdId on this
     * object rather than replacing it.
     */
    private Packet currentCommand = new Packet(-1);
    private String currentCommandDes = "";
    private long commandSentTime = 0;
    /**
     * 1 until a successful login response sets 0. After that, login responses outside a silent
     * relogin are dropped.
     */
    public int loginStatus = 1;
    public ArrayList<RecordInfo> rewards = new ArrayList<RecordInfo>();
    public ArrayList<Map<String, Object>> rankEntries = new ArrayList<Map<String, Object>>();
    /**
     * Filled from the optional tail of the rank response (cmdId 588), and only for non-anonymous
     * players.
     */
    public int pageIndex = 1;
    public int pageCount = 0;
    public ArrayList<BroadcastMessage> broadcasts = new ArrayList<BroadcastMessage>();
    /**
     * Ids of system broadcasts not yet acknowledged. unreadBroadcastCount mirrors its size, and
     * notifyStateChanged clears both.
     */
    public final HashSet<Integer> unreadBroadcastIds = new HashSet<Integer>();
    public int unreadBroadcastCount = 0;
    public final int keepAliveLimit = 400000;
    private static final int NO_DATA_TIMEOUT = KEEP_ALIVE_TIMEOUT;
    public int pendingSeat = 0;
    public RankType rankType;
    public String password;
    /**
     * Created on demand by getCurrentRoom or initRoom and kept until the singleton is dropped.
     */
    private Player2 currentRoom = null;
    /**
     * Built the first time speakWithVoice needs it, from the app's shared preferences.
     */
    private InVoicePreference voicePreference;
    /**
     * Cached telephony state. refreshCallState re-queries only while it is non-idle, so it starts
     * tracking a call only after setCallState stores a non-idle value.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * When true, most speech helpers stay silent and handleDisconnect exits at once instead of
     * asking the user.
     */
    private boolean ttsMuted = false;
    /**
     * While true, the keep-alive skips the no-data check entirely.
     */
    private boolean heartbeatPaused = false;
    /**
     * One keep-alive tick. It first replays a held disconnect, then handles a long screen-off,
     * then reacts to stale server data; each of those failure branches reschedules and returns
     * early. Only a healthy tick resets retries, may clear reconnect state, and sends a ping.
     */
    Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // A deferred audio gate is treated like a dark screen, so no dialog pops up while the
            // game is hidden.
            final boolean screenOff = (screenOffTime != 0) || GameAudioGate.shouldDefer();
            final boolean reloginInProgress = LoginConnector.getInstance().isLoginTaskRunning();
            final boolean keepAliveActive = KeepAliveManager.isKeepAliveActive();
            // Clearing pendingError before the call keeps the next tick from showing the same
            // message again.
            if (pendingError != null && !screenOff && !reconnecting) {
                String err = pendingError;
                pendingError = null;
                handleDisconnect(err);
            }
            // While KeepAliveManager reports keep-alive active, a dark screen is not a reason to
            // reconnect, and the tick falls through to the normal checks.
            if (screenOffTime != 0 && !keepAliveActive) {
                long screenOffDuration = System.currentTimeMillis() - screenOffTime;
                if (screenOffDuration > SCREEN_OFF_TIMEOUT) {
                    // A reconnect starts only when no login task or silent relogin is already
                    // under way, so ticks do not stack attempts.
                    if (!reloginInProgress && !LoginConnector.getInstance().isSilentReloginActive()) {
                        DeviceInfo2.log("KeepAlive_", "锁屏超过 60 秒且保活关闭, 尝试把会话救回来");
                        LoginConnector.getInstance().reconnectNow();
                    }
                    // Once 20 ticks are counted, each later tick calls handleDisconnect again.
                    // With the screen still off only the first message is kept in pendingError.
                    keepAliveRetries++;
                    if (keepAliveRetries >= KEEP_ALIVE_MAX_RETRIES) {
                        handleDisconnect("锁屏时间过长");
                    }
                    // The early return skips the no-data check and the ping while the screen has
                    // been off too long.
                    handler.postDelayed(keepAliveTask, KEEP_ALIVE_INTERVAL);
                    return;
                }
            }
            // A zero lastServerDataTime means nothing has been received yet, for example right
            // after logout, and the check is skipped.
            if (!heartbeatPaused && lastServerDataTime != 0) {
                long serverDataAge = System.currentTimeMillis() - lastServerDataTime;
                if (serverDataAge > NO_DATA_TIMEOUT) {
                    DeviceInfo2.log("Util_", "----------------1---------------------");
                    final boolean silentRelogin = LoginConnector.getInstance().isSilentReloginActive();
                    // requestReconnect runs before reconnectNow so that notifyNetworkError already
                    // speaks for errors raised during the attempt.
                    if (!reloginInProgress && !silentRelogin && !reconnecting && pendingError == null) {
                        DeviceInfo2.log("KeepAlive_", "50 秒未收到服务端数据, 巡检直接发起重连");
                        requestReconnect();
                        LoginConnector.getInstance().reconnectNow();
                    }
                    keepAliveRetries++;
                    // Example: the first tick past 50 s sets retries to 1. Ticks come 3 s apart,
                    // so the 100 s limit is passed about 17 ticks later, before the count reaches
                    // 20.
                    if (!reloginInProgress && !silentRelogin && !reconnecting && pendingError == null && (serverDataAge > KEEP_ALIVE_RECOVERY_TIMEOUT || keepAliveRetries >= KEEP_ALIVE_MAX_RETRIES)) {
                        DeviceInfo2.log("KeepAlive_", "已发起 " + keepAliveRetries + " 次重连仍未恢复, 转用户确认");
                        handleDisconnect("掉线时间过长");
                        handler.postDelayed(keepAliveTask, KEEP_ALIVE_INTERVAL);
                        return;
                    }
                    handler.postDelayed(keepAliveTask, KEEP_ALIVE_INTERVAL);
                    return;
                }
            }
            // Reaching this line means the screen is on, or keep-alive is active, and server data
            // is fresh or not yet started.
            keepAliveRetries = 0;
            boolean heartbeatFresh = (lastHeartbeatTime != 0)
                    && (System.currentTimeMillis() - lastHeartbeatTime < HEARTBEAT_FRESH_WINDOW);
            // After a dialog was opened, only a heartbeat stamped later than that moment counts as
            // recovery.
            boolean answerPostReconnect = (reconnectStartTime == 0) || lastHeartbeatTime > reconnectStartTime;
            // Recovery is not declared while LoginConnector is still recovering, even when a
            // heartbeat is fresh.
            if (heartbeatFresh && answerPostReconnect && !LoginConnector.getInstance().isRecovering()) {
                clearReconnectState();
                errorPrefix = null;
                needReconnect = false;
            }
            // The ping is sent only on a live connection; otherwise the tick just reschedules.
            if (LoginConnector.getInstance().isConnected()) {
                LoginConnector.getInstance().sendPing();
            }
            handler.postDelayed(keepAliveTask, KEEP_ALIVE_INTERVAL);
        }
    };
    /**
     * FIFO of received packets. enqueueCommand may fill it from another thread, so each access
     * locks the list.
     */
    private LinkedList<Packet> pendingCommands = new LinkedList<Packet>();
    private Runnable dispatchTask;
    /**
     * Set once per stall so the stall log is written a single time until the queue moves again.
     */
    private boolean queueStalled;
    private ConfirmDialog kickDialog = null;
    private boolean replayPending = false;
    /**
     * Bumped by every replay start and by cancelReplay. A scheduled replay step runs only if the
     * value still matches the one it captured.
     */
    private final AtomicInteger replayToken = new AtomicInteger(0);
    private boolean backToGameReady = false;
    /**
     * Body of the back-to-game response (cmdId 621), kept so that buildRestorePacket can cut the
     * trailing fields from restoreOffset on.
     */
    private byte[] gameRestoreData = null;
    private int restoreOffset = 0;

    /**
     * Only builds dispatchTask here; nothing is scheduled until startDispatch or startKeepAlive is
     * called.
     */
    public GameConnection() {
        dispatchTask = new Runnable() {
            @Override
            public void run() {
                // Scheduling the next tick first keeps the loop alive on every path below,
                // including when the queue is empty or held.
                handler.postDelayed(dispatchTask, DISPATCH_INTERVAL);
                if (pendingCommands.isEmpty()) {
                } else if (GameController.getInstance() != null && !GameController.getInstance().isStarting()) {
                    if (!queueStalled) {
                        queueStalled = true;
                        GameController.debugLog("消息队列停摆: 待处理包数=" + pendingCommands.size()
                                + ", 队首cmdId=" + peekPendingCmdId()
                                + ", 卡在等待响应的cmdId=" + getCurrentCmdId()
                                + ", des=" + getCurrentCmdDes());
                    }
                } else {
                    queueStalled = false;
                    // The head packet is handled while still in the list and removed afterwards,
                    // so peekPendingCmdId reports the packet in progress.
                    synchronized (pendingCommands) {
                        Packet command = pendingCommands.getFirst();
                        DeviceInfo2.log("Utl_",
                                "====================pendingCommunications======================"
                                        + command.cmdId);
                        switch (command.cmdId) {
                            case 21:
                                onEnterLobby(command);
                                break;
                            case 502:
                                onLoginResponse(command);
                                break;
                            case 506:
                                onCreateTempRoom(command);
                                break;
                            case 508:
                                onCreateVipRoom(command);
                                dispatchToListeners(command);
                                break;
                            case 512:
                            // These replies go only to the most recently registered listener, not
                            // to the whole stack.
                            case 651:
                                synchronized (GameConnection.this.commandListeners) {
                                    GameConnection.this.commandListeners.get(GameConnection.this.commandListeners.size() - 1).onPacket(command);
                                    break;
                                }
                            case 522:
                                onPurchase(command);
                                break;
                            case 548:
                                onFriendList(command);
                                break;
                            case 572:
                                GameConnection.this.handleSilent(command);
                                dispatchToListeners(command);
                                break;
                            case 580:
                                onGiftReward(command);
                                break;
                            case 588:
                                onRankList(command);
                                break;
                            case 603:
                                LoginConnector.getInstance().cancelRelogin();
                                // A first byte of 0xff in the reconnect reply makes LoginConnector
                                // start recovery. Any other value counts as a successful
                                // reconnect: speech is unmuted, reconnect flags are cleared, and
                                // listeners are told.
                                if (command.body[0] == (byte) 0xff) {
                                    LoginConnector.getInstance().requestRecovery();
                                } else {
                                    ttsMuted = false;
                                    LoginConnector.getInstance().clearReloginFlags();
                                    needReconnect = false;
                                    Log.d("重新连接服务器成功");
                                    dispatchToListeners(command);
                                }
                                break;
                            case 621:
                                onBackToGame(command);
                                break;
                            case 638:
                                onSettlement(command);
                                break;
                            case 655:
                                GameConnection.this.onTableUpdate(command);
                                dispatchToListeners(command);
                                break;
                            case 694:
                                onBanned(command);
                                break;
                            case 734:
                                GameConnection.this.onBroadcastPush(command);
                                break;
                            default:
                                dispatchToListeners(command);
                                break;
                        }
                        int handledCmdId = command.cmdId;
                        // these commands leave the command awaiting a response untouched
                        if (handledCmdId != 21 && handledCmdId != 515 && handledCmdId != 516
                                && handledCmdId != 565 && handledCmdId != 9 && handledCmdId != 734) {
                            // Clearing sets cmdId to -1. That also turns off the 544 routing in
                            // dispatchToListeners and the timer in checkCommandTimeout.
                            clearCurrentCommand();
                        }
                        try {
                            // If the list was emptied while the packet was handled, removeFirst
                            // throws NoSuchElementException, which is ignored here.
                            pendingCommands.removeFirst();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
    }

    /**
     * Stamped from outside when a heartbeat arrives; the keep-alive compares it with
     * HEARTBEAT_FRESH_WINDOW and reconnectStartTime.
     */
    public static void setHeartbeatTime(long time) {
        lastHeartbeatTime = time;
    }

    /**
     * Posted to the main thread, and shown only once while a kick dialog is open. With no usable
     * Activity it logs out at once; otherwise logout happens when the dialog is closed.
     */
    private void showKickDialog(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (kickDialog != null) {
                    return;
                }
                Activity host = getTopActivity();
                if (host == null) {
                    logout();
                    return;
                }
                DeviceInfo2.log("KeepAlive_", "收到封号通知, 弹框提醒并退出游戏: 宿主=" + host.getClass().getSimpleName());
                kickDialog = ConfirmDialog.open(host, message, "返回登录", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        kickDialog = null;
                        logout();
                    }
                });
            }
        });
    }

    /**
     * Labels a seat relative to the player's own seat, through the clockwise distance (playerSeat
     * - mySeat + seatCount) % seatCount. Example with 4 seats, mine 1: seat 2 has distance 1 and
     * gets the next-player label, seat 0 has distance 3 and gets the previous-player label, seat 3
     * has distance 2 and gets the opposite label. A two-seat table always uses the opponent label.
     * Invalid seats, and distances with no name such as 2 at a 6-seat table, give an empty string.
     */
    public static String getSeatTitle(int playerSeat) {
        int seatCount = GameController.getPlaysOnTable();
        int mySeat = getInstance().getCurrentRoom().getSeatNum();
        if (mySeat < 0 || playerSeat < 0 || playerSeat >= seatCount) {
            return "";
        }
        if (playerSeat == mySeat) {
            return "我";
        }
        if (seatCount == 2) {
            return "对方";
        }
        int distance = (playerSeat - mySeat + seatCount) % seatCount;
        if (distance == 1) {
            return "下家";
        }
        if (distance == seatCount - 1) {
            return "上家";
        }
        if (seatCount % 2 == 0 && distance == seatCount / 2) {
            return "对家";
        }
        return "";
    }

    public static long getServerDataTime() {
        return lastServerDataTime;
    }

    /**
     * Walks the listeners from newest to oldest and returns the first unfinished Activity. Failing
     * that, it tries DeviceInfo2.appContext when that object is an unfinished Activity, and
     * returns null otherwise.
     */
    private Activity getTopActivity() {
        synchronized (commandListeners) {
            for (int i = commandListeners.size() - 1; i >= 0; i--) {
                Object listener = commandListeners.get(i);
                Activity activity = validActivity(listener);
                if (activity != null) {
                    return activity;
                }
            }
        }
        return validActivity(DeviceInfo2.appContext);
    }

    private Activity validActivity(Object candidate) {
        if (candidate instanceof Activity) {
            Activity act = (Activity) candidate;
            if (!act.isFinishing()) {
                return act;
            }
        }
        return null;
    }

    /**
     * Maps the top page's simple class name to a depth: 1 the game entry page, 2 the table list, 3
     * any table or in-game page (both spellings of the table class are matched), 0 unknown or no
     * page. replayRoomOnRelogin replays room entry only as deep as this level.
     */
    private int currentPageLevel() {
        Activity page = getTopActivity();
        if (page == null) {
            return 0;
        }
        String pageName = page.getClass().getSimpleName();
        if ("GetInGameActivity".equals(pageName)) {
            return 1;
        }
        if ("TableListActivity".equals(pageName)) {
            return 2;
        }
        if (pageName.endsWith("TableActivity") || pageName.endsWith("TableActvity") || pageName.endsWith("GameActivity") || pageName.endsWith("PlayingActivity") || "GamePlaying".equals(pageName)) {
            return 3;
        }
        return 0;
    }

    /**
     * Timeline after a silent relogin. At 500 ms it sends 608 with the game id. Level 1 stops
     * there and ends at 1500 ms. Rooms above 100 go to replayPrivateRoom. Room types of 0 or below
     * end at 1500 ms. Otherwise it sends 503 with the room type at 1000 ms, joins the table or
     * sends an empty command at 1500 ms, and ends at 3000 ms. isReplayPending stays true until the
     * final null step runs.
     */
    private void replayRoomOnRelogin() {
        final GameController client = GameController.getInstance();
        final int level = currentPageLevel();
        if (client == null || client.getGameType() == null || level == 0) {
            DeviceInfo2.log("Relogin_", "当前页面无需重放进房状态, level=" + level);
            return;
        }
        final int roomType = getCurrentRoom().getRoomType();
        // The controller's room id is preferred; the stored table number is used only when the
        // controller reports -1.
        final int tableId = (client.getRoomId() != -1) ? client.getRoomId() : getCurrentRoom().getTableNum();
        DeviceInfo2.log("Relogin_", "静默重登成功, 按当前页面重放进房状态: level=" + level + ", gameId=" + client.getGameType().getId() + ", roomType=" + roomType + ", tableId=" + tableId);
        // Incrementing first makes any steps still queued from an earlier replay do nothing when
        // they fire.
        final int token = replayToken.incrementAndGet();
        replayPending = true;
        handler.postDelayed(guardedTask(token, new Runnable() {
            @Override
            public void run() {
                // The game id is sent as a single byte.
                sendCommand(608, new byte[]{(byte) client.getGameType().getId()});
            }
        }), 500L);
        if (level < 2) {
            handler.postDelayed(guardedTask(token, null), 1500L);
            return;
        }
        if (roomType > 100) {
            replayPrivateRoom(token, roomType, tableId);
            return;
        }
        if (roomType <= 0) {
            DeviceInfo2.log("Relogin_", "无可重放的房间类型, 只提交 gameId: roomType=" + roomType);
            handler.postDelayed(guardedTask(token, null), 1500L);
            return;
        }
        handler.postDelayed(guardedTask(token, new Runnable() {
            @Override
            public void run() {
                sendCommand(503, new byte[]{(byte) roomType});
            }
        }), 1000L);
        handler.postDelayed(guardedTask(token, new Runnable() {
            @Override
            public void run() {
                // Only a player who was at a table (level 3) with a known table id is sent back to
                // that table; shallower pages get an empty command.
                if (level >= 3 && tableId != -1) {
                    client.sendSingleInt(tableId);
                } else {
                    client.sendEmptyCommand();
                }
            }
        }), 1500L);
        handler.postDelayed(guardedTask(token, null), 3000L);
    }

    /**
     * Replays entry into a private room. The player's own room gets 509 with no body; another room
     * is re-entered with its number and the stored password; with no password nothing is sent. The
     * replay then ends at 2500 ms, or at 1500 ms when nothing was sent.
     */
    private void replayPrivateRoom(final int token, final int roomType, final int tableId) {
        final GameController client = GameController.getInstance();
        if (getCurrentRoom().getOwnRoomNum() == roomType) {
            handler.postDelayed(guardedTask(token, new Runnable() {
                @Override
                public void run() {
                    sendCommand(509, null);
                }
            }), 1000L);
            handler.postDelayed(guardedTask(token, null), 2500L);
            return;
        }
        if (password != null && password.length() > 0) {
            DeviceInfo2.log("Relogin_", "私人房间按房间号+密码重放: roomNum=" + roomType);
            handler.postDelayed(guardedTask(token, new Runnable() {
                @Override
                public void run() {
                    client.sendIntAndString(roomType, password);
                }
            }), 1000L);
            handler.postDelayed(guardedTask(token, null), 2500L);
            return;
        }
        DeviceInfo2.log("Relogin_", "私人房间无可用密码, 不重放进房: roomNum=" + roomType + ", tableId=" + tableId);
        handler.postDelayed(guardedTask(token, null), 1500L);
    }

    // Runs body only while the replay token is still current; a null body ends the replay.
    private Runnable guardedTask(final int token, final Runnable body) {
        return new Runnable() {
            @Override
            public void run() {
                if (replayToken.get() != token) {
                    return;
                }
                if (body != null) {
                    body.run();
                } else {
                    replayPending = false;
                }
            }
        };
    }

    /**
     * Polls the telephony service only while a call is thought to be active, so a finished call is
     * noticed on the next speech attempt. The Context comes from the top listener, which must be a
     * Context.
     */
    private void refreshCallState() {
        if (callState == TelephonyManager.CALL_STATE_IDLE || commandListeners.isEmpty())
            return;
        TelephonyManager tm = (TelephonyManager) ((Context) commandListeners.get(commandListeners.size() - 1)).getSystemService(Context.TELEPHONY_SERVICE);
        callState = tm.getCallState();
    }

    /**
     * Returns false as soon as another occupied seat reports login platform 1; a null array or
     * only empty seats gives true. getCurrentRoom runs before the null check, so it may create the
     * placeholder room.
     */
    public static boolean isSeatsFree(Player2[] seats) {
        int mySeat = getInstance().getCurrentRoom().getSeatNum();
        if (seats == null) {
            return true;
        }
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] == null) {
                continue;
            }
            if (seats[i].getSeatNum() != mySeat && seats[i].getLoginPlatform() == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any registered listener, not just the top one, is a table or in-game page of the
     * supported games.
     */
    private boolean inGameTable() {
        synchronized (commandListeners) {
            for (int i = commandListeners.size() - 1; i >= 0; i--) {
                PacketListener listener = commandListeners.get(i);
                if (listener instanceof MJTableActivity
                        || listener instanceof MJGameActivity
                        || listener instanceof TableActvity
                        || listener instanceof GamePlaying
                        || listener instanceof TableActivity
                        || listener instanceof PlayingActivity
                        || listener instanceof com.elvator.game.xiangqi.TableActvity
                        || listener instanceof ChessGame)
                    return true;
            }
        }
        return false;
    }

    /**
     * Starts the dispatch loop; dispatchTask then reschedules itself until clearPendingCommands
     * removes it.
     */
    private void startDispatch() {
        handler.postDelayed(dispatchTask, DISPATCH_INTERVAL);
    }

    /**
     * Same gates as speakMessage, then routes by the chosen voice engine. reloadPrefix runs before
     * every utterance so that prefix changes made in settings apply at once. Unknown engines fall
     * back to the default priority speech.
     */
    private void speakWithVoice(String content, int priority) {
        if (ttsMuted) {
            return;
        }
        if (GameAudioGate.isMuted()) {
            return;
        }
        refreshCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        if (voicePreference == null) {
            SharedPreferences cfg = DeviceInfo2.appContext.getSharedPreferences("dmgame", Context.MODE_PRIVATE);
            voicePreference = new InVoicePreference(cfg);
        }
        InVoiceEngine mode = voicePreference.getInVoiceEngine();
        InVoiceHelper.reloadPrefix(voicePreference);
        switch (mode) {
            case SingleVoice:
                SpeakManager.getInstance().speakWithPrefixes(InVoiceHelper.getPrefix(), null, content, priority, null);
                break;
            case DoubleVoice:
                SpeakManager.getInstance().speakWithPrefixes(InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(), content, priority, null);
                break;
            case ThirdVoice: {
                String ttsName = voicePreference.getThirdTtsName();
                SpeakManager.getInstance().speakWithThirdTts(ttsName, voicePreference.getThirdTtsPrefix() + content, priority, null);
                break;
            }
            case FollowDMVoice:
                SpeakManager.getInstance().speakWithPrefixes(null, null, content, priority, null);
                break;
            case ByteDanceVoice:
                SpeakManager.getInstance().speakWithBytedance(voicePreference.getBytedanceTtsPrefix(), content, priority, null);
                break;
            default:
                SpeakManager.getInstance().speakPriorityDefault(content);
                break;
        }
    }

    /**
     * Process-wide rate limit. Calls at 0, 400 and 1000 ms return true, false, true, because the
     * gap is measured from the last call that returned true.
     */
    public static boolean tryAcquireThrottle() {
        synchronized (GameConnection.class) {
            long now = System.currentTimeMillis();
            if (now - lastThrottleTime >= THROTTLE_INTERVAL) {
                lastThrottleTime = now;
                return true;
            }
        }
        return false;
    }

    public static void ignoreText(String key) {
    }

    /**
     * Expected layout: result byte, 4-byte text length at offset 1, UTF-8 text from offset 5. A
     * length of 6 therefore needs at least 11 bytes. Any bad length or decoding error yields null.
     */
    private static String parseBanMessage(byte[] body) {
        try {
            if (body == null || body.length < 5)
                return null;
            int msgLen = ByteUtil.readIntAt(body, 1);
            if (msgLen <= 0 || 5 + msgLen > body.length)
                return null;
            return new String(body, 5, msgLen, "utf-8");
        } catch (Exception e) {
            DeviceInfo2.log("Login_", "解析登录响应中的封号文案失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * Checks the success layout: result byte, 4-byte id, 4-byte name length at 5, name, gender
     * byte, VIP byte, optional 8-byte VIP time, then a 4-byte coin value. With nameLen 6 the VIP
     * flag sits at 16 and offset is 17; a VIP body then needs 17 + 8 + 4 = 29 bytes. The bound
     * nameLen <= length - 11 keeps the VIP flag read inside the array.
     */
    private static boolean isLoginBodyComplete(byte[] body) {
        if (body.length < 11)
            return false;
        int nameLen = ByteUtil.readIntAt(body, 5);
        if (nameLen < 0 || nameLen > body.length - 11)
            return false;
        int offset = 9 + nameLen + 2;
        int vipBytes = (body[offset - 1] == 1) ? 8 : 0;
        return offset + vipBytes + 4 <= body.length;
    }

    /**
     * Returns -1 for an empty queue. Only the stall log uses it.
     */
    private int peekPendingCmdId() {
        synchronized (pendingCommands) {
            return pendingCommands.isEmpty() ? -1 : pendingCommands.getFirst().cmdId;
        }
    }

    /**
     * Drops the restore state and tells the player that the room must be entered again.
     */
    private void abortGameRestore(String reason) {
        DeviceInfo2.log("Util_", "BACK_TO_GAME报文异常, 放弃恢复对局: " + reason);
        backToGameReady = false;
        gameRestoreData = null;
        speakMessage("游戏状态已失效，请重新进入房间");
    }

    /**
     * Touches the dialog, so it must run on the main thread; clearReconnectStateSafely posts it
     * there when needed.
     */
    private void clearReconnectState() {
        reconnecting = false;
        reconnectStartTime = 0;
        pendingError = null;
        if (reconnectDialog != null) {
            try {
                if (reconnectDialog.isShowing())
                    reconnectDialog.dismiss();
            } catch (Exception e) {
                DeviceInfo2.log("Relogin_", "收起异常掉线弹框失败: " + e.getMessage());
            }
            reconnectDialog = null;
        }
    }

    /**
     * At a game table only a short tip is spoken, so play is not covered by a dialog. Elsewhere
     * the text is spoken and, if a page is available, shown in a dialog.
     */
    private void showAnnouncement(BroadcastMessage bm) {
        String text = (bm.getText() == null) ? "" : bm.getText();
        if (inGameTable()) {
            speakTip("收到新公告，请及时查看！");
            return;
        }
        Activity host = getTopActivity();
        showMessage(text);
        if (host == null) {
            return;
        }
        ConfirmDialog.open(host, text + "\n", "知道了", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
            }
        });
    }

    /**
     * With no page to host it, the session exits at once. While the dialog is open, reconnecting
     * blocks further disconnect handling. Retry resets the retry count and asks LoginConnector to
     * check recovery; any other answer exits. With prefix P and message M the text reads P（M）.
     */
    private void showDisconnectDialog(String errMsg) {
        final Activity host = getTopActivity();
        if (host == null) {
            onExit();
            return;
        }
        String message = (errorPrefix == null) ? errMsg : (errorPrefix + "（" + errMsg + "）");
        DeviceInfo2.log("KeepAlive_", "异常掉线恢复用尽, 就地转用户确认: " + message + ", 宿主=" + host.getClass().getSimpleName());
        reconnecting = true;
        reconnectStartTime = System.currentTimeMillis();
        reconnectDialog = ConfirmDialog.open(host, message + "，是否继续尝试重新连接？", "继续重试", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                reconnecting = false;
                reconnectStartTime = 0;
                reconnectDialog = null;
                if (confirmed) {
                    keepAliveRetries = 0;
                    LoginConnector.getInstance().checkConnectionRecovery();
                } else {
                    onExit();
                }
            }
        });
    }

    /**
     * Removing the callback also stops the dispatch loop; only startDispatch or startKeepAlive
     * restarts it.
     */
    private void clearPendingCommands() {
        synchronized (pendingCommands) {
            handler.removeCallbacks(dispatchTask);
            pendingCommands.clear();
        }
    }

    /**
     * A null body builds a header-only packet.
     */
    private void sendCommand(int cmd, byte[] body) {
        Packet packet = (body == null) ? new Packet(cmd) : new Packet(cmd, body.length, body);
        GameController.sendPacket(packet);
    }

    private void setRestoreOffset(int offset) {
        this.restoreOffset = offset;
    }

    /**
     * Creates the instance lazily, without a lock. logout and onExit set it to null, so the next
     * call builds a fresh session with empty lists and a stopped loop.
     */
    public static GameConnection getInstance() {
        if (instance == null) {
            instance = new GameConnection();
        }
        return instance;
    }

    public static void setServerDataTime(long time) {
        lastServerDataTime = time;
    }

    /**
     * Returns a placeholder with an empty account and password when no room was set, so callers
     * never get null.
     */
    public Player2 getCurrentRoom() {
        if (currentRoom == null)
            currentRoom = new Player2("", "");
        return currentRoom;
    }

    /**
     * Reuses the existing object so references already held elsewhere see the new account and
     * password.
     */
    public Player2 initRoom(String acc, String pwd) {
        if (currentRoom == null) {
            currentRoom = new Player2(acc, pwd);
        }
        currentRoom.setAccount(acc);
        currentRoom.setPassword(pwd);
        return currentRoom;
    }

    public long getScreenOffTime() {
        return screenOffTime;
    }

    /**
     * Checks only the audio gate, not ttsMuted or the call state.
     */
    public void speakSync(String content) {
        if (GameAudioGate.isMuted()) {
            return;
        }
        Fusion.syncTTS(content);
    }

    public void speakForce(String content) {
        if (GameAudioGate.isMuted()) {
            return;
        }
        Fusion.syncForceTTS(content);
    }

    /**
     * Silent unless a reconnect was requested. The listed reason codes never produce the tip.
     */
    public void notifyNetworkError(int reason) {
        if (!needReconnect)
            return;
        if (reason != 21 && reason != 544 && reason != 501 && reason != 567) {
            speakTip("网络异常，正在重新连接服务器");
        }
    }

    /**
     * Rebuilds the reward list. The first byte is the count, then each entry holds id byte, state
     * byte, big-endian 16-bit title length, UTF-8 title, 4-byte level, status byte, 4-byte lobby
     * flag. Example: an entry at offset 1 with a 4-byte title has its title at 5, level at 9,
     * status at 13, flag at 14, and the next entry at 18. Parsing stops at the first truncated
     * entry; earlier entries are kept.
     */
    public void parseRewards(byte[] raw) {
        rewards.clear();
        if (raw == null || raw.length == 0) {
            return;
        }
        int count = raw[0] & 0xFF;
        int offset = 1;
        for (int i = 0; i < count; i++) {
            // Ensures the 13 fixed bytes of an entry fit before the title length is read.
            if (offset + 1 + 1 + 2 + 4 + 1 + 4 > raw.length) break;
            int id = raw[offset++] & 0xFF;
            int state = raw[offset++] & 0xFF;
            int titleLen = ((raw[offset] & 0xFF) << 8) | (raw[offset + 1] & 0xFF);
            offset += 2;
            int levelPos = offset + titleLen + 4;
            int sectionEnd = levelPos + 1 + 4;
            if (sectionEnd > raw.length) break;
            String title;
            try {
                title = new String(raw, offset, titleLen, "utf-8");
            } catch (UnsupportedEncodingException e) {
                title = new String(raw, offset, titleLen);
            }
            int level = ByteUtil.readIntAt(raw, offset + titleLen);
            int status = raw[levelPos] & 0xFF;
            int lobbyFlag = ByteUtil.readIntAt(raw, levelPos + 1);
            offset = sectionEnd;
            RecordInfo record = new RecordInfo(id, title, level, lobbyFlag, status);
            // State 2 forces status 1, whatever status byte was sent.
            if (state == 2) {
                record.status = 1;
            }
            rewards.add(record);
        }
    }

    /**
     * Always logs. While audio is deferred the text goes to GameAudioGate as pending speech
     * instead of being spoken.
     */
    public void showMessage(String message) {
        Log.d(message);
        if (GameAudioGate.shouldDefer()) {
            GameAudioGate.setPendingSpeech(message);
            return;
        }
        speakMessage(message);
    }

    /**
     * Same gates as speakMessage, but spoken at default rather than priority level.
     */
    public void speakTip(String message) {
        if (ttsMuted) {
            return;
        }
        if (GameAudioGate.isMuted()) {
            return;
        }
        refreshCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        SpeakManager.getInstance().speakDefault(message);
    }

    public boolean isBackToGameReady() {
        return backToGameReady;
    }

    public void setBackToGameReady(boolean ready) {
        backToGameReady = ready;
    }

    public byte[] getGameRestoreData() {
        return gameRestoreData;
    }

    /**
     * Skips the call-state check that the other speech helpers make.
     */
    public void playVoice(Context ctx, String text) {
        if (ttsMuted) {
            return;
        }
        if (GameAudioGate.isMuted()) {
            return;
        }
        SpeakManager.getInstance().speakNow(ctx, text);
    }

    public void setTtsMuted(boolean muted) {
        this.ttsMuted = muted;
    }

    public boolean isTtsMuted() {
        return ttsMuted;
    }

    /**
     * Checks in order the session mute flag, the global audio gate, and an active phone call, then
     * speaks at priority level.
     */
    public void speakMessage(String message) {
        if (ttsMuted) {
            return;
        }
        if (GameAudioGate.isMuted()) {
            return;
        }
        refreshCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        SpeakManager.getInstance().speakPriorityDefault(message);
    }

    /**
     * Copies the bytes from restoreOffset to the end of gameRestoreData into a new array that
     * starts with 3 zero bytes. Example: 50 bytes with offset 30 give 23 bytes, 20 of them copied
     * from index 3. Requires onBackToGame to have stored data.
     */
    public byte[] buildRestorePacket() {
        int size = gameRestoreData.length - restoreOffset + 3;
        byte[] result = new byte[size];
        System.arraycopy(gameRestoreData, restoreOffset, result, 3, size - 3);
        return result;
    }

    public boolean isReplayPending() {
        return replayPending;
    }

    public void setHeartbeatPaused(boolean paused) {
        this.heartbeatPaused = paused;
    }

    /**
     * When muted, onComplete runs at once so the caller's flow goes on without speech.
     */
    public void speakThen(String message, Runnable onComplete) {
        if (ttsMuted || GameAudioGate.isMuted()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        SpeakManager.getInstance().speakThenRun(message, onComplete);
    }

    public int getCurrentCmdId() {
        return (currentCommand != null) ? currentCommand.cmdId : -1;
    }

    /**
     * Starts the 15 s timer that checkCommandTimeout measures.
     */
    public void setCurrentCommand(Packet command, String description) {
        this.currentCommand = command;
        this.currentCommandDes = description;
        this.commandSentTime = System.currentTimeMillis();
    }

    public String getCurrentCmdDes() {
        return currentCommandDes;
    }

    /**
     * Returns true while a reply is still awaited within 15 s; false when nothing is awaited or
     * the wait has expired. On expiry the command is cleared, and if the server has also been
     * silent for over 10 s a reconnect starts. Example: sent at 0 s, checked at 16 s, last data at
     * 5 s: 11 s of silence triggers reconnectNow.
     */
    public boolean checkCommandTimeout() {
        if (currentCommand == null || currentCommand.cmdId == -1) {
            return false;
        }
        if (System.currentTimeMillis() - commandSentTime > COMMAND_TIMEOUT) {
            clearCurrentCommand();
            if (lastServerDataTime != 0 && System.currentTimeMillis() - lastServerDataTime > NO_DATA_FROZEN_TIMEOUT) {
                DeviceInfo2.log("Util_", "等待服务器响应超时且连接已死, 触发断线重连: " + currentCommandDes);
                LoginConnector.getInstance().reconnectNow();
                requestReconnect();
            }
            return false;
        }
        return true;
    }

    public void setCallState(int state) {
        this.callState = state;
    }

    public int getCallState() {
        return callState;
    }

    public void startKeepAlive() {
        // The first tick runs after 100 ms; later ticks reschedule themselves every 3 s.
        handler.postDelayed(keepAliveTask, 100L);
        startDispatch();
    }

    /**
     * A zero timestamp means the screen came back on. The loop restarts after 300 ms so a held
     * disconnect is shown quickly; removing first keeps a single loop.
     */
    public void onScreenOff(long timestamp) {
        DeviceInfo2.log("Util_", "screen_off:" + timestamp);
        screenOffTime = timestamp;
        if (timestamp == 0) {
            handler.removeCallbacks(keepAliveTask);
            handler.postDelayed(keepAliveTask, 300L);
        }
    }

    /**
     * Posted to the main thread and ignored while a dialog is open. A muted session or a holding
     * LoginConnector exits directly. A dark screen or deferred audio keeps only the first message
     * for later; otherwise the dialog opens.
     */
    public void handleDisconnect(final String errMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reconnecting)
                    return;
                if (ttsMuted) {
                    ttsMuted = false;
                    onExit();
                    return;
                }
                if (LoginConnector.getInstance().isHolding()) {
                    onExit();
                    return;
                }
                if (screenOffTime != 0 || GameAudioGate.shouldDefer()) {
                    if (pendingError == null) {
                        pendingError = errMsg;
                    }
                } else {
                    showDisconnectDialog(errMsg);
                }
            }
        });
    }

    /**
     * Same teardown as onExit except for the LoginConnector call, here forceLogout. The packet
     * with cmdId -1 goes to every listener before the singleton is dropped.
     */
    public void logout() {
        KeepAliveManager.stop();
        CacheCleaner.clearCache(DeviceInfo2.appContext);
        handler.removeCallbacks(keepAliveTask);
        cancelReplay();
        clearReconnectStateSafely();
        clearPendingCommands();
        lastServerDataTime = 0;
        lastHeartbeatTime = 0;
        LoginConnector.getInstance().forceLogout();
        // A new Packet is created so the request object shared with the old session is not changed
        // again.
        currentCommand = new Packet(-1);
        dispatchToListeners(currentCommand);
        SpeakManager.stopAudioTrack();
        instance = null;
    }

    /**
     * Runs directly on the main thread; from any other thread it posts, so the dialog is dismissed
     * later.
     */
    public void clearReconnectStateSafely() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearReconnectState();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clearReconnectState();
                }
            });
        }
    }

    /**
     * Teardown order: stop keep-alive service, clear cache, cancel timers and replay, clear
     * reconnect state and queue, zero timestamps, then log out the game connection and notify
     * listeners.
     */
    public void onExit() {
        KeepAliveManager.stop();
        CacheCleaner.clearCache(DeviceInfo2.appContext);
        handler.removeCallbacks(keepAliveTask);
        cancelReplay();
        clearReconnectStateSafely();
        clearPendingCommands();
        lastServerDataTime = 0;
        lastHeartbeatTime = 0;
        LoginConnector.getInstance().logoutGame();
        currentCommand = new Packet(-1);
        dispatchToListeners(currentCommand);
        SpeakManager.stopAudioTrack();
        instance = null;
    }

    /**
     * Order of preference: a non-empty fallback, then the title parsed into rewards, then the
     * Reward enum name, then a generic label with the id appended.
     */
    public String rewardName(int rewardId, String fallback) {
        if (fallback != null && fallback.length() > 0)
            return fallback;
        RecordInfo match = findReward(rewardId);
        if (match != null && match.title != null && match.title.length() > 0)
            return match.title;
        Reward def = Reward.getRewardByType(rewardId);
        return (def != null) ? def.getName() : ("奖励" + rewardId);
    }

    /**
     * Same order as rewardName: a positive fallback, the parsed level, the Reward enum money, and
     * finally 0.
     */
    public int rewardMoney(int rewardId, int fallback) {
        if (fallback > 0)
            return fallback;
        RecordInfo match = findReward(rewardId);
        if (match != null && match.level > 0)
            return match.level;
        Reward def = Reward.getRewardByType(rewardId);
        return (def != null) ? def.getMoney() : 0;
    }

    public RecordInfo findReward(int rewardId) {
        for (int i = 0; i < rewards.size(); i++) {
            if (rewards.get(i).id == rewardId)
                return rewards.get(i);
        }
        return null;
    }

    /**
     * Reports the highest system-broadcast id to the server when connected, even if nothing is
     * unread. Only when something was unread does it clear the unread state and send listeners a
     * packet with cmdId -2.
     */
    public void notifyStateChanged() {
        int maxAnnouncementId = 0;
        for (BroadcastMessage bm : broadcasts) {
            if (bm != null && bm.getType() == BroadcastMessage.BroadType.SysBroad
                    && bm.getSeatCount() > maxAnnouncementId) {
                maxAnnouncementId = bm.getSeatCount();
            }
        }
        if (maxAnnouncementId > 0 && LoginConnector.getInstance().isConnected()) {
            GameController.sendIntCommand(maxAnnouncementId);
        }
        if (unreadBroadcastIds.isEmpty() && unreadBroadcastCount == 0)
            return;
        unreadBroadcastIds.clear();
        unreadBroadcastCount = 0;
        dispatchToListeners(new Packet(-2));
    }

    /** A message held back while the game was hidden, not yet spoken. */
    public boolean hasPendingNotice() {
        return GameAudioGate.getPendingSpeech() != null;
    }

    /**
     * Reading consumes the notice, so a second call returns null.
     */
    public String getPendingNotice() {
        String text = GameAudioGate.getPendingSpeech();
        GameAudioGate.setPendingSpeech(null);
        return text;
    }

    /**
     * The first non-empty prefix wins; later calls are ignored until recovery resets it to null.
     */
    public void setErrorPrefix(String prefix) {
        if (errorPrefix == null && prefix != null && prefix.length() > 0) {
            errorPrefix = prefix;
        }
    }

    /**
     * Rewards use priority 3 and prompts priority 2 in SpeakManager.
     */
    public void speakReward(String content) {
        speakWithVoice(content, 3);
    }

    public void speakPrompt(String content) {
        speakWithVoice(content, 2);
    }

    public void requestReconnect() {
        needReconnect = true;
    }

    /**
     * Safe to call from any thread; the packet is handled later on the main thread by
     * dispatchTask.
     */
    public void enqueueCommand(Packet command) {
        synchronized (pendingCommands) {
            pendingCommands.add(command);
        }
    }

    /**
     * Changes the shared Packet in place, so the object passed to setCurrentCommand also ends with
     * cmdId -1.
     */
    public void clearCurrentCommand() {
        currentCommand.cmdId = -1;
    }

    /**
     * Delivers from the newest listener to the oldest. While a 544 request is awaited, a reply of
     * at least 3 bytes starting 0, 1, 1 goes only to the top listener.
     */
    public void dispatchToListeners(Packet command) {
        synchronized (commandListeners) {
            if (currentCommand.cmdId == 544 && commandListeners.size() > 0 && command.bodyLength >= 3) {
                byte[] body = command.body;
                if (body[0] == 0 && body[1] == 1 && body[2] == 1) {
                    commandListeners.get(commandListeners.size() - 1).onPacket(command);
                } else {
                    for (int i = commandListeners.size() - 1; i >= 0; i--) {
                        commandListeners.get(i).onPacket(command);
                    }
                }
            } else {
                for (int i = commandListeners.size() - 1; i >= 0; i--) {
                    commandListeners.get(i).onPacket(command);
                }
            }
        }
    }

    /**
     * Ignores duplicates; the insertion order fixes which listener counts as the top page.
     */
    public void addCommandListener(PacketListener listener) {
        synchronized (commandListeners) {
            if (!commandListeners.contains(listener)) {
                commandListeners.add(listener);
            }
            DeviceInfo2.log("Util_", "Enter into addCmdlistener with size:" + commandListeners.size());
        }
    }

    public void removeCommandListener(PacketListener listener) {
        synchronized (commandListeners) {
            commandListeners.remove(listener);
            DeviceInfo2.log("Util_", "Enter into removeCmdlistener with size:" + commandListeners.size());
        }
    }

    /**
     * The first two ints feed GameController before listeners are told; any bytes after 8 are
     * reward data. A body of exactly 8 bytes passes null to parseRewards, which empties the list.
     */
    public void onEnterLobby(Packet packet) {
        byte[] body = packet.body;
        GameController.setGameAllowedAndFlags(ByteUtil.readInt(body), ByteUtil.readIntAt(body, 4));
        dispatchToListeners(packet);
        byte[] rewardData = null;
        if (body.length > 8) {
            rewardData = new byte[body.length - 8];
            System.arraycopy(body, 8, rewardData, 0, body.length - 8);
        }
        parseRewards(rewardData);
        LoginConnector.getInstance().sendPing();
    }

    /**
     * The body is a 4-byte length and then UTF-8 text; a missing or bad text gives the default
     * message. The connection is closed without any reconnect, so the keep-alive does not try to
     * rejoin before the kick dialog logs out.
     */
    public void onBanned(Packet packet) {
        String message = null;
        try {
            if (packet.body != null && packet.bodyLength >= 4) {
                int len = ByteUtil.readIntAt(packet.body, 0);
                if (len > 0 && 4 + len <= packet.bodyLength) {
                    message = new String(packet.body, 4, len, "utf-8");
                }
            }
        } catch (Exception e) {
            DeviceInfo2.log("Util_", "解析封号通知失败: " + e.getMessage());
        }
        if (message == null || message.length() == 0) {
            message = "您的账号已被封禁";
        }
        DeviceInfo2.log("Util_", "收到封号通知: " + message);
        LoginConnector.getInstance().disconnectWithoutReconnect();
        CacheCleaner.clearCache(DeviceInfo2.appContext);
        showMessage(message);
        showKickDialog(message);
    }

    /**
     * Layout: count byte, then per entry a 4-byte name length, the name in the platform charset,
     * and a 4-byte value. The bound on nameLen keeps the value inside the body. For non-anonymous
     * players two trailing ints give pageCount and then pageIndex. Listeners are told even when
     * the body is empty.
     */
    public void onRankList(Packet packet) {
        rankEntries.clear();
        if (packet.body == null || packet.body.length == 0) {
            dispatchToListeners(packet);
            return;
        }
        int listLen = packet.body[0] & 0xFF;
        int offset = 1;
        for (int i = 0; i < listLen; i++) {
            if (offset + 4 > packet.body.length) {
                break;
            }
            int nameLen = ByteUtil.readIntAt(packet.body, offset);
            offset += 4;
            if (nameLen < 0 || nameLen > packet.body.length - offset - 4) {
                break;
            }
            String nickname = new String(packet.body, offset, nameLen);
            offset += nameLen;
            int value = ByteUtil.readIntAt(packet.body, offset);
            offset += 4;
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("name", nickname);
            entry.put("coin", value);
            rankEntries.add(entry);
        }
        if (!getInstance().getCurrentRoom().isAnonymous() && offset + 8 <= packet.body.length) {
            pageCount = ByteUtil.readIntAt(packet.body, offset);
            offset += 4;
            pageIndex = ByteUtil.readIntAt(packet.body, offset);
        }
        dispatchToListeners(packet);
    }

    /**
     * The body holds a signed amount and a balance. A 10-byte body adds a settlement reason index
     * and a currency flag (1 selects the real-coin wording); shorter bodies are treated as a
     * top-up. Example: amount -50, balance 200 speaks a deduction of 50 with balance 200. The
     * stored coin is updated only for the non-real currency.
     */
    public void onSettlement(Packet packet) {
        byte[] body = packet.body;
        int amount = ByteUtil.readIntAt(body, 0);
        int balance = ByteUtil.readIntAt(body, 4);
        String reason;
        String currency;
        if (packet.bodyLength == 10) {
            int reasonCode = packet.byteAt(8);
            reason = SettlementType.values()[reasonCode].getDes();
            boolean real = packet.byteAt(9) == 1;
            currency = real ? "金币" : "点明豆";
        } else {
            reason = "充值";
            currency = "点明豆";
        }
        if (amount < 0) {
            getInstance().speakMessage("扣除点明豆" + Math.abs(amount) + "，余额" + balance);
        } else {
            getInstance().speakMessage("收到[n2]" + amount + reason + currency);
        }
        if (currency.equals("点明豆")) {
            getInstance().getCurrentRoom().setCoin(balance);
        }
    }

    /**
     * Marks the reward claimed. With 9 or more bytes the award and new balance come from the body;
     * otherwise the award is looked up and added to the current coin. Example: coin 100 and award
     * 20 without a balance field give 120.
     */
    public void onGiftReward(Packet packet) {
        byte[] body = packet.body;
        int rewardId = body[0] & 0xFF;
        RecordInfo match = findReward(rewardId);
        if (match != null) {
            match.status = 1;
        }
        int award;
        int newBalance = -1;
        if (body != null && packet.bodyLength >= 9) {
            award = ByteUtil.readIntAt(body, 1);
            newBalance = ByteUtil.readIntAt(packet.body, 5);
        } else {
            award = rewardMoney(rewardId, match != null ? match.level : 0);
        }
        String gift = rewardName(rewardId, match != null ? match.title : null);
        Player2 room = currentRoom;
        if (room != null) {
            if (newBalance >= 0) {
                room.setCoin(newBalance);
            } else {
                room.setCoin(room.getCoin() + award);
            }
        }
        speakReward("恭喜，获得" + gift + "，奖励点明豆" + award);
        dispatchToListeners(packet);
    }

    /**
     * The body starts with the new coin total and a prop id at 4. A monthly VIP purchase sets the
     * VIP flag. Any other product takes the int at 5 as discount on the store's selected product
     * and merges it into the bag.
     */
    public void onPurchase(Packet packet) {
        getCurrentRoom().setCoin(ByteUtil.readIntAt(packet.body, 0));
        if (packet.body[4] == Prop.VIP_PER_MONTH.getId()) {
            getCurrentRoom().setVip(1);
            int isRenewal = ByteUtil.readIntAt(packet.body, 5);
        } else {
            ProductInfo bought = StoreActivity.getSelectedProduct();
            bought.discount = ByteUtil.readIntAt(packet.body, 5);
            getCurrentRoom().mergeBagItem(bought);
            int expireTime = ByteUtil.readIntAt(packet.body, 9);
        }
        getInstance().speakMessage("购买成功");
        dispatchToListeners(packet);
    }

    /**
     * Status 0 means created: the int at 1 is stored as both owned room number and room type, and
     * the player enters that room with the stored password. Other statuses only speak tips.
     */
    public void onCreateVipRoom(Packet packet) {
        int status = packet.body[0];
        if (status == 0) {
            getInstance().speakMessage("创建会员房间成功，进入桌子");
            getCurrentRoom().setTableNum(0);
            getCurrentRoom().setOwnRoomNum(ByteUtil.readIntAt(packet.body, 1));
            getCurrentRoom().setRoomType(ByteUtil.readIntAt(packet.body, 1));
            GameController.getInstance().enterExistingRoom(511, ByteUtil.readIntAt(packet.body, 1), password);
        } else if (status == 4) {
            getInstance().speakTip("您已经创建过房间");
        } else if (status == 5) {
            getInstance().speakTip("匿名登录用户无法创建房间 ");
        } else {
            getInstance().speakTip("创建VIP永久房间失败");
        }
    }

    /**
     * Like onCreateVipRoom but does not set an owned room number, so replayPrivateRoom will not
     * treat this room as the player's own. Status 7 reports too few coins.
     */
    public void onCreateTempRoom(Packet packet) {
        int status = packet.body[0];
        if (status == 0) {
            DeviceInfo2.log("Util_", "create temp room success.....");
            getInstance().speakMessage("创建临时房间成功，进入桌子");
            getCurrentRoom().setTableNum(0);
            getCurrentRoom().setRoomType(ByteUtil.readIntAt(packet.body, 1));
            GameController.getInstance().enterExistingRoom(511, ByteUtil.readIntAt(packet.body, 1), password);
        } else if (status == 4) {
            getInstance().speakMessage("您已经创建过房间");
        } else if (status == 5) {
            getInstance().speakMessage("匿名登录用户无法创建房间 ");
        } else if (status == 7) {
            getInstance().speakMessage("您的点明豆不够，不能创建临时房间");
        } else {
            getInstance().speakMessage("创建临时房间失败");
        }
    }

    /**
     * Rebuilds the bag. Layout: 4-byte count, then per item a 4-byte name size, the name, a
     * quantity byte and a 4-byte expiry, which is stored in discount. The bound on the name size
     * keeps the 5 trailing bytes inside the body.
     */
    public void onFriendList(Packet packet) {
        getCurrentRoom().clearBagItems();
        if (packet.body == null || packet.body.length < 4) {
            dispatchToListeners(packet);
            return;
        }
        int itemCount = ByteUtil.readIntAt(packet.body, 0);
        int offset = 4;
        for (int i = 0; i < itemCount; i++) {
            if (offset + 4 > packet.body.length) {
                break;
            }
            int itemNameSize = ByteUtil.readIntAt(packet.body, offset);
            offset += 4;
            if (itemNameSize < 0 || itemNameSize > packet.body.length - offset - 5) {
                break;
            }
            String itemName = new String(packet.body, offset, itemNameSize);
            offset += itemNameSize;
            byte itemQuantity = packet.body[offset];
            offset += 1;
            int itemExpireTime = ByteUtil.readIntAt(packet.body, offset);
            offset += 4;
            ProductInfo product = new ProductInfo(itemName, itemQuantity, 0);
            product.discount = itemExpireTime;
            getCurrentRoom().addBagItem(product);
        }
        dispatchToListeners(packet);
    }

    private void handleSilent(Packet packet) {
    }

    /**
     * Handles the login reply for both a normal login and a silent relogin. A successful body is
     * parsed in the order that isLoginBodyComplete checks. A silent relogin then restarts
     * keep-alive and replays room entry; a normal login starts the loops and tells listeners. A
     * failure speaks a reason per code and either hands over to the disconnect flow or logs out.
     */
    public void onLoginResponse(Packet packet) {
        boolean isSilent = LoginConnector.getInstance().isSilentReloginActive();
        // Once logged in, only a silent relogin may process another login reply.
        if (loginStatus == 0 && !isSilent) {
            clearCurrentCommand();
            return;
        }
        byte[] body = packet.body;
        if (body == null || body.length == 0) {
            DeviceInfo2.log("Login_", "登录响应数据为空, 丢弃");
            clearCurrentCommand();
            return;
        }
        byte loginResult = body[0];
        DeviceInfo2.log("Login_", "解析登录响应: loginResult=" + loginResult + ", 数据长度=" + body.length);
        if (loginResult == 0) {
            if (!isLoginBodyComplete(body)) {
                DeviceInfo2.log("Login_", "登录响应数据长度不足, 丢弃: 数据长度=" + body.length);
                clearCurrentCommand();
                return;
            }
            loginStatus = 0;
            needReconnect = false;
            int id = ByteUtil.readIntAt(body, 1);
            getInstance().getCurrentRoom().setPlayerId(id);
            DeviceInfo2.log("Login_", "登录成功: playId=" + id);
            int nameLen = ByteUtil.readIntAt(body, 5);
            String displayName = new String(body, 9, nameLen);
            int offset = 9 + nameLen;
            DeviceInfo2.log("Login_", "登录成功: nickname=" + displayName);
            byte genderFlag = body[offset++];
            getCurrentRoom().setAccount(account);
            getCurrentRoom().setNickname(displayName);
            getCurrentRoom().setSex(genderFlag);
            byte vipFlag = body[offset++];
            getCurrentRoom().setVip(vipFlag);
            DeviceInfo2.log("Login_", "登录成功: sex=" + genderFlag + ", isVip=" + vipFlag);
            if (vipFlag == 1) {
                byte[] vipTimeBytes = new byte[8];
                System.arraycopy(body, offset, vipTimeBytes, 0, 8);
                offset += 8;
                // The 8 VIP bytes are read as a little-endian 64-bit value.
                long vipExpireTime = ((long) vipTimeBytes[0] & 0xFF)
                        | (((long) vipTimeBytes[1] & 0xFF) << 8)
                        | (((long) vipTimeBytes[2] & 0xFF) << 16)
                        | (((long) vipTimeBytes[3] & 0xFF) << 24)
                        | (((long) vipTimeBytes[4] & 0xFF) << 32)
                        | (((long) vipTimeBytes[5] & 0xFF) << 40)
                        | (((long) vipTimeBytes[6] & 0xFF) << 48)
                        | (((long) vipTimeBytes[7] & 0xFF) << 56);
                // 86,400,000 ms is one day; at or below it a warning is spoken, but not during a
                // silent relogin.
                if (vipExpireTime <= 24L * 60 * 60 * 1000) {
                    if (!isSilent) {
                        getInstance().speakMessage("会员剩余时间不到一天啦！");
                    }
                }
            }
            int coinAmount = ByteUtil.readIntAt(body, offset);
            offset += 4;
            getCurrentRoom().setCoin(coinAmount);
            DeviceInfo2.log("Login_", "登录成功: coin=" + coinAmount);
            // Only non-anonymous credentials are saved to the config file.
            if (!getInstance().getCurrentRoom().isAnonymous()) {
                Config.getInstance().PString("zjhAccount", getCurrentRoom().getAccount());
                Config.getInstance().PString("zjhPassword", getCurrentRoom().getPassword());
                Config.getInstance().saveToFile();
            }
            // Rewards are cleared first so a body without reward data leaves an empty list.
            rewards.clear();
            if (body.length > offset) {
                byte[] rewardData = new byte[body.length - offset];
                System.arraycopy(body, offset, rewardData, 0, body.length - offset);
                parseRewards(rewardData);
            }
            // The silent path does not call startKeepAlive, since the loops are already running
            // from the first login; it also keeps listeners unaware and unmutes speech last.
            if (isSilent) {
                KeepAliveManager.start();
                LoginConnector.getInstance().clearReloginFlags();
                LoginConnector.getInstance().cancelSilentRelogin();
                clearReconnectStateSafely();
                replayRoomOnRelogin();
                setTtsMuted(false);
            } else {
                startKeepAlive();
                KeepAliveManager.start();
                KeepAliveManager.maybeShowGuide();
                dispatchToListeners(packet);
                getInstance().speakMessage("登录成功");
            }
        } else {
            DeviceInfo2.log("Login_", "登录失败: loginResult=" + loginResult);
            if (loginResult == 1) {
                getInstance().speakMessage("此帐号已登陆，不能重复登陆");
            } else if (loginResult == 2) {
                getInstance().speakMessage("服务器维护中，请稍后再试");
            } else if (loginResult == 3) {
                String banMessage = parseBanMessage(body);
                if (banMessage != null) {
                    CacheCleaner.clearCache(DeviceInfo2.appContext);
                }
                getInstance().speakMessage(banMessage != null ? banMessage : "您的账号存在不当操作行为，已被暂时封号！");
            } else if (loginResult == 4) {
                getInstance().speakMessage("客户端未更新，无法登陆，请更新到最新的版本");
                dispatchToListeners(packet);
            } else if (loginResult == 5) {
                getInstance().speakMessage("服务器异常，请稍后再试");
            } else if (loginResult == 6) {
                getInstance().speakMessage("您没有测试资格");
            }
            // A failed silent relogin ends in the disconnect dialog rather than a direct logout.
            if (isSilent) {
                LoginConnector.getInstance().cancelSilentRelogin();
                handleDisconnect("未能重新登录");
            } else {
                LoginConnector.getInstance().logoutGame();
            }
        }
        clearCurrentCommand();
    }

    private void onTableUpdate(Packet packet) {
    }

    /**
     * A body of 1 byte or less holds only the id of a game still running elsewhere. Otherwise it
     * holds the player list, a 4-byte room id, a room name when the id is above 100, then table
     * and seat bytes. Each player is 1 byte, a 4-byte name length, the name and 23 more bytes. The
     * player-list prefix is sent on as command 560.
     */
    public void onBackToGame(Packet packet) {
        if (packet.bodyLength <= 1) {
            GameType game = GameType.getGameTypeById(packet.body[0]);
            getInstance().speakMessage(game.getName() + "游戏未结束，请登陆原来的游戏");
            return;
        }
        if (GameController.getInstance() == null) {
            DeviceInfo2.log("Util_", "BACK_TO_GAME_RESPONSE到达但Client未初始化, 尝试按上次游戏类型恢复");
            GameController.restoreInstance(DeviceInfo2.appContext);
        }
        if (GameController.getInstance() == null) {
            DeviceInfo2.log("Util_", "BACK_TO_GAME_RESPONSE到达且无法恢复Client, 放弃恢复对局");
            speakMessage("游戏状态恢复失败，请重新进入游戏");
            return;
        }
        backToGameReady = true;
        gameRestoreData = packet.body;
        byte[] cleaned;
        // Non-ZJH bodies keep the player count at 0 and players from 1; ZJH bodies keep it at 1
        // and players from 2.
        if (GameController.getInstance().getGameType() != GameType.ZJH) {
            int pos = 1;
            int playerCount = gameRestoreData[0] & 0xFF;
            int seatMax = GameController.getPlaysOnTable();
            if (playerCount <= 0 || playerCount > seatMax) {
                DeviceInfo2.log("Util_", "BACK_TO_GAME playercount非法, 拒绝恢复对局: playercount=" + playerCount + ", expected=" + seatMax);
                backToGameReady = false;
                gameRestoreData = null;
                speakMessage("游戏状态已失效，请重新进入房间");
                return;
            }
            // Example: two players with 3- and 5-byte names give pos 1 → 32 → 65. The room id is
            // then at 65, the table byte at 69 and the seat at 70.
            for (int p = 0; p < playerCount; p++) {
                if (pos + 1 > gameRestoreData.length) {
                    break;
                }
                pos++;
                if (pos + 4 > gameRestoreData.length) {
                    break;
                }
                int nameLen = ByteUtil.readIntAt(gameRestoreData, pos);
                pos += 4;
                if (pos + nameLen > gameRestoreData.length) {
                    break;
                }
                pos += nameLen;
                if (pos + 19 + 4 > gameRestoreData.length) {
                    break;
                }
                pos += 23;
            }
            cleaned = new byte[pos];
            System.arraycopy(gameRestoreData, 0, cleaned, 0, pos);
        } else {
            if (1 > gameRestoreData.length) {
                return;
            }
            if (2 > gameRestoreData.length) {
                return;
            }
            int index = 2;
            int cnt = gameRestoreData[1] & 0xFF;
            int seatMax = GameController.getPlaysOnTable();
            if (cnt <= 0 || cnt > seatMax) {
                DeviceInfo2.log("Util_", "BACK_TO_GAME(ZJH) playercount非法, 拒绝恢复对局: playercount=" + cnt + ", expected=" + seatMax);
                backToGameReady = false;
                gameRestoreData = null;
                speakMessage("游戏状态已失效，请重新进入房间");
                return;
            }
            for (int i = 0; i < cnt; i++) {
                if (index + 1 > gameRestoreData.length) {
                    break;
                }
                index++;
                if (index + 4 > gameRestoreData.length) {
                    break;
                }
                int nameLen = ByteUtil.readIntAt(gameRestoreData, index);
                index += 4;
                if (index + nameLen > gameRestoreData.length) {
                    break;
                }
                index += nameLen;
                if (index + 19 + 4 > gameRestoreData.length) {
                    break;
                }
                index += 23;
            }
            cleaned = new byte[index];
            System.arraycopy(gameRestoreData, 0, cleaned, 0, index);
        }
        // The player prefix is wrapped now, but it is sent only after the trailing fields pass
        // their checks.
        Packet refine = new Packet(560, cleaned.length, cleaned);
        int originPlayerNum = cleaned.length;
        if (originPlayerNum + 4 > gameRestoreData.length) {
            abortGameRestore("房间号字段长度不足, offset=" + originPlayerNum + ", 报文长度=" + gameRestoreData.length);
            return;
        }
        int roomId = ByteUtil.readIntAt(gameRestoreData, originPlayerNum);
        getCurrentRoom().setRoomType(roomId);
        originPlayerNum += 4;
        if (roomId > 100) {
            if (originPlayerNum + 4 > gameRestoreData.length) {
                abortGameRestore("房间名字段长度不足, offset=" + originPlayerNum + ", 报文长度=" + gameRestoreData.length);
                return;
            }
            int roomNameLen = ByteUtil.readIntAt(gameRestoreData, originPlayerNum);
            originPlayerNum += 4;
            if (roomNameLen < 0 || originPlayerNum + roomNameLen > gameRestoreData.length) {
                abortGameRestore("房间名长度非法, roomNameLen=" + roomNameLen + ", 报文长度=" + gameRestoreData.length);
                return;
            }
            String roomName = new String(gameRestoreData, originPlayerNum, roomNameLen);
            originPlayerNum += roomNameLen;
            getCurrentRoom().setRoomName(roomName);
        }
        if (originPlayerNum + 2 > gameRestoreData.length) {
            abortGameRestore("桌子号/座位号字段长度不足, offset=" + originPlayerNum + ", 报文长度=" + gameRestoreData.length);
            return;
        }
        // Table and seat are single signed bytes.
        int tableId = gameRestoreData[originPlayerNum];
        getCurrentRoom().setTableNum(tableId);
        int seatNum = gameRestoreData[originPlayerNum + 1];
        int tablePlayerCount = GameController.getPlaysOnTable();
        if (seatNum < 0 || seatNum >= tablePlayerCount) {
            DeviceInfo2.log("Util_", "BACK_TO_GAME座位号非法, 按未入座处理: seatnum=" + seatNum + ", 桌上人数=" + tablePlayerCount);
            // -1 marks the player as not seated, which makes getSeatTitle return an empty label.
            seatNum = -1;
        }
        getCurrentRoom().setSeatNum(seatNum);
        // restoreOffset points at the table byte; buildRestorePacket copies from there.
        setRestoreOffset(originPlayerNum);
        // The top listener serves as the Context for the restored command.
        Context ctx = (Context) commandListeners.get(commandListeners.size() - 1);
        setTtsMuted(false);
        GameController.getInstance().onCommand(ctx, refine);
    }

    /**
     * The value returned by getSeatCount acts as the announcement id. A push with a known id
     * replaces that entry; a new id is put at the front. System broadcasts become unread, and
     * listeners get a packet with cmdId -2.
     */
    public void onBroadcastPush(Packet packet) {
        BroadcastMessage.ParsedMessage parsed = BroadcastMessage.parse(packet.body, 0);
        if (parsed != null && parsed.message != null) {
            BroadcastMessage announcement = parsed.message;
            boolean existed = false;
            for (int i = 0; i < broadcasts.size(); i++) {
                BroadcastMessage existingAnnouncement = broadcasts.get(i);
                if (existingAnnouncement != null
                        && existingAnnouncement.getSeatCount() == announcement.getSeatCount()) {
                    broadcasts.set(i, announcement);
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                broadcasts.add(0, announcement);
            }
            if (announcement.getType() == BroadcastMessage.BroadType.SysBroad) {
                unreadBroadcastIds.add(announcement.getSeatCount());
                unreadBroadcastCount = unreadBroadcastIds.size();
            }
            DeviceInfo2.log("Util_", "收到公告推送: id=" + announcement.getSeatCount() + ", 未读=" + unreadBroadcastCount);
            showAnnouncement(announcement);
            dispatchToListeners(new Packet(-2));
        } else {
            DeviceInfo2.log("Util_", "公告推送包解析失败, 丢弃: cmdDataLength=" + packet.bodyLength);
        }
    }

    /**
     * Invalidates every scheduled replay step at once and clears the pending flag at once, without
     * waiting for the final step.
     */
    public void cancelReplay() {
        replayToken.incrementAndGet();
        replayPending = false;
    }
}
