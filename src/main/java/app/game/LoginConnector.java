/*
 * Keeps one client connection to the game server over an Apache MINA NIO socket: it opens and
 * replaces sessions, sends login and relogin packets, and recovers after drops. Drops reported by
 * sessionClosed, sessionIdle or exceptionCaught lead to reconnect, whose background task retries
 * connectSession under a shared lock and, once connected, sends relogin command 544; if that
 * stalls, relogin either silently resends the stored login packet or hands the disconnect to
 * GameConnection. A generation counter, bumped when a login or logout starts, ends reconnect and
 * replay loops started earlier. The closed, holding, kicked and loginPending flags decide, through
 * canReconnect, whether any recovery may run, and all timeouts are Runnables posted to a
 * main-looper Handler.
 */
package app.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.qualavik.GameAudioGate;
import app.qualavik.KeepAliveManager;
import app.util.DeviceInfoUtil;

import com.elvator.common.DeviceInfo2;
import com.elvator.game.enumerate.GameType;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;
import net.renvatec.PacketDecoder;
import net.renvatec.PacketEncoder;

import java.io.ByteArrayInputStream;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.AbstractIoConnector;
import org.apache.mina.core.service.AbstractIoService;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Acts as the MINA handler for every session it creates, since createConnector registers this
 * object, and is reached through the single instance from getInstance.
 */
public class LoginConnector extends IoHandlerAdapter {

	public static final SocketAddress serverAddress = ServerConfig.serverAddress;
	private static final LoginConnector instance = new LoginConnector();

	/**
	 * Replaced on each createConnector call, which first disposes the previous connector.
	 */
	private NioSocketConnector connector;
	/**
	 * Volatile so reconnect threads, the replay thread and the main thread see the current
	 * session; only connectSession assigns it.
	 */
	private volatile IoSession session;
	/**
	 * Set by the logout paths and cleared only when a login response (502) arrives; while true,
	 * canReconnect is false and replay stops.
	 */
	private boolean closed = false;
	/**
	 * Set when a login begins; while true, canReconnect is false unless kicked is also true.
	 */
	private volatile boolean holding = false;
	/**
	 * Set from the login response: true only when its first body byte is 0.
	 */
	private volatile boolean kicked = false;
	/**
	 * Serializes connectSession between connectSync, the reconnect task and the replay loop, so
	 * two callers never replace the session at once.
	 */
	private final Object lock = new Object();

	/**
	 * Loops copy this at start and give up once it differs, so a bump by resetGeneration ends
	 * reconnect and replay work started earlier.
	 */
	private volatile int generation = 0;
	private AsyncTask<Void, Integer, Boolean> loginTask;

	/**
	 * Set when a drop arrives while the app is deferred; the foreground listener decides from
	 * connection state, and reads this flag only for logging.
	 */
	private volatile boolean pendingReconnect = false;
	/**
	 * True from a silent relogin send until a 502 response, its 10 s timer, cancelSilentRelogin or
	 * a recovery check; while true, reconnect ignores new drop signals.
	 */
	private volatile boolean silentReloginActive = false;
	private Runnable loginTimeout;
	private Runnable reloginTimeout;
	private Runnable silentReloginTimer;
	/**
	 * While true, relogin does not start a second silent relogin and reports the disconnect
	 * instead.
	 */
	private volatile boolean reloginInProgress = false;
	/**
	 * Set by requestRecovery; makes checkConnectionRecovery run relogin even when the socket is
	 * still connected.
	 */
	private volatile boolean recovering = false;
	/**
	 * True while a login is in flight; it makes canReconnect false so drops during login do not
	 * start reconnects.
	 */
	private volatile boolean loginPending = false;
	/**
	 * The last request built by login; silent relogin resends its data unless it is anonymous.
	 */
	private volatile LoginRequest loginCredentials;
	/**
	 * Body of a login packet that could not be written, kept for loginReplayLoop until a response,
	 * timeout or reset clears it.
	 */
	private volatile byte[] pendingLoginPacket;
	/**
	 * Guards registerLifecycle so the audio-gate listener is installed only once.
	 */
	private boolean lifecycleRegistered = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Cancels with interruption, so a sleeping reconnect loop wakes early.
	 */
	private void cancelLoginTask() {
		if (isLoginTaskRunning()) {
			loginTask.cancel(true);
		}
	}

