/*
 * Runs the login screen: it builds the menu of login entries, collects credentials through input
 * and confirm dialogs, and then hands a token plus user fields to LoginConnector on a background
 * thread. Every route goes through the shared currentUser field, and every route ends in
 * connectGameServer except anonymous login, which calls LoginConnector directly. The server's
 * reply comes back through onPacket, which opens GameSelectActivity on success. Three preference
 * entries keep quick-login data between runs: SAVE_USER for password logins, SAVE_DM_USER for
 * authorized-account logins, and DMAUTH_TOKEN_ACCOUNT for the account that owns the cached
 * NewDAuth token. The loginInProgress flag blocks menu clicks while a connect thread is running,
 * and switchToLoginMode puts the connection into holding mode each time the screen is shown or
 * clicked.
 */
package com.elvator.game;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import ipc.callback.SpeakService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeakManager;
import com.elvator.common.WeakHandler;
import com.elvator.game.DTO.LoginResponse;
import com.elvator.game.bean.User;
import com.elvator.game.enumerate.Gender;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;

import app.qualavik.AddressLocator;
import app.qualavik.MahjongSoundManager;
import app.qualavik.KeepAliveManager;
import app.qualavik.GameAudioGate;

import app.game.GameConnection;
import app.game.LoginConnector;
import app.game.PacketListener;

import app.util.DeviceInfoUtil;

import net.renvatec.Packet;

/**
 * 登录页。
 *
 * <p>展示各登录入口（账号授权登录/快速登录/正常登录/匿名登录/测试登录），
 * 认证后连接游戏服务器并发送登录请求，成功后跳转到 {@link GameSelectActivity}。
 */
public class LoginActivity extends ListTouchFormActivity implements PacketListener, AdapterView.OnItemClickListener {
	/**
	 * Static, so it outlives this activity; it holds the speak service while bound and is reset to
	 * null on disconnect.
	 */
	public static SpeakService gameService;
	/**
	 * Stays null until onCreate, so every preference helper below may only run after onCreate.
	 */
	private SharedPreferences prefs = null;
	private SelectableAdapter toolboxLauncher;
	/**
	 * Set true just before a connect thread starts and cleared by that thread when it finishes, so
	 * onItemClick refuses new clicks only for the length of one connect attempt.
	 */
	private boolean loginInProgress = false;
	/**
	 * 账号授权登录时未取得有效 cloudId 置位，postTask 里据此不再重复播报失败提示。
	 */
	private boolean cloudIdMissing = false;

	/**
	 * The order of this array is the order of the menu, and menuBuilder filters it on every
	 * rebuild.
	 */
	private int[] menuStringIds = new int[] {
			R.string.login_elvator,
			R.string.login,
			R.string.normal_login,
			R.string.anonymous_login,
			R.string.test_login,
	};

	/**
	 * One instance shared by all login routes; each route overwrites fields on it, and
	 * connectGameServer copies the fields before its thread starts.
	 */
	private User currentUser = new User();

	/**
	 * Both callbacks pass the current service, or null after a disconnect, to SpeakManager, so the
	 * manager always holds the latest binding state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			gameService = SpeakService.Stub.asInterface(service);
			SpeakManager.getInstance().initialize(gameService, DeviceInfo2.appContext, serviceConnection);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			gameService = null;
			SpeakManager.getInstance().initialize(gameService, DeviceInfo2.appContext, serviceConnection);
		}
	};

	/**
	 * Set when request 1000 returns RESULT_OK; after that onPacket no longer restarts the toolbox
	 * check when the reply carries value 4.
	 */
	private boolean returnedFromSettings = false;

	/**
	 * Used only for the delayed message 1 (rules query) and to queue the next dialog step after an
	 * input callback.
	 */
	private LoginMessageHandler handler = new LoginMessageHandler(this);

	/**
	 * Rebuilds mItemList from scratch on each call; refreshMenu, onResume and the cloud-login
	 * success path call it so the entries follow the current cache and account state.
	 */
	ItemListPreparer menuBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();

			// 读取正常登录与账号授权登录各自保存的快速登录缓存
			User savedUser = getSavedUser();
			User authSavedUser = getCachedAuthUser();
			boolean hasQuickLogin = (savedUser != null)
					|| (authSavedUser != null);

			// Entry rules: the authorized-account entry appears only when an authorized account
			// exists and neither quick-login cache does; quick login appears only with a cache;
			// test login appears only in debuggable builds; normal and anonymous login always
			// appear.
			for (int i = 0; i < menuStringIds.length; i++) {
				int stringId = menuStringIds[i];
				if (stringId == R.string.login_elvator) {
					// 账号授权登录：已有授权账号且没有快速登录缓存时才显示
					if (isAuthAccountLoggedIn() && !hasQuickLogin) {
						mItemList.add(new CommandItem(stringId, getString(stringId)));
					}
				} else if (stringId == R.string.login) {
					// 快速登录：存在已保存账号时才显示，文本带昵称（无昵称用账号名）。
					// 优先展示 SAVE_USER，没有则展示 SAVE_DM_USER
					User displayUser = savedUser != null ? savedUser : authSavedUser;
					// Example: a cached user with an empty nickname and login name "123" gives the
					// label getString(R.string.login) + "123".
					if (displayUser != null) {
						String nick = displayUser.getNickName();
						if (TextUtils.isEmpty(nick)) {
							nick = displayUser.getLoginname();
						}
						mItemList.add(new CommandItem(stringId, getString(stringId) + nick));
					}
				} else if (stringId == R.string.test_login) {
					// 测试登录：只在调试包里出现
					if (DeviceInfoUtil.isDebuggable(LoginActivity.this)) {
						mItemList.add(new CommandItem(stringId, getString(stringId)));
					}
				} else {
					mItemList.add(new CommandItem(stringId, getString(stringId)));
				}
			}
		}
	};

	/**
	 * 匿名登录：以固定的匿名账号连接游戏服务器并登录。
	 */
	private void loginAnonymous(Context acti) {
		// beginLogin must succeed before the room is set up; the same check and order are used in
		// connectGameServer.
		if (LoginConnector.getInstance().beginLogin()) {
			GameConnection.getInstance().initRoom("anonymous", "00000000");
			GameConnection.getInstance().getCurrentRoom().setAnonymous(true);
			// The anonymous account is sent with user id 0 and the SECRET gender.
			LoginConnector.getInstance().login(acti,
					"anonymous", 0, "anonymous", "00000000",
					Gender.SECRET.ordinal());
		} else {
			Log.e("Util_", "连接失败  :  " + "anonymous");
		}
		// Runs on the thread started by startAnonymousLogin, so menu clicks unlock once the
		// attempt ends, whether it succeeded or failed.
		loginInProgress = false;
	}

	/**
	 * 账号授权登录：通过 {@link NewDAuth} 获取授权信息，
	 * 得到的 token 作为游戏服务器登录凭证。
	 */
	private void loginByAuthAccount() {
		// 若缓存 token 属于别的账号，先清内存缓存让 NewDAuth 重新取 token
		checkTokenAccountChange();
		try {
			// loginCloud can throw at once; the two catch blocks below turn those exceptions into
			// spoken messages, and later outcomes arrive through runAfter and postTask.
			NewDAuth.getInstance().loginCloud(this, getPackageName(), new IDAuthTask() {

				@Override
				public void postTask(Context context, int errCode, String result) {
					// Any errCode other than 200 counts as failure; both caches are cleared so the
					// next try starts with a new token and shows no quick-login entry.
					if (errCode != 200) {
						// 登录失败：清理 token 缓存与快速登录缓存，避免复用失效凭证
						clearAuthTokenCache();
						clearAuthUserCache();
						// cloudId 缺失时 runAfter 已经播报过提示，这里不再重复
						if (!cloudIdMissing) {
							GameConnection.getInstance().speakSync(
									Fusion.isEmpty(result) ? "星河账号登录失败，请确认星河App已登录后重试"
											: result);
						}
					}
					// Reset here whatever the outcome, so a missing cloudId suppresses the spoken
					// message for this attempt only.
					cloudIdMissing = false;
					refreshMenu();
				}

				@Override
				public int runAfter(Context context, AsyncTaskDialog progressDialog, String info) {
					// 从授权信息填充用户资料，并记录 token 归属账号
					fillUserFromAuthAccount(context);
					// The owner account is recorded before the id check, so even a rejected
					// attempt tells checkTokenAccountChange which account the token belongs to.
					saveTokenAccount(context);

					// 没有有效 cloudId 时不发送登录包
					if (currentUser.getId() <= 0) {
						Log.w("Login_", "NewDAuth.authAccount 未提供有效 cloudId，取消本次游戏服务器登录");
						cloudIdMissing = true;
						GameConnection.getInstance().speakSync("账号信息不完整，请重新登录星河账号后再试");
						return -1;
					}

					Log.d("Login_", "NewDAuth 登录成功: loginname=" + currentUser.getLoginname()
							+ ", nickName=" + currentUser.getNickName()
							+ ", cloudId=" + currentUser.getId()
							+ ", token长度=" + (info == null ? 0 : info.length()));

					// 缓存账号信息，支持快速登录
					saveAuthUserCache();

					// The room is initialized with an empty second argument, unlike anonymous
					// login; the room must exist before it is marked non-anonymous.
					GameConnection.getInstance().initRoom(currentUser.getLoginname(), "");
					GameConnection.getInstance().account = currentUser.getLoginname();
					GameConnection.getInstance().getCurrentRoom().setAnonymous(false);
					// info is the authorization token and is passed as the game-server login
					// token.
					connectGameServer(LoginActivity.this, info);
					return 200;
				}
			});
		} catch (ActivityNotFoundException e) {
			// Thrown when the authorization app is not installed.
			Log.e("Login_", "NewDAuth: 未找到星河主包 com.elvator.phoneapp，请先安装并登录星河账号", e);
			GameConnection.getInstance().speakForce("未检测到星河账号，请先安装星河App并登录账号后再使用本功能");
		} catch (RuntimeException e) {
			Log.e("Login_", "NewDAuth.loginCloud 异常", e);
			GameConnection.getInstance().speakForce("登录星河账号失败，请稍后再试");
		}
	}

	/**
	 * 读取正常登录成功后保存的快速登录缓存（SAVE_USER）。
	 * 缓存不完整或损坏时返回 null。
	 */
	private User getSavedUser() {
		try {
			// Both the login name and the stored password must be non-empty; a cache missing
			// either one counts as absent.
			if (prefs.contains("SAVE_USER")) {
				User savedUser = JSON.parseObject(prefs.getString("SAVE_USER", ""), User.class);
				if (savedUser != null
						&& !TextUtils.isEmpty(savedUser.getLoginname()) && !TextUtils.isEmpty(savedUser.getPassword())) {
					return savedUser;
				}
			}
			return null;
		} catch (Exception e) {
			Log.w("Login_", "解析快速登录账号异常，不展示快速登录入口", e);
			return null;
		}
	}

	/**
	 * 容错读取字符串形式的整数，转换失败返回 0。
	 */
	private int parseIntSafe(String value) {
		try {
			// Trims before parsing; null throws and is caught as well. Examples: " 12 " gives 12,
			// "abc" gives 0, null gives 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 快速登录：优先复用 SAVE_USER 缓存，没有则复用 SAVE_DM_USER 缓存。
	 *
	 * @return true 表示已发起登录，false 表示没有可用的快速登录缓存
	 */
	private boolean tryQuickLogin() {
		// The password cache is checked before the authorized-account cache, which matches the
		// label choice in menuBuilder.
		User savedUser = getSavedUser();
		if (savedUser != null) {
			// The cached password is the stored MD5 value, so loginCloudAccount sends it without
			// hashing it again.
			currentUser = savedUser;
			GameConnection.getInstance().addCommandListener(this);
			loginCloudAccount();
			return true;
		}
		// Even with a cached authorized user, loginByAuthAccount refills currentUser from the live
		// authorized account and gets a new token.
		User authUser = getCachedAuthUser();
		if (authUser != null) {
			currentUser = authUser;
			GameConnection.getInstance().addCommandListener(this);
			loginByAuthAccount();
			return true;
		}
		return false;
	}

	/**
	 * 从 NewDAuth.getAuthAccount() 的 JSON 里解析用户信息填入 currentUser。
	 * 取不到的字段用 Account.name 兜底；解析不到有效 id 时 cloudId 为 0，调用方需自行校验。
	 */
	private void fillUserFromAuthAccount(Context context) {
		// Starts from Account.name; the JSON fields override it only when they are present.
		Account account = NewDAuth.getCloudAccount(context);
		String loginname = account != null ? account.name : "";
		String nickname = loginname;
		String tel = null;
		String email = null;
		int cloudId = 0;
		String icon = null;
		try {
			String accountJson = NewDAuth.getInstance().getAuthAccount();
			Log.d("Login_", "NewDAuth.authAccount JSON: " + (accountJson == null ? "null" : accountJson));
			JSONObject obj = TextUtils.isEmpty(accountJson) ? null : JSON.parseObject(accountJson);
			if (obj != null) {
				// fastjson's getIntValue returns 0 for a missing key, so the first non-zero value
				// of id, userId and cloudId wins. Example: {"userId":42} gives 42. A negative
				// value is also picked and then fails the check below.
				cloudId = firstNonZero(obj.getIntValue("id"), obj.getIntValue("userId"),
						obj.getIntValue("cloudId"));
				// Empty strings are skipped, so {"nickName":"","name":"Bob"} gives "Bob"; if all
				// three are empty, the account name is used.
				nickname = firstNonEmpty(obj.getString("nickname"), obj.getString("nickName"),
						obj.getString("name"));
				if (TextUtils.isEmpty(nickname)) {
					nickname = loginname;
				}
				tel = firstNonEmpty(obj.getString("tel"), obj.getString("phone"), obj.getString("mobile"));
				String explicitLogin = firstNonEmpty(obj.getString("login"), obj.getString("loginname"),
						obj.getString("loginName"));
				if (!TextUtils.isEmpty(explicitLogin)) {
					loginname = explicitLogin;
				}
				email = obj.getString("email");
				icon = obj.getString("icon");
				// Gender on currentUser changes only when one of these keys is present; otherwise
				// the value from before is kept.
				String genderRaw = firstNonEmpty(obj.getString("gender"), obj.getString("sex"));
				if (!TextUtils.isEmpty(genderRaw)) {
					String g = genderRaw.trim();
					try {
						// Numeric input goes through Gender.fromInt; for example "1" maps to
						// whatever fromInt returns for 1. Text such as "male" falls to the
						// first-letter rule, and text starting with any letter other than M or F
						// leaves gender unchanged.
						currentUser.setGender(Gender.fromInt(Integer.parseInt(g)));
					} catch (NumberFormatException ignored) {
						// 非数字时按首字母识别：M 为男，F 为女
						char c = Character.toUpperCase(g.charAt(0));
						if (c == 'M')
							currentUser.setGender(Gender.MALE);
						else if (c == 'F')
							currentUser.setGender(Gender.FEMALE);
					}
				}
			}
		} catch (Exception e) {
			Log.w("Login_", "解析 NewDAuth.authAccount JSON 异常，将使用 Account.name 兜底", e);
		}
		// Only logs here; loginByAuthAccount's runAfter is the step that stops the login.
		if (cloudId <= 0) {
			Log.w("Login_", "未能从 NewDAuth.authAccount JSON 中获取有效的 cloudId"
					+ "（作为游戏服务器登录唯一身份关联键），发送后将被服务端拒绝。请使用星河账号先登录后再试。");
		}
		currentUser.setId(cloudId);
		currentUser.setLoginname(loginname);
		currentUser.setNickName(nickname);
		currentUser.setTel(tel);
		currentUser.setEmail(email);
		currentUser.setIcon(icon);
		// 授权登录不使用密码，使用授权 token
		currentUser.setLastToken(NewDAuth.getInstance().getAuthToken());
		currentUser.setPassword("");
		currentUser.setHasPw(true);
	}

	/**
	 * 记录 token 所属的账号名，供 {@link #checkTokenAccountChange()} 校验。
	 */
	private void saveTokenAccount(Context context) {
		try {
			// A missing account stores null, which checkTokenAccountChange later treats as a
			// mismatch.
			Account cloudAccount = NewDAuth.getCloudAccount(context);
			String accountName = cloudAccount == null ? null : cloudAccount.name;
			prefs.edit().putString("DMAUTH_TOKEN_ACCOUNT", accountName).apply();
		} catch (Exception e) {
			Log.w("Login_", "记录星河 token 归属账号异常", e);
		}
	}

	/**
	 * 按当前登录状态重建主菜单并刷新列表。
	 */
	private void refreshMenu() {
		// Unlike onResume, this does not check the current level first.
		menuBuilder.doSomethingWithItemList();
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存账号授权登录成功后的账号信息到快速登录缓存（SAVE_DM_USER）。
	 */
	private void saveAuthUserCache() {
		try {
			// Only identity fields are copied; password and token stay out of SAVE_DM_USER, so a
			// quick login always needs a new authorization token.
			User saveUser = new User();
			saveUser.setId(currentUser.getId());
			saveUser.setLoginname(currentUser.getLoginname());
			saveUser.setNickName(currentUser.getNickName());
			saveUser.setTel(currentUser.getTel());
			saveUser.setEmail(currentUser.getEmail());
			saveUser.setIcon(currentUser.getIcon());
			saveUser.setGender(currentUser.getGender());
			prefs.edit().putString("SAVE_DM_USER", JSON.toJSONString(saveUser)).apply();
			Log.d("Login_", "保存星河账号快速登录缓存: loginname=" + saveUser.getLoginname()
					+ ", cloudId=" + saveUser.getId());
		} catch (Exception e) {
			Log.w("Login_", "保存星河账号快速登录缓存异常", e);
		}
	}

	/**
	 * 读取账号授权登录产生的快速登录缓存（SAVE_DM_USER）。
	 *
	 * <p>缓存中的账号名必须与当前授权账号一致，否则清理缓存并返回 null；
	 * 缓存不存在或解析异常同样返回 null。
	 */
	private User getCachedAuthUser() {
		try {
			// SAVE_DM_USER is checked for a valid id and name, and for a match with the current
			// authorized account, each time it is read.
			if (!prefs.contains("SAVE_DM_USER")) {
				return null;
			}
			User savedUser = JSON.parseObject(prefs.getString("SAVE_DM_USER", ""), User.class);
			// A cache without a positive id or a login name gives null but is left in storage;
			// only a name mismatch deletes it.
			if (savedUser != null && savedUser.getId() > 0 && !TextUtils.isEmpty(savedUser.getLoginname())) {
				Account cloudAccount = NewDAuth.getCloudAccount(this);
				String currentName = cloudAccount == null ? null : cloudAccount.name;
				// Example: cache name "alice" while the device account is now "bob", or there is
				// no account at all, so the cache is cleared and quick login disappears.
				if (cloudAccount != null && savedUser.getLoginname().equals(currentName)) {
					return savedUser;
				}
				Log.w("Login_", "星河账号快速登录缓存 (" + savedUser.getLoginname()
						+ ") 与当前星河主包账号 (" + currentName + ") 不一致，清理缓存");
				clearAuthUserCache();
			}
			return null;
		} catch (Exception e) {
			Log.w("Login_", "解析星河账号快速登录缓存异常，不展示快速登录入口", e);
			return null;
		}
	}
	
	/**
	 * 按 key 读取测试登录上次保存的输入，不存在或异常时返回 defaultValue。
	 */
	private String getTestLoginInput(String key, String defaultValue) {
		try {
			// All test inputs live in one JSON string under TEST_LOGIN_INPUT.
			String json = prefs.getString("TEST_LOGIN_INPUT", null);
			if (TextUtils.isEmpty(json)) {
				return defaultValue;
			}
			JSONObject obj = JSON.parseObject(json);
			String v = obj == null ? null : obj.getString(key);
			// An empty stored value counts the same as a missing one.
			return (v != null && !TextUtils.isEmpty(v)) ? v : defaultValue;
		} catch (Exception e) {
			Log.w("Login_", "读取调试登录缓存异常，按无缓存处理", e);
			return defaultValue;
		}
	}
	
	/**
	 * 保存测试登录的三项输入，下次发起测试登录时预填。
	 */
	private void saveTestLoginInput(String loginName, int cloudId, String nickName) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("loginName", loginName);
			// Stored as a string so that getTestLoginInput can read every field the same way.
			obj.put("cloudId", String.valueOf(cloudId));
			obj.put("nickName", nickName);
			prefs.edit().putString("TEST_LOGIN_INPUT", obj.toJSONString()).apply();
		} catch (Exception e) {
			Log.w("Login_", "保存调试登录缓存异常", e);
		}
	}

	/**
	 * 测试登录确认后的免密登录：以 "debugLogin" 作为 token 连接游戏服务器。
	 */
	private void debugLogin(String loginName, int cloudId, String nickName) {
		// Inputs are saved before connecting, so a failed attempt still pre-fills the next test
		// login.
		saveTestLoginInput(loginName, cloudId, nickName);
		currentUser.setId(cloudId);
		currentUser.setLoginname(loginName);
		currentUser.setNickName(nickName);
		// The literal "debugLogin" is the token that connectGameServer sends.
		currentUser.setLastToken("debugLogin");
		currentUser.setPassword("");
		GameConnection.getInstance().initRoom(loginName, "");
		GameConnection.getInstance().account = loginName;
		GameConnection.getInstance().getCurrentRoom().setAnonymous(false);
		Log.w("Login_", "调试登录(免密)发起: loginName=" + loginName
				+ ", cloudId=" + cloudId + ", nickName=" + nickName
				+ ", 服务器=" + LoginConnector.serverAddress);
		connectGameServer(this, "debugLogin");
	}
	
	/**
	 * 进入登录模式：清理残留的等待标记，并切换连接到登录页模式。
	 */
	private void switchToLoginMode() {
		try {
			GameConnection connection = GameConnection.getInstance();
			// A current command id other than -1 is treated as a pending command and cleared, so
			// only the login exchange runs on this screen.
			if (connection != null && connection.getCurrentCmdId() != -1) {
				Log.w("Login_", "登录页只走 login 机制，清理残留等待标记: " + connection.getCurrentCmdDes());
				connection.clearCurrentCommand();
			}
			// onPause undoes this with clearHolding, so the holding mode lasts only while the
			// screen is shown.
			LoginConnector.getInstance().setHoldingReconnect();
		} catch (Exception e) {
			Log.w("Login_", "switchToLoginMode 异常", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GameAudioGate.attach(this);
		
		AddressLocator.getInstance(this).requestAddress();

		// Must come before switchToLoginMode, checkConfigTransfer and any menu build, since they
		// read or write prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		DeviceInfo2.initContext(this);
		DeviceInfo2.initCache(this);
		DeviceInfo2.initSettings(this);
		SpeakManager.getInstance().initAccessibility(this);
		SpeakManager.getInstance().bindSpeakService(this, serviceConnection);
		MahjongSoundManager.loadSounds(this);
		LevelInfo levelInfo = new LevelInfo(null, this, menuBuilder, menuBuilder);
		levelInfo.setStrings("星河棋牌中心主界面", "星河棋牌中心主界面");
		notifyNewLevelEnter(LoginActivity.this, levelInfo);
		switchToLoginMode();
		// Decides whether toolboxLauncher gets created; when the legacy package is installed it
		// stays null.
		checkConfigTransfer();
		KeepAliveManager.createChannel(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// 从子页面返回时按当前登录状态刷新一级菜单
			if (mListAdapter != null && mCurrentLevel == 1) {
				menuBuilder.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.w("Login_", "onResume 刷新菜单异常", e);
		}
		// Called again because onPause cleared the holding mode.
		switchToLoginMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开登录页时退出登录页模式
		try {
			LoginConnector.getInstance().clearHolding();
		} catch (Exception e) {
			Log.w("Login_", "退出登录页模式异常", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code with RESULT_OK marks the settings return; any other result is
		// ignored.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			returnedFromSettings = true;
			toolboxLauncher.onResultOk();
		}
	}

	@Override
	public void onBackPressed() {
		// Goes back within the nested menu before leaving the activity.
		if (mCurrentLevel > 1)
			notifyBackToPreviousLevel(LoginActivity.this);
		else
			super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Also covers repeated taps during a connect thread; authorization and dialog steps do not
		// set this flag.
		if (loginInProgress) {
			GameConnection.getInstance().speakTip("正在登录，请稍后");
			return;
		}
		switchToLoginMode();
		// i indexes the filtered mItemList, so the command id has to be read from the item and not
		// from menuStringIds.
		int commandStringId = ((CommandItem) mItemList.get(i)).cmdStrId;
		if (commandStringId == R.string.login_elvator) {
			GameConnection.getInstance().addCommandListener(this);
			loginByAuthAccount();
		} else if (commandStringId == R.string.login) {
			// 快速登录：没有可用缓存时提示用户使用正常登录
			if (!tryQuickLogin()) {
				GameConnection.getInstance().speakSync("本地登录信息已失效，请使用正常登录重新输入账号密码");
				refreshMenu();
			}
		} else if (commandStringId == R.string.normal_login) {
			// 正常登录：先输入账号，再输入密码
			GameConnection.getInstance().addCommandListener(this);
			// Every login route except quick login registers the listener first, so the 502 reply
			// reaches onPacket.
			promptPasswordOrAccount(false);
		} else if (commandStringId == R.string.anonymous_login) {
			GameConnection.getInstance().addCommandListener(this);
			startAnonymousLogin(LoginActivity.this.getApplicationContext(), 501);
		} else if (commandStringId == R.string.test_login) {
			// 测试登录：非调试包只提示，不发起登录
			if (!DeviceInfoUtil.isDebuggable(LoginActivity.this)) {
				GameConnection.getInstance().speakSync("本入口仅在调试包可用");
				refreshMenu();
				return;
			}
			GameConnection.getInstance().addCommandListener(this);
			promptTestLoginName();
		}
	}

	@Override
	public void onDestroy() {
		MahjongSoundManager.releaseAll();
		try {
			// unbindService throws IllegalArgumentException when the service is not bound, which
			// is caught here.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.w("Login_", "解绑朗读服务异常", e);
		}
		super.onDestroy();
	}

	/**
	 * 旧版棋牌中心仍安装时延迟提示卸载，否则启动工具箱检测。
	 */
	private void checkConfigTransfer() {
		// The prompt is delayed 500 ms and posted through the handler.
		if (DeviceInfo2.isPackageInstalled(this, "com.elvator.game")) {
			LoginActivity activity = this;
			handler.postDelayed(()->activity.showUninstallPrompt(), 500L);
		} else {
			// Created only when the legacy package is absent; onPacket checks it for null before
			// restarting it.
			toolboxLauncher = new SelectableAdapter("星河工具箱", "toolbox", this);
			toolboxLauncher.start();
		}
	}

	/**
	 * 清除账号授权登录的快速登录缓存（SAVE_DM_USER）。
	 */
	private void clearAuthUserCache() {
		try {
			prefs.edit().remove("SAVE_DM_USER").apply();
		} catch (Exception e) {
			Log.w("Login_", "清理星河账号快速登录缓存异常", e);
		}
	}

	/**
	 * 清除 NewDAuth 的内存 token/账号缓存及记录的 token 归属账号。
	 */
	private void clearAuthTokenCache() {
		try {
			// Clears NewDAuth's memory copies together with the owner record, so the next
			// loginCloud has to fetch a new token.
			NewDAuth.getInstance().setAuthToken(null);
			NewDAuth.getInstance().setAuthAccount(null);
			prefs.edit().remove("DMAUTH_TOKEN_ACCOUNT").apply();
		} catch (Exception e) {
			Log.w("Login_", "清理星河 token 内存缓存异常", e);
		}
	}
	/**
	 * 在后台线程连接游戏服务器并发送登录请求。
	 */
	public void connectGameServer(Context context, String token) {
		Log.d("Login_", "开始连接游戏服务器并登录: token长度=" + (token == null ? 0 : token.length())
				+ ", 服务器=" + LoginConnector.serverAddress);
		// These values are copied on the calling thread, so changes to currentUser after this
		// point do not affect the request that is sent.
		final int currentUserId = currentUser.getId();
		final String loginname = currentUser.getLoginname();
		final String nickName = currentUser.getNickName();
		final String _token = token;
		final int curGender = currentUser.getGender().ordinal();

		// Set before the thread starts so a click that arrives before the thread runs is already
		// refused.
		loginInProgress = true;
		new Thread() {
			public void run() {
				if (LoginConnector.getInstance().beginLogin()) {
					Log.d("Login_", "游戏服务器连接成功, 开始发送登录请求: loginname=" + loginname
							+ ", cloudId=" + currentUserId);
					LoginConnector.getInstance().login(context,
						_token,
						currentUserId,loginname,nickName, curGender);
				} else {
					Log.e("Util_", "连接失败  :" + loginname);
					Log.d("Login_", "游戏服务器连接失败! 服务器=" + LoginConnector.serverAddress);
				}
				// Runs on both the success and failure paths; the result itself arrives later
				// through onPacket.
				loginInProgress = false;
			}
		}.start();
	}

	/**
	 * 正常登录：以账号和密码请求云端登录，成功后保存快速登录缓存并连接游戏服务器。
	 */
	public void loginCloudAccount() {
		String loginname = currentUser.getLoginname();
		String password = currentUser.getPassword();
		// Uses the login name and password already on currentUser: the MD5 value from the password
		// prompt or the cached value from quick login.
		AsyncPostDialog dialog = new AsyncPostDialog(LoginActivity.this, null, "登录星河账号");
		dialog.setHeader("loginname", loginname);
		dialog.setHeader("password", password);
		dialog.setHeader("app", "YOUR_APP_ID");
		dialog.setHeader("device", DeviceInfo2.getDeviceInfo());
		String address = AddressLocator.getAddress();
		if (!TextUtils.isEmpty(address)) {
			dialog.setHeader("address", address);
		}
		// A new timestamp on each call makes every request's header set, and so its signature,
		// different.
		String temp = String.valueOf(System.currentTimeMillis());
		dialog.setHeader("temp", temp);
		// The key is computed over the headers set so far, so this must come after all other
		// headers; a header added later would not be covered.
		String secret_key = SecretUtil.getSecrectKey(LoginActivity.this, dialog.getHeaders());
		dialog.setHeader("secret_key", secret_key);
		Log.d("Login_", "发起星河账号云端登录请求: loginname=" + loginname
				+ ", app=YOUR_APP_ID, device=" + DeviceInfo2.getDeviceInfo()
				+ ", temp=" + temp + ", url=http://login.example:8080/cloud/api/auth/login.do");
		dialog.request("http://login.example:8080/cloud/api/auth/login.do", new AsyncPostDialog.IAsyncPostTask() {
			private LoginResponse response;

			@Override
			public int handleResponse(String details) throws Exception {
				// 响应中含 token，日志只记录长度
				String shown = details == null ? "null" : ("长度=" + details.length());
				Log.d("Login_", "云端登录响应: " + shown);
				// If parsing fails, response stays null, and onFail then speaks the network
				// message instead of a server result.
				response = JSON.parseObject(details, LoginResponse.class);
				return response.getCode();
			}

			@Override
			public boolean onFail() {
				// A parsed response means the server answered; its result text is spoken as is.
				if (response != null) {
					Log.d("Login_", "云端登录失败: code=" + response.getCode()
							+ ", result=" + response.getResult());
					GameConnection.getInstance().speakSync(response.getResult());
				} else {
					Log.d("Login_", "云端登录失败: 网络异常或服务器无响应");
					GameConnection.getInstance().speakForce("登录失败，请检查网络！");
				}
				return true;
			}

			@Override
			public boolean onSuccess() {
				// The user object from the server replaces currentUser; login name and password
				// are put back from the values captured above, and the password is the hash that
				// was sent.
				currentUser = response.getUser();
				currentUser.setLoginname(loginname);
				currentUser.setPassword(password);
				// 保存到快速登录缓存
				prefs.edit().putString("SAVE_USER", JSON.toJSONString(currentUser)).commit();
				Log.d("Login_", "云端登录成功: userId=" + currentUser.getId()
						+ ", loginname=" + currentUser.getLoginname()
						+ ", token长度=" + (response.getToken() == null ? 0 : response.getToken().length()));
				// Rebuilt before connecting so that the quick-login entry shows the new user.
				menuBuilder.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
				connectGameServer(LoginActivity.this, response.getToken());
				return true;
			}
		});
	}

	@Override
	public void onPacket(Packet packet) {
		// Only two command ids are handled here; all others are ignored.
		switch (packet.cmdId) {
		case 502:
			// Reads only the first body byte; value 4 restarts the toolbox check when settings
			// have not returned OK.
			if (packet.body[0] == 4) {
				if (!returnedFromSettings && toolboxLauncher != null) {
					// The LastCheck key is removed before start, so the toolbox check runs again.
					prefs.edit().remove(getPackageName() + "LastCheck").commit();
					toolboxLauncher.start();
				}
			} else {
				// Values 1, 2, 5 and 6 each speak a different refusal; any other value, 0
				// included, counts as success.
				if (packet.body[0] == 1) {
					GameConnection.getInstance().speakMessage("该账号正在游戏中,请等待本局结束后重新登录");
				} else if (packet.body[0] == 2) {
					GameConnection.getInstance().speakMessage("服务器正在维护,请稍后再试");
				} else if (packet.body[0] == 5) {
					GameConnection.getInstance().speakMessage("服务器响应异常,请稍后再试");
				} else if (packet.body[0] == 6) {
					GameConnection.getInstance().speakMessage("您没有测试资格");
				} else {
					// 认证成功：未记录过需要规则时延迟查询规则，然后进入游戏选择页
					if (!prefs.getBoolean("FIRST_NEED_RULES", false))
						handler.sendEmptyMessageDelayed(1, 200L);
					// The flag test above means the rules query is scheduled only until a 609
					// packet has been seen once.
					startActivity(new Intent(this, GameSelectActivity.class));
				}
			}
			break;
		// When 609 arrives within the 200 ms delay, it also cancels the rules query scheduled by
		// the success branch.
		case 609:
			// 取消待发的规则查询，并记下需要阅读规则
			handler.removeMessages(1);
			prefs.edit().putBoolean("FIRST_NEED_RULES", true).commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回参数中第一个非空字符串，没有则返回 null。
	 */
	private static String firstNonEmpty(String... strings) {
		// Returns the first string that is neither null nor empty, in argument order.
		if (strings == null)
			return null;
		for (String s : strings) {
			if (!TextUtils.isEmpty(s))
				return s;
		}
		return null;
	}

	/**
	 * Returns the first argument that is not zero, negatives included, or 0 when there are none or
	 * the array is null.
	 */
	private static int firstNonZero(int... ints) {
		if (ints == null)
			return 0;
		for (int n : ints) {
			if (n != 0)
				return n;
		}
		return 0;
	}

	/**
	 * 检测当前是否有已登录的授权账号。
	 * @see NewDAuth#getCloudAccount(Context)
	 * @return 账号存在且账号名非空时为 true
	 */
	private boolean isAuthAccountLoggedIn() {
		try {
			Account account = NewDAuth.getCloudAccount(this);
			// An account whose name is empty counts as not logged in.
			boolean loggedIn = account != null && !TextUtils.isEmpty(account.name);
			Log.d("Login_", "检测星河账号登录状态: " + (loggedIn ? "已登录(" + account.name + ")" : "未登录"));
			return loggedIn;
		} catch (Exception e) {
			Log.w("Login_", "检测星河账号异常，按未登录处理", e);
			return false;
		}
	}

	/** 正常登录：输入密码（isPass=true）或账号（false）。 */
	private void promptPasswordOrAccount(boolean isPass) {
		String msg = isPass ? "请输入密码：" : "请输入星河账号：";
		// The account name is entered as a number, and the password uses the password text
		// variation.
		int inputType = isPass ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_CLASS_NUMBER;
		InputDialog.setBackConfirm(false);
		LoginActivity activity = this;
		// Back-press confirmation is turned off before each input dialog opens.
		InputDialog.openInput(this, msg, null, null, inputType, null, result -> activity.onInputResult(isPass, result));
	}

	/** 测试登录第一步：输入账号名 loginName。 */
	private void promptTestLoginName() {
		String prevName = getTestLoginInput("loginName", "");
		InputDialog.setBackConfirm(false);
		LoginActivity activity = this;
		InputDialog.openInput(this, "请输入要登录的账号名(loginname)", null, prevName,
				InputType.TYPE_CLASS_TEXT, null, result -> activity.onLoginNameEntered(result));
	}

	/**
	 * 已有 token 时，若记录的 token 归属账号与当前授权账号不一致，清除 NewDAuth 的内存缓存，
	 * 让下次登录重新取 token。
	 */
	private void checkTokenAccountChange() {
		try {
			// With no cached token there is nothing to check, so the owner record is left as it
			// is.
			String token = NewDAuth.getInstance().getAuthToken();
			if (TextUtils.isEmpty(token))
				return;
			Account cloudAccount = NewDAuth.getCloudAccount(this);
			String currentAcc = cloudAccount == null ? null : cloudAccount.name;
			String lastTokenAcc = prefs.getString("DMAUTH_TOKEN_ACCOUNT", null);
			// A null record also clears the cache. Example: a token exists but
			// DMAUTH_TOKEN_ACCOUNT was never written, so the token is dropped.
			if (lastTokenAcc == null || !lastTokenAcc.equals(currentAcc)) {
				Log.d("Login_", "星河账号已变更（缓存 token 属于 " + lastTokenAcc
						+ "，当前为 " + currentAcc + "），清除 NewDAuth 内存缓存重新取 token");
				clearAuthTokenCache();
			}
		} catch (Exception e) {
			Log.w("Login_", "失效陈旧星河 token 缓存异常，不影响后续登录流程", e);
		}
	}

	/**
	 * 用户确认后通过 UNINSTALL_PACKAGE Intent 卸载旧版棋牌中心。
	 */
	private void uninstallLegacyApp(boolean confirmed) {
		if (confirmed) {
			// Opens the system uninstall screen for the legacy package only after the user
			// confirms.
			Uri packageURI = Uri.parse("package:com.elvator.game");
			Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
			startActivity(intent);
		}
	}

	/**
	 * 提示用户卸载已迁移到工具箱的旧版棋牌中心。
	 */
	private void showUninstallPrompt() {
		LoginActivity activity = this;
		ConfirmDialog.open(this, "原星河棋牌中心已迁移至星河工具箱-棋牌中心中，为了节省您的存储空间，建议卸载星河棋牌中心。", "卸载",
				confirmed -> activity.uninstallLegacyApp(confirmed));
	}
	
	/**
	 * WeakHandler passes the owner into handleMessage; only message 1 is handled, and it sends the
	 * rules query.
	 */
	private static class LoginMessageHandler extends WeakHandler<LoginActivity> {
		public LoginMessageHandler(LoginActivity owner) {
			super(owner);
		}

		@Override
		protected void handleMessage(Message msg, LoginActivity owner) {
			if (msg.what == 1) {
				LoginConnector.getInstance().queryRules(672);
			}
		}
	}
	
	/** 测试登录：展示将要使用的三项信息，确认后发起免密登录。 */
	private void confirmDebugLogin(String loginName, int cloudId, String nickName) {
		LoginActivity activity = this;
		// Shows all three values and the server address so they can be checked before the login is
		// sent.
		ConfirmDialog.open(this,
				"将以下列信息免密登录：\n账号名 " + loginName
						+ "\ncloudId " + cloudId + "\n昵称 " + nickName
						+ "\n服务器 " + LoginConnector.serverAddress
						+ "\n\n注意：服务端会用上面三项覆盖该 cloudId 在玩家表里的账号名与昵称，填错即改坏该账号资料；"
						+ "cloudId 填错则会在库里新建一个玩家。该玩家正在线且来自不同网络时，本次登录会被服务端拒绝。",
				"确认登录",
				confirmed -> activity.onDebugLoginConfirmed(loginName, cloudId, nickName, confirmed));
	}

	private void onInputResult(boolean isPass, String result) {
		if (isPass) {
			// The password is hashed with MD5 before it is stored on currentUser and sent.
			currentUser.setPassword(DeviceInfoUtil.md5(result));
			loginCloudAccount();
		} else {
			currentUser.setLoginname(result);
			LoginActivity activity = this;
			// Opens the password prompt in a later handler turn rather than inside this input
			// callback.
			handler.post(() -> activity.promptPasswordLater());
		}
	}

	private void promptCloudIdForName(String loginName) {
		promptCloudId(loginName);
	}

	private void onLoginNameEntered(String input) {
		// Blank or whitespace-only names cancel the test login and rebuild the menu.
		if (TextUtils.isEmpty(input) || TextUtils.isEmpty(input.trim())) {
			GameConnection.getInstance().speakSync("账号名不能为空，调试登录已取消");
			refreshMenu();
			return;
		}
		String loginName = input.trim();
		LoginActivity activity = this;
		handler.post(() -> activity.promptCloudIdForName(loginName));
	}

	private void promptNicknameFor(String loginName, int cloudId) {
		promptNickname(loginName, cloudId);
	}

	private void onCloudIdEntered(String loginName, String input) {
		// Anything that does not parse to a positive integer cancels the test login; for example
		// "0" and "x1" both cancel it.
		int cloudId = parseIntSafe(input);
		if (cloudId <= 0) {
			GameConnection.getInstance().speakSync("cloudId无效，调试登录已取消");
			refreshMenu();
			return;
		}
		LoginActivity activity = this;
		handler.post(() -> activity.promptNicknameFor(loginName, cloudId));
	}

	private void onNicknameEntered(String loginName, int cloudId, String input) {
		// A blank nickname falls back to the login name; other input is trimmed.
		String nickName = (TextUtils.isEmpty(input) || TextUtils.isEmpty(input.trim()))
				? loginName : input.trim();
		confirmDebugLogin(loginName, cloudId, nickName);
	}

	private void onDebugLoginConfirmed(String loginName, int cloudId, String nickName, boolean confirmed) {
		// Cancelling only speaks a message; nothing is sent to the server.
		if (confirmed) {
			debugLogin(loginName, cloudId, nickName);
		} else {
			GameConnection.getInstance().speakSync("已取消调试登录");
			refreshMenu();
		}
	}

	/** 正常登录第二步：输入密码。 */
	private void promptPasswordLater() {
		promptPasswordOrAccount(true);
	}

	/** 测试登录第三步：输入昵称（留空则用账号名），再进入确认。 */
	private void promptNickname(String loginName, int cloudId) {
		String prevNick = getTestLoginInput("nickName", "");
		// The saved nickname from the last test login is pre-filled, otherwise the login name is
		// used.
		String initial = TextUtils.isEmpty(prevNick) ? loginName : prevNick;
		InputDialog.setBackConfirm(false);
		LoginActivity activity = this;
		InputDialog.openInput(this, "请输入该账号的昵称，留空则用账号名",
				null, initial, InputType.TYPE_CLASS_TEXT,
				null, result -> activity.onNicknameEntered(loginName, cloudId, result));
	}

	/** 测试登录第二步：输入该账号的 cloudId。 */
	private void promptCloudId(String loginName) {
		String prevCloudId = getTestLoginInput("cloudId", "");
		InputDialog.setBackConfirm(false);
		LoginActivity activity = this;
		// Pre-filled with the cloudId saved from the last test login, if any.
		InputDialog.openInput(this, "请输入该账号的云标识cloudId", null, prevCloudId,
				InputType.TYPE_CLASS_NUMBER, null, result -> activity.onCloudIdEntered(loginName, result));
	}

	/**
	 * 在后台线程发起匿名登录。
	 */
	public void startAnonymousLogin(Context context, int anonymousHadConnectSuccess) {
		// Set before the thread starts; loginAnonymous clears it when the attempt finishes.
		loginInProgress = true;
		LoginActivity activity = this;
		new Thread(()->activity.loginAnonymous(context)).start();
	}
}