	/**
	 * Returns false when interrupted, after restoring the interrupt flag, so callers can end their
	 * loop.
	 */
	private boolean sleepBriefly() {
		try {
			Thread.sleep(500);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Callers hold lock. The old session is closed first and waited on for up to 3 s, then a fresh
	 * connector waits up to 30 s to connect; the new session is stored only if it is connected and
	 * not closing, otherwise false is returned and the old reference stays.
	 */
	private boolean connectSession() {
		IoSession old = session;
		if (old != null) {
			try {
				// Marking before closing makes isCurrentSession reject the old session's own close
				// and exception events, so closing it does not start another reconnect.
				markDeliberateClose(old);
				old.close(true);
				old.getCloseFuture().awaitUninterruptibly(3000);
			} catch (Exception e) {
				DeviceInfo2.log("Util_", "close old session exception:" + e.getMessage());
			}
		}
		// createConnector disposes the previous connector, so each attempt starts from a new NIO
		// service.
		AbstractIoConnector connector = createConnector();
		try {
			ConnectFuture connectFuture = connector.connect(serverAddress);
			connectFuture.awaitUninterruptibly(30000);
			if (!connectFuture.isConnected()) {
				return false;
			}
			IoSession newSession = connectFuture.getSession();
			// The session can start closing between the connect and this check; such a session is
			// discarded rather than stored.
			if (newSession.isConnected() && !newSession.isClosing()) {
				session = newSession;
				return true;
			}
			// Marked so its close event is ignored as deliberate.
			markDeliberateClose(newSession);
			newSession.close(true);
			return false;
		} catch (Exception e) {
			DeviceInfo2.log("Util_", "Catch a exception:" + e.getMessage());
		}
		return false;
	}

	private void registerLifecycle() {
		if (lifecycleRegistered) {
			return;
		}
		lifecycleRegistered = true;
		final LoginConnector self = this;
		GameAudioGate.setListener(new GameAudioGate.GateListener() {

			@Override
			public void onForeground() {
				// Reconnects on return to the foreground only when no session is up, no reconnect
				// task is running and canReconnect allows it.
				if (!self.isConnected() && !self.isLoginTaskRunning() && self.canReconnect()) {
					DeviceInfo2.log("Util_", "ConnectManager.onAppToForeground 触发重连 pendingReconnect="
							+ self.pendingReconnect);
					self.reconnect();
				} else if (self.isConnected()) {
					self.pendingReconnect = false;
				}
			}

			@Override
			public void onBackground() {
				DeviceInfo2.log("Util_", "ConnectManager.onAppToBackground pendingReconnect="
						+ self.pendingReconnect);
			}
		});
	}

	/**
	 * Runs on the replay thread, retrying every 500 ms: it reconnects if needed and resends the
	 * stored login body, until a resend succeeds, the body is cleared, a logout sets closed,
	 * generation changes or replayDeadline passes. A successful resend or an interrupt returns
	 * directly; only a failed loop condition reaches onLoginTimeout.
	 */
	private void loginReplayLoop(int attempt) {
		try {
			while (pendingLoginPacket != null && !closed && attempt == generation
					&& System.currentTimeMillis() < replayDeadline) {
				if (!isConnected()) {
					boolean reconnected = false;
					synchronized (lock) {
						// Rechecks closed and generation under the lock, so a logout or new login
						// that happened since the loop test does not have its session replaced.
						if (!closed && attempt == generation && connectSession()) {
							reconnected = true;
						}
					}
					if (!reconnected) {
						if (!sleepBriefly()) {
							return;
						}
						continue;
					}
				}
				// True means the body was written and the 15 s login timeout now governs the wait.
				if (resendLoginRequest(attempt)) {
					return;
				}
				if (!sleepBriefly()) {
					return;
				}
			}
		} finally {
			// Runs on every exit path, so a later rejection can start a new replay thread.
			replayRunning.set(false);
		}
		onLoginTimeout(attempt);
	}

	// Builds a string from fixed character positions of the source
	private String pickChars(String source) {
		// Yields 24 characters, one per entry; repeated positions repeat their character. A null
		// source gives an empty string; otherwise every position must lie inside the source or
		// charAt throws StringIndexOutOfBoundsException.
		int[] indices = { 9, 4, 8, 3, 23, 234, 87, 92, 66, 24, 9, 2, 98, 2, 6, 2, 234, 345, 239, 400, 412, 98, 2, 6 };
		StringBuilder sb = new StringBuilder();
		for (int i : indices) {
			sb.append(source == null ? "" : source.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Eight digits 0-9 kept as text, so leading zeros survive, for example "04718236".
	 */
	private String randomSuffix() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < 8; n++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	public static LoginConnector getInstance() {
		return instance;
	}

	/**
	 * Hashes the fixed salt followed by the value, using the platform default charset, into a
	 * 16-byte digest; returns null when MD5 is unavailable.
	 */
	private byte[] md5Of(String value) {
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			String salt = "LOGIN_SALT_PLACEHOLDER";
			digest = md5.digest((salt + value).getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * A generation change means a newer login or logout owns the state, so nothing is cleared;
	 * otherwise the main thread drops the replay body, releases the login gate and shows the
	 * failure unless logged out.
	 */
	private void onLoginTimeout(final int attempt) {
		if (attempt != generation) {
			DeviceInfo2.log("Login_", "登录重放已被新的登录/退出流程作废");
			return;
		}
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				pendingLoginPacket = null;
				loginPending = false;
				cancelLoginTimeout();
				if (closed) {
					return;
				}
				DeviceInfo2.log("Login_", "登录重放 15000ms 内未能建立会话, 停止重放");
				GameConnection.getInstance().showMessage("登录失败，请检查网络");
			}
		});
	}

	/**
	 * Chooses the recovery after a stalled reconnect or relogin. With TTS muted, a silent relogin
	 * is tried and failure exits to the login page; otherwise an in-flight relogin, missing or
	 * anonymous credentials, or a failed silent attempt all hand the disconnect to GameConnection.
	 */
	private void relogin() {
		if (closed) {
			return;
		}
		if (!canReconnect()) {
			return;
		}
		if (GameConnection.getInstance().isTtsMuted()) {
			if (!tryReloginSilently()) {
				DeviceInfo2.log("Relogin_", "主动逃跑但无法静默重登, 退出到登录页");
				GameConnection.getInstance().onExit();
			}
			return;
		}
		if (reloginInProgress) {
			GameConnection.getInstance().handleDisconnect("当前网络连接异常");
			return;
		}
		if (!hasReloginCredentials()) {
			DeviceInfo2.log("Relogin_", "无可用登录凭据或为匿名账号, 不支持静默重登, 转用户确认");
			GameConnection.getInstance().handleDisconnect("当前网络连接异常");
			return;
		}
		if (tryReloginSilently()) {
			return;
		}
		GameConnection.getInstance().handleDisconnect("当前网络连接异常");
	}

	/**
	 * True when GameConnection has a nonzero screen-off time or the audio gate asks to defer;
	 * reconnect then waits for the foreground unless keep-alive is on.
	 */
	private static boolean isInGameOrDeferred() {
		if (GameConnection.getInstance().getScreenOffTime() != 0L) {
			return true;
		}
		return GameAudioGate.shouldDefer();
	}

	/**
	 * Events from a deliberately closed session or one already replaced are not the live
	 * connection and must not start a reconnect.
	 */
	private boolean isCurrentSession(IoSession s) {
		return s != null && !isDeliberateClose(s) && s == session;
	}

	private static boolean isDeliberateClose(IoSession s) {
		return s != null && Boolean.TRUE.equals(s.getAttribute("deliberateClose"));
	}

	/**
	 * For example, holding true and kicked false gives false; holding and kicked both true gives
	 * true when not closed and no login is pending.
	 */
	private boolean canReconnect() {
		return !closed && !loginPending && (!holding || kicked);
	}

	/**
	 * Bumping first makes loops that copied the old value stop at their next check; the running
	 * task and relogin timeout are then cancelled.
	 */
	private void resetGeneration() {
		generation++;
		cancelLoginTask();
		cancelReloginTimeout();
	}

	private static void markDeliberateClose(IoSession s) {
		if (s != null) {
			s.setAttribute("deliberateClose", Boolean.TRUE);
		}
	}

	/**
	 * Sends command 544 carrying the player's own seat. If no reply arrives within 10000
	 * ms, the relogin timeout falls back to relogin.
	 */
	private void reloginSilently() {
		// The gate is checked again because a login or logout may have started while the reconnect
		// task was connecting.
		if (!canReconnect()) {
			DeviceInfo2.log("Util_", "登录页未登录或已退出，忽略 relogin，本次不走 RE_LOGIN 机制");
			return;
		}
		byte[] data = ByteUtil.toBytes(GameConnection.getInstance().getCurrentRoom().getSeatNum());
		Packet packet = new Packet(544, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在重新连接服务器，请稍后");
		GameController.sendPacket(packet);
		// The timeout starts only after the send; resetGeneration, cancelRelogin and a new
		// reconnect cancel it.
		startReloginTimeout();
	}

	/**
	 * Returns false for a stale attempt, a cleared body or a session that is missing, down or
	 * closing; the loop then sleeps and retries.
	 */
	private boolean resendLoginRequest(int attempt) {
		if (closed || attempt != generation) {
			return false;
		}
		byte[] body = pendingLoginPacket;
		IoSession ioSession = session;
		if (body != null && ioSession != null && ioSession.isConnected() && !ioSession.isClosing()) {
			Packet packet = new Packet(501, body.length, body);
			DeviceInfo2.log("Login_", "重放登录请求: 包体长度=" + body.length);
			ioSession.write(packet);
			startLoginTimeout();
			return true;
		}
		return false;
	}

	/**
	 * Clears every timer and relogin or login flag, but leaves generation, closed and holding to
	 * the caller.
	 */
	private void resetState() {
		cancelSilentReloginTimer();
		cancelReloginTimeout();
		cancelLoginTimeout();
		silentReloginActive = false;
		reloginInProgress = false;
		recovering = false;
		loginCredentials = null;
		loginPending = false;
		pendingLoginPacket = null;
	}

	/**
	 * Replaces any earlier timeout; after 15 s with no response it releases loginPending so
	 * canReconnect can allow recovery again.
	 */
	private void startLoginTimeout() {
		cancelLoginTimeout();
		loginTimeout = new Runnable() {

			@Override
			public void run() {
				DeviceInfo2.log("Login_", "LOGIN_REQUEST 已发出但 15000ms 内无响应, 解除登录在途闸门");
				loginPending = false;
				pendingLoginPacket = null;
				cancelLoginTimeout();
			}
		};
		mainHandler.postDelayed(loginTimeout, 15000L);
	}

	/**
	 * After 10 s without a reply to command 544, relogin picks the fallback on the main thread.
	 */
	private void startReloginTimeout() {
		cancelReloginTimeout();
		reloginTimeout = new Runnable() {

			@Override
			public void run() {
				DeviceInfo2.log("Relogin_", "RE_LOGIN 已发出但 10000ms 内无响应, 转入异常掉线恢复分流");
				relogin();
			}
		};
		mainHandler.postDelayed(reloginTimeout, 10000L);
	}

	/**
	 * Encodes length-prefixed account, login name and token, two fixed bytes, a length-prefixed
	 * digest and random digits, the 4-byte group id, one channel byte and a length-prefixed device
	 * id, and keeps the inputs in a LoginRequest.
	 */
	private LoginRequest buildLoginRequest(Context context, String account, int groupId, String loginName,
			String token, int channelId) {
		String packageName = context.getPackageName();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
			RSAPublicKey rsaPublicKey = (RSAPublicKey) cert.getPublicKey();
			rsaPublicKey.getModulus().toString(16);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (CertificateException e) {
		}
		String randomDigits = randomSuffix();
		// A null device id becomes empty, and the Android ID is appended when present.
		String deviceId = DeviceInfoUtil.getDeviceId(context);
		if (deviceId == null)
			deviceId = "";
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
			if (androidId != null && androidId.length() > 0)
				deviceId = deviceId + androidId;
		} catch (Exception e) {
		}
		byte[] accountBytes = account.getBytes();
		byte[] loginNameBytes = loginName.getBytes();
		byte[] tokenBytes = token.getBytes();
		// The same random digits are also placed in the packet as plain text after the digest.
		byte[] digestBytes = md5Of(randomDigits + pickChars("9e09be9979a3eb52368a3a206a82df42cc02973dc516a30be275710c0e13176e2d22cf85e4aac84203c18495c06ad0ee70764ccd421caf44d00c9db7ce7b5321c3f61ecce7ef6e0da9ef02bb1dbadde8541ac2aeef111d03fc9da1ae40437f382dbd49167ffa1e7468686d56fe0748f510c3ae4cb08c4741dd259a4c1392885d58c8161cd95adbda867e6357990837c9ec7e7a740dc2b19e556a30d105dc11eeba15844f887b0433e04852bbcb8129ac56cd5441b9ecf9e509a9fe4f2fbd62b30b6af05a866ecd6f2b2ebe3d2268d1cf559abb1ef25c300ef8bf3b069d13a09603689cbe2f32471274155246d57364460b227f582e0bcb89ce678bb1cf87a7c9"));
		byte[] digitsBytes = randomDigits.getBytes();
		byte[] deviceIdBytes = deviceId.getBytes();
		// The 2 covers the fixed bytes 1 and 13 and the 5 covers group id plus channel byte. For
		// example account "ab", name "cd", token "xyz", a 16-byte digest, 8 digits and a 20-byte
		// device id give 4+2+4+2+4+3+2+4+16+4+8+5+4+20 = 82 bytes.
		int len = 4 + accountBytes.length + 4 + loginNameBytes.length + 4 + tokenBytes.length + 2 + 4 + digestBytes.length + 4 + digitsBytes.length
				+ 5 + 4 + deviceIdBytes.length;
		byte[] packet = new byte[len];
		int offset = 0;
		// Each prefix copies 4 bytes from ByteUtil.toBytes, so the body relies on that call
		// returning at least 4 bytes for an int.
		System.arraycopy(ByteUtil.toBytes(accountBytes.length), 0, packet, offset, 4);
		offset += 4;
		System.arraycopy(accountBytes, 0, packet, offset, accountBytes.length);
		offset += accountBytes.length;
		System.arraycopy(ByteUtil.toBytes(loginNameBytes.length), 0, packet, offset, 4);
		offset += 4;
		System.arraycopy(loginNameBytes, 0, packet, offset, loginNameBytes.length);
		offset += loginNameBytes.length;
		System.arraycopy(ByteUtil.toBytes(tokenBytes.length), 0, packet, offset, 4);
		offset += 4;
		System.arraycopy(tokenBytes, 0, packet, offset, tokenBytes.length);
		offset += tokenBytes.length;
		packet[offset] = 1;
		offset += 1;
		packet[offset] = 13;
		offset += 1;
		System.arraycopy(ByteUtil.toBytes(digestBytes.length), 0, packet, offset, 4);
		offset += 4;
		System.arraycopy(digestBytes, 0, packet, offset, digestBytes.length);
		offset += digestBytes.length;
		System.arraycopy(ByteUtil.toBytes(digitsBytes.length), 0, packet, offset, 4);
		offset += 4;
		System.arraycopy(digitsBytes, 0, packet, offset, digitsBytes.length);
		offset += digitsBytes.length;
		System.arraycopy(ByteUtil.toBytes(groupId), 0, packet, offset, 4);
		offset += 4;
		// Only the low 8 bits of channelId are kept; 300 becomes 44.
		packet[offset] = (byte) channelId;
		offset += 1;
		System.arraycopy(ByteUtil.toBytes(deviceIdBytes.length), 0, packet, offset, 4);
		offset += 4;
		System.arraycopy(deviceIdBytes, 0, packet, offset, deviceIdBytes.length);
		LoginRequest request = new LoginRequest();
		request.data = packet;
		request.loginName = loginName;
		request.groupId = groupId;
		request.account = account;
		request.token = token;
		request.channelId = channelId;
		// Only the literal account "anonymous" is marked; such credentials are never used for
		// silent relogin.
		request.anonymous = "anonymous".equals(account);
		return request;
	}

	/**
	 * Ten seconds after a silent relogin, if no login response has cleared silentReloginActive,
	 * the disconnect goes to GameConnection; a 502 response cancels the timer first.
	 */
	private void startSilentReloginTimer() {
		cancelSilentReloginTimer();
		silentReloginTimer = new Runnable() {

			@Override
			public void run() {
				if (!silentReloginActive) {
					return;
				}
				DeviceInfo2.log("Relogin_", "静默重登 10000ms 内未收到登录响应");
				silentReloginActive = false;
				GameConnection.getInstance().handleDisconnect("网络异常, 未能重新登录");
			}
		};
		mainHandler.postDelayed(silentReloginTimer, 10000L);
	}

	private void cancelLoginTimeout() {
		if (loginTimeout != null) {
			mainHandler.removeCallbacks(loginTimeout);
			loginTimeout = null;
		}
	}

	/**
	 * With showWaiting, loginStatus becomes 1, a waiting message is shown and the 15 s login
	 * timeout starts; the silent path shows nothing and relies on the silent relogin timer
	 * instead.
	 */
	private void sendLoginRequest(LoginRequest credentials, boolean showWaiting) {
		if (credentials == null || credentials.data == null) {
			return;
		}
		Packet packet = new Packet(501, credentials.data.length, credentials.data);
		DeviceInfo2.log("Login_", "发送登录请求: loginName=" + credentials.loginName
				+ ", groupId=" + credentials.groupId + ", 静默重登="
				+ !showWaiting + ", 数据包长度=" + credentials.data.length);
		if (showWaiting) {
			GameConnection.getInstance().loginStatus = 1;
			GameConnection.getInstance().setCurrentCommand(packet, "正在登陆，请稍后");
		}
		GameController.sendPacket(packet);
		if (showWaiting) {
			startLoginTimeout();
		}
	}

	private void cancelReloginTimeout() {
		if (reloginTimeout != null) {
			mainHandler.removeCallbacks(reloginTimeout);
			reloginTimeout = null;
		}
	}

	private void cancelSilentReloginTimer() {
		if (silentReloginTimer != null) {
			mainHandler.removeCallbacks(silentReloginTimer);
			silentReloginTimer = null;
		}
	}

	/**
	 * compareAndSet on this lets only one replay thread run at a time.
	 */
	private final AtomicBoolean replayRunning = new AtomicBoolean(false);
	private volatile long replayDeadline = 0L;

	/**
	 * The deadline is 15 s from now and the thread keeps the generation current at start, so a
	 * later login or logout ends it.
	 */
	private void startLoginReplay() {
		if (closed || !replayRunning.compareAndSet(false, true)) {
			return;
		}
		replayDeadline = System.currentTimeMillis() + 15000L;
		final int attempt = generation;
		new Thread(new Runnable() {

			@Override
			public void run() {
				loginReplayLoop(attempt);
			}
		}, "login-request-replay").start();
	}

	@SuppressLint("NewApi")
	private void reconnect() {
		registerLifecycle();
		if (!canReconnect())
			return;
		if (isLoginTaskRunning())
			return;
		if (silentReloginActive) {
			DeviceInfo2.log("Relogin_", "静默重登在途, 忽略本次重连信号");
			return;
		}
		if (isInGameOrDeferred() && !KeepAliveManager.isKeepAliveOn()) {
			pendingReconnect = true;
			DeviceInfo2.log("Util_", "后台期间收到掉线信号，标记 pendingReconnect 等回前台重连");
			return;
		}
		pendingReconnect = false;
		cancelReloginTimeout();
		// Retries every 500 ms until connected, cancelled, barred or 15 s have passed; the
		// deadline hands off to relogin on the main thread.
		loginTask = new AsyncTask<Void, Integer, Boolean>() {

			private boolean reportedStall = false;

			@Override
			protected Boolean doInBackground(Void... params) {
				int attempt = generation;
				long deadline = System.currentTimeMillis() + 15000L;
				while (canReconnect() && !isCancelled()) {
					if (isInGameOrDeferred() && !KeepAliveManager.isKeepAliveOn()) {
						pendingReconnect = true;
						DeviceInfo2.log("Util_", "重连期间进入后台，标记 pendingReconnect 优雅退出");
						return true;
					}
					if (System.currentTimeMillis() > deadline) {
						DeviceInfo2.log("Util_", "重连超过 15000ms 仍未成功, 转入异常掉线恢复分流");
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								relogin();
							}
						});
						return true;
					}
					boolean ok;
					synchronized (lock) {
						// Rechecked under the lock so a login or logout that bumped generation is
						// not undone by replacing its session.
						if (attempt != generation || !canReconnect()) {
							DeviceInfo2.log("Util_", "后台重连已被登录/退出流程作废，放弃本次重连");
							return true;
						}
						ok = connectSession();
					}
					if (ok) {
						// Once connected, command 544 is sent and the loop ends; onSessionLost
						// then runs below unless closed or deferred.
						reloginSilently();
						break;
					}
					// Once per task, after more than 5 s without server data, a reconnect is
					// requested from GameConnection unless TTS is muted, and GameController exits.
					if (!reportedStall
							&& System.currentTimeMillis() - GameConnection.getServerDataTime() > 5000L) {
						reportedStall = true;
						if (!GameConnection.getInstance().isTtsMuted() && canReconnect()) {
							GameConnection.getInstance().requestReconnect();
						}
						if (GameController.getInstance() != null) {
							GameController.getInstance().onExit();
						}
					}
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (GameController.getInstance() != null && !closed && !isInGameOrDeferred()) {
					GameController.getInstance().onSessionLost();
				}
				return closed;
			}
		};
		// Each call runs on a new cached thread pool rather than the shared AsyncTask executor.
		loginTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Sets loginPending and holding, which bumps generation and cancels a running reconnect,
	 * before connecting on the calling thread, which can block for the 3 s close wait plus the 30
	 * s connect wait. The 15 s timeout releases the gate if no response follows.
	 */
	public boolean beginLogin() {
		loginPending = true;
		setHoldingReconnect();
		boolean connected = connectSync();
		if (!connected) {
			loginPending = false;
			cancelLoginTimeout();
			return false;
		}
		startLoginTimeout();
		return true;
	}

	/**
	 * Bars all recovery first, then on a separate thread sends command 567, marks the session
	 * deliberate so its close does not reconnect, waits up to 3 s and resets both activity
	 * timestamps to 0.
	 */
	public void logoutGame() {
		closed = true;
		kicked = false;
		pendingReconnect = false;
		resetState();
		resetGeneration();
		cancelLoginTask();
		RuntimeException ex = new RuntimeException();
		ex.fillInStackTrace();
		ex.printStackTrace();
		if (GameController.getInstance() != null) {
			GameController.getInstance().setMaxPlayers(8);
		}
		new Thread() {

			@Override
			public void run() {
				if (session == null || !session.isConnected()) {
					return;
				}
				try {
					try {
						Packet p = new Packet(567);
						session.write(p);
					} catch (Exception e) {
						DeviceInfo2.log("Util_", "disconnectOut LOGOUT_GAME 失败, 走纯关闭: " + e.getMessage());
					}
					markDeliberateClose(session);
					session.close(true).awaitUninterruptibly(3000L);
					GameConnection.setServerDataTime(0L);
					GameConnection.setHeartbeatTime(0L);
				} catch (Exception e) {
					DeviceInfo2.log("Util_", "session exception:" + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Bars recovery like logoutGame but sends nothing and leaves the session open.
	 */
	public void disconnectWithoutReconnect() {
		closed = true;
		kicked = false;
		pendingReconnect = false;
		resetState();
		resetGeneration();
		cancelLoginTask();
		DeviceInfo2.log("Util_", "封号下线: 已关闭自动重连, 会话留给服务端关闭");
	}

	public void disposeConnector() {
		AbstractIoService current = connector;
		if (current != null) {
			current.dispose();
			connector = null;
		}
	}

	/**
	 * The body is one byte holding the game type id.
	 */
	public void enterGame(int gameCommand, GameType gameType) {
		Packet packet = new Packet(gameCommand, 1, new byte[] { (byte) gameType.getId() });
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入游戏，请稍后");
		GameController.sendPacket(packet);
	}

	/**
	 * Bumping generation here stops any reconnect or replay begun before this login.
	 */
	public void setHoldingReconnect() {
		holding = true;
		resetGeneration();
	}

	public void clearHolding() {
		holding = false;
	}

	public IoSession getSession() {
		return session;
	}

	/**
	 * The 5 s both-idle time drives sessionIdle, which reconnects when no traffic has been seen
	 * for 5 s.
	 */
	public NioSocketConnector createConnector() {
		disposeConnector();
		connector = new NioSocketConnector();
		ProtocolCodecFilter protocolFilter = new ProtocolCodecFilter(new PacketEncoder(),
				new PacketDecoder());
		DefaultIoFilterChainBuilder filterChain = connector.getFilterChain();
		filterChain.clear();
		if (filterChain.contains("codec")) {
			DeviceInfo2.log("Util_", "ConnectManager: 检测到 chain 已存在 codec filter, 使用 replace 安全替换");
			filterChain.replace("codec", protocolFilter);
		} else {
			filterChain.addLast("codec", protocolFilter);
		}
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 5);
		connector.setHandler(this);
		return connector;
	}

	public void queryRules(int gameCommand) {
		Packet packet = new Packet(gameCommand);
		GameConnection.getInstance().setCurrentCommand(packet, "正在查询玩家守则，请稍后");
		GameController.sendPacket(packet);
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	/**
	 * True only when not logged out and the last login response began with byte 0.
	 */
	public boolean isLoggedIn() {
		return !closed && kicked;
	}

	public boolean isLoginPending() {
		return loginPending;
	}

	public boolean isHolding() {
		return holding;
	}

	public boolean isPendingReconnect() {
		return pendingReconnect;
	}

	public boolean isLoginTaskRunning() {
		AsyncTask<Void, Integer, Boolean> task = loginTask;
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}

	public boolean isRecovering() {
		return recovering;
	}

	/**
	 * The inverse of canReconnect.
	 */
	public boolean isOffline() {
		return !canReconnect();
	}

	/**
	 * Unlike isConnected, this also rejects a session that is closing.
	 */
	public boolean isSessionOpen() {
		IoSession s = session;
		return s != null && s.isConnected() && !s.isClosing();
	}

	public boolean hasReloginCredentials() {
		LoginRequest credentials = loginCredentials;
		return credentials != null && !credentials.anonymous;
	}

	public boolean isSilentReloginActive() {
		return silentReloginActive;
	}

	/**
	 * Stores the credentials for later silent relogin and clears recovering before sending with
	 * the waiting message.
	 */
	public void login(Context context, String account, int groupId, String loginName, String token, int channelId) {
		LoginRequest credentials = buildLoginRequest(context, account, groupId, loginName, token, channelId);
		loginCredentials = credentials;
		recovering = false;
		sendLoginRequest(credentials, true);
	}

	/**
	 * An empty or missing body is ignored. Otherwise the body is kept, loginPending blocks
	 * reconnects and a replay thread resends it.
	 */
	public void onLoginRejected(Packet loginRequestPacket) {
		if (loginRequestPacket == null || loginRequestPacket.body == null
				|| loginRequestPacket.body.length == 0) {
			return;
		}
		pendingLoginPacket = loginRequestPacket.body;
		loginPending = true;
		DeviceInfo2.log("Login_", "登录请求踩空(会话不可写), 不走 RE_LOGIN, 安排原样重放: 包体长度="
				+ loginRequestPacket.body.length);
		GameConnection.getInstance().showMessage("正在重新连接服务器，请稍后");
		startLoginReplay();
	}

	/**
	 * The relogin decision is posted to the main thread, after recovering is set.
	 */
	public void requestRecovery() {
		recovering = true;
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				relogin();
			}
		});
	}

	public void cancelRelogin() {
		cancelReloginTimeout();
	}

	public void clearReloginFlags() {
		reloginInProgress = false;
		recovering = false;
		GameConnection.getInstance().clearReconnectStateSafely();
	}

	public void cancelSilentRelogin() {
		silentReloginActive = false;
		cancelSilentReloginTimer();
	}

	/**
	 * Command 21; messageReceived does not log packets with this id.
	 */
	public void sendPing() {
		GameController.sendPacket(new Packet(21));
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		Packet packet = (Packet) message;
		GameConnection.setServerDataTime(System.currentTimeMillis());
		GameConnection.setHeartbeatTime(System.currentTimeMillis());
		if (packet.cmdId != 21) {
			DeviceInfo2.log("Util_", "==============CommunicationItem========cmdId======" + packet.cmdId);
		}
		if (packet.cmdId == 502) {
			closed = false;
			cancelSilentReloginTimer();
			byte[] loginBody = packet.body;
			loginPending = false;
			pendingLoginPacket = null;
			cancelLoginTimeout();
			kicked = loginBody != null && loginBody.length > 0 && loginBody[0] == 0;
			clearHolding();
			DeviceInfo2.log("Login_",  "收到登录响应: 长度=" + (loginBody == null ? 0 : loginBody.length)
					+ ", 结果字节=" + ((loginBody == null || loginBody.length == 0) ? "空" : String.valueOf(loginBody[0])));
			GameConnection.getInstance().onLoginResponse(packet);
		} else {
			GameConnection.getInstance().enqueueCommand(packet);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
		// Outgoing packets also count as activity, so sending alone keeps the 5 s idle checks from
		// reconnecting.
		GameConnection.setServerDataTime(System.currentTimeMillis());
		DeviceInfo2.log("Util_", "messageSent... msg:" + ((Packet) message).cmdId);
	}

	/**
	 * Like logoutGame, but skips command 567 while the screen-off time is nonzero and closes with
	 * close(false), letting queued writes flush first.
	 */
	public void forceLogout() {
		closed = true;
		kicked = false;
		pendingReconnect = false;
		resetState();
		resetGeneration();
		cancelLoginTask();
		RuntimeException ex = new RuntimeException();
		ex.fillInStackTrace();
		ex.printStackTrace();
		if (GameController.getInstance() != null) {
			GameController.getInstance().setMaxPlayers(8);
		}
		new Thread() {

			@Override
			public void run() {
				if (session == null || !session.isConnected()) {
					return;
				}
				Packet p = new Packet(567);
				if (GameConnection.getInstance().getScreenOffTime() == 0L) {
					session.write(p);
				}
				markDeliberateClose(session);
				session.close(false).awaitUninterruptibly(3000L);
				GameConnection.setServerDataTime(0L);
				GameConnection.setHeartbeatTime(0L);
			}
		}.start();
	}

	public void reconnectNow() {
		reconnect();
	}

	/**
	 * Clears silent relogin state, then does nothing if connected and not recovering, runs relogin
	 * if connected and recovering, and reconnects otherwise.
	 */
	public void checkConnectionRecovery() {
		reloginInProgress = false;
		silentReloginActive = false;
		cancelSilentReloginTimer();
		if (isConnected()) {
			if (!recovering) {
				DeviceInfo2.log("Relogin_", "连接已恢复, 无需重试");
				return;
			}
			DeviceInfo2.log("Relogin_", "连接正常但服务端已丢弃本玩家记录, 重新走一遍异常掉线恢复分流");
			relogin();
			return;
		}
		reconnect();
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		DeviceInfo2.log("Util_", "sessionClosed...");
		// Only the live session's close starts a reconnect.
		if (!isCurrentSession(session)) {
			DeviceInfo2.log("Util_", "sessionClosed 来自被主动关闭/已被替换的旧会话, 不拉起断线重连");
			return;
		}
		reconnect();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		DeviceInfo2.log("Util_", "sessionCreated.....");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		DeviceInfo2.log("Util_", "sessionIdle..." + status);
		if (!isCurrentSession(session)) {
			DeviceInfo2.log("Util_", "sessionIdle 来自被主动关闭/已被替换的旧会话, 不拉起断线重连");
			return;
		}
		// Idle events reconnect only when no data was sent or received for at least 5 s.
		if (System.currentTimeMillis() - GameConnection.getServerDataTime() >= 5000L) {
			reconnect();
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		DeviceInfo2.log("Util_", "sessionOpened.....");
	}

	/**
	 * Requires an allowed reconnect, non-anonymous credentials and a live connection; it then sets
	 * both relogin flags, resends the stored login packet without a waiting message and starts the
	 * 10 s timer. Returns false without side effects when any check fails.
	 */
	public boolean tryReloginSilently() {
		if (!canReconnect()) {
			DeviceInfo2.log("Relogin_", "登录页未登录或已退出, 不做静默重登");
			return false;
		}
		if (!hasReloginCredentials()) {
			DeviceInfo2.log("Relogin_", "无可重放凭据或为匿名账号, 不做静默重登");
			return false;
		}
		LoginRequest credentials = loginCredentials;
		if (!isConnected()) {
			DeviceInfo2.log("Relogin_", "连接尚未建立, 不做静默重登(回到断线重连重试)");
			return false;
		}
		reloginInProgress = true;
		silentReloginActive = true;
		GameConnection.getInstance().requestReconnect();
		sendLoginRequest(credentials, false);
		startSilentReloginTimer();
		return true;
	}

	public boolean connectSync() {
		// Takes the same lock as the reconnect task and replay loop.
		synchronized (lock) {
			return connectSession();
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// Exceptions from old or deliberately closed sessions are logged and ignored; others start
		// a reconnect.
		if (!isCurrentSession(session)) {
			DeviceInfo2.log("Util_", "exceptionCaught 来自被主动关闭/已被替换的旧会话, 不拉起断线重连: " + cause);
			return;
		}
		reconnect();
	}

	/**
	 * data is the encoded login body sent as command 501; the other fields copy the inputs for
	 * logging and the anonymous check.
	 */
	private static class LoginRequest {

		int groupId;
		String loginName;
		byte[] data;
		String account;
		String token;
		int channelId;
		boolean anonymous;
	}
}
