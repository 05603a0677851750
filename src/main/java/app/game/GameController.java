/*
 * Holds the single active game controller and sends client requests to the game server as Packets.
 * createInstance or restoreInstance picks the game-specific subclass and stores it in a static
 * field that getInstance returns, and subclasses process packets through onCommand. Request
 * methods build a byte body by hand and usually register it with GameConnection.setCurrentCommand
 * along with a wait message. They then pass it to sendPacket, which writes it to the
 * LoginConnector session or starts recovery when there is no session. The started and screen-shown
 * flags decide, through notifyStateChanged, whether the current game state is saved or cleared.
 */
package app.game;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elvator.common.DeviceInfo2;
import com.elvator.game.DTO.Player2;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.xiangqi.XiangqiCommands;

import app.solnovik.DdzTableHandler;
import app.qualavik.CacheCleaner;
import app.qualavik.KeepAliveManager;
import app.mahjong.game.MahjongGameController;
import game.zhajinhua.PokerTable;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import org.apache.mina.core.session.IoSession;

public abstract class GameController {
	
	/**
	 * Set only by createInstance, after the subclass has been constructed; notifyStateChanged does
	 * nothing while it is null.
	 */
	private GameType gameType;
	
	/**
	 * Chooses the currency label returned by getCurrencyName.
	 */
	private boolean useCoins = false;// 是否使用金币
	
	// 类型是否允许在本机上进行
	public boolean isTypeAllowed() {
		// Tests the bit at position gameType.getId() in the mask from setGameAllowedAndFlags. With
		// mask 10 (binary 1010), id 3 gives 8 & 10 = 8 and is allowed, while id 2 gives 4 & 10 = 0
		// and is refused. The mask is 0 until it is set, so before then every type is refused.
		return (((1 << gameType.getId()) & GameController.gameTypeMask) > 0);
	}
	
	public int getRoomId() {
		return roomId;
	}
	public int getTableId() {
		return tableId;
	}
	
	public boolean isUseCoins() {
		return useCoins;
	}

	private boolean gameStarted = false;
	private boolean playingActivityStarted = false;//游戏界面是否处于显示状态
	
	public boolean isGameStarted() {
		return gameStarted;
	}
	
	public boolean isPlayingActivityStarted() {
		return playingActivityStarted;
	}

	/**
	 * True unless the playing screen is shown while the game has not started.
	 */
	public boolean isStarting() {
		return !playingActivityStarted || gameStarted;
	}
	
	/**
	 * Maps the game type to its subclass and replaces the shared instance. Both FDZ variants share
	 * one handler class, and any type reporting isMahjong goes to the mahjong controller. The type
	 * is assigned to the new instance only after it is constructed.
	 */
	public static void createInstance(GameType gameType) {
		if (gameType == GameType.FDZ_2 || gameType == GameType.FDZ_3) {
			instance = new DdzTableHandler();
		} else if (gameType == GameType.XQ) {
			instance = new XiangqiCommands();
		} else if (gameType == GameType.ZJH) {
			instance = new PokerTable();
		} else if (gameType.isMahjong()) {
			instance = new MahjongGameController();
		}
		instance.gameType = gameType;
	}

	public static void sendByteCommand(int cmd, String desc, byte data) {
		// Sends a one-byte body and registers the packet with desc as its wait message before
		// writing it.
		final Packet packet = new Packet(cmd, 1, new byte[]{ data });
		GameConnection.getInstance().setCurrentCommand(packet, desc);
		sendPacket(packet);
	}
	
	public static void buyProp(int cmd, int propId, int count) {
		// The body is five bytes: the low byte of propId, then the four bytes of count at offsets
		// 1 to 4.
		byte[] data = new byte[1 + 4];
		byte[] propIdBytes = ByteUtil.toBytes(count);
		data[0] = ByteUtil.lowByte(propId);
		System.arraycopy(propIdBytes, 0 , data, 1 , 4);
		Packet packet = new Packet(cmd, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在购买道具，请稍后");
		sendPacket(packet);
	}
	
	public void enterExistingRoom(int cmd, int roomId, String password) {
		// The body is roomId (4 bytes), the password byte length (4 bytes), then the password in
		// the platform default charset. Password "abc" gives an 11-byte body with the password
		// starting at offset 8. A null password throws before anything is sent.
		byte[] passwordBytes = password.getBytes();
		byte[] data = new byte[4 + 4 + passwordBytes.length];
		byte[] intBytes = ByteUtil.toBytes(roomId);
		
		System.arraycopy(intBytes, 0 , data, 0 , 4);
		intBytes = ByteUtil.toBytes(passwordBytes.length);
		System.arraycopy(intBytes, 0 , data, 4 , 4);
		System.arraycopy(passwordBytes, 0 , data, 8 , passwordBytes.length);
		
		Packet packet = new Packet(cmd, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入已有房间，请稍后");
		sendPacket(packet);
	}
	
	public void enterTable() {
		Packet packet = new Packet(0x292);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入桌子，请稍后");
		sendPacket(packet);
	}

	public static void setGameAllowedAndFlags(int flags, int gameFlags) {
		// Stores the allowed-type bit mask that isTypeAllowed reads, together with the game flags.
		gameTypeMask = flags;
		GameController.gameFlags = gameFlags;
	}

	public static void sendExchange(int id, String psw) {
		// A null password is sent as an empty string, so the body is then only a 4-byte zero
		// length.
		final byte[] pswAuth = psw != null ? psw.getBytes() : "".getBytes();
		final byte[] data = new byte[4 + pswAuth.length];
		byte[] intBytes = ByteUtil.toBytes(pswAuth.length);

		System.arraycopy(intBytes, 0, data, 0, 4);
		System.arraycopy(pswAuth, 0 , data, 4, pswAuth.length);

		final Packet packet = new Packet(id, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在兑换，请稍后");
		sendPacket(packet);
	}

	public static void sendIntCommand(int value) {
		// Command 735 gets value passed straight to the Packet constructor, and no wait message is
		// registered.
		sendPacket(new Packet(735, value));
	}

	/**
	 * Body is type as one byte, then freeScore as 4 bytes.
	 */
	public static void exchangeScore(int id, byte type, int freeScore) {
		final byte[] data = new byte[1 + 4];
		byte[] intBytes = ByteUtil.toBytes(freeScore);

		data[0] = type;
		System.arraycopy(intBytes, 0, data, 1, 4);

		final Packet packet = new Packet(id, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在兑换积分，请稍后");
		sendPacket(packet);
	}

	public static void queryScore(int id) {
		final Packet packet = new Packet(id);
		GameConnection.getInstance().setCurrentCommand(packet, "正在查询积分，请稍后");
		sendPacket(packet);
	}

	public void claimReward(int id, int rewardId) {
		// The body is the low byte of rewardId; requestReward builds the same body under the fixed
		// command 579.
		byte[] data = new byte[1];
		data[0] = ByteUtil.lowByte(rewardId);
	
		final Packet packet = new Packet(id, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在获取奖励，请稍后");
		sendPacket(packet);
	}
	
	public static void requestReward(int rewardId) {
		byte[] data = new byte[1];
		data[0] = ByteUtil.lowByte(rewardId);
	
		final Packet packet = new Packet(579, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在获取奖励，请稍后");
		sendPacket(packet);
	}
	
	public static void queryRewardHistory(int id) {
		final byte[] data;
		final int dataLen;
		
		// Positive ids are sent as a 4-byte body; zero or negative ids send the command with no
		// body and null data.
		if (id > 0) {
			data = ByteUtil.toBytes(id);
			dataLen = data.length;
		} else {
			data = null;
			dataLen = 0;
		}
		final Packet packet = new Packet(634, dataLen, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在查询历史记录，请稍后");
		sendPacket(packet);
	}
	
	public void queryPersonalInfo(int id) {
		Packet packet = new Packet(id);
		GameConnection.getInstance().setCurrentCommand(packet, "正在获取个人信息，请稍后");
		sendPacket(packet);
	}
	
	public void addRobot(int seatNum) {
		byte[] addRobotCmdBytes = new byte[1];
		// The seat number is narrowed to one byte, so only its low eight bits reach the server;
		// kickPlayer does the same with its seat number.
		addRobotCmdBytes[0] = (byte)seatNum;
		Packet addRobotCmd = new Packet(0x251, addRobotCmdBytes.length, addRobotCmdBytes);
		GameConnection.getInstance().setCurrentCommand(addRobotCmd, "正在添加机器人，请稍后");
		sendPacket(addRobotCmd);
	}
	
	public static void changeNickname(String nickname) {
		// The body is the current room's player id, the nickname byte length, then the nickname.
		// The fixed offsets 4 and 8 rely on ByteUtil.toBytes returning four bytes, as the other
		// builders here also do. GameConnection must have a current room, or the player-id lookup
		// throws.
		byte[] nicknameBytes = nickname.getBytes();
		byte[] nicknameLengthBytes = ByteUtil.toBytes(nicknameBytes.length);
		byte[] roomDataBytes = ByteUtil.toBytes(GameConnection.getInstance().getCurrentRoom().getPlayerId());
		final byte[] data = new byte[roomDataBytes.length + nicknameLengthBytes.length + nicknameBytes.length];
		
		System.arraycopy(roomDataBytes, 0, data, 0, roomDataBytes.length);
		System.arraycopy(nicknameLengthBytes, 0, data, 4, nicknameLengthBytes.length);
		System.arraycopy(nicknameBytes, 0, data, 8, nicknameBytes.length);
		Packet packet = new Packet(100, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在修改昵称，请稍后");
		sendPacket(packet);
	}
	
	public void sendCancelReady(int cancelReadyCmd) {//发送取消准备命令
		// Unlike sendReady, this registers no wait message; the request is only logged together
		// with the current seat.
		Packet packet = new Packet(cancelReadyCmd);
		debugLog("发送取消准备请求 cmdId=" + cancelReadyCmd + ", 当前座位=" + GameConnection.getInstance().getCurrentRoom().getSeatNum());
		sendPacket(packet);
	}
	
	public void sendReady(int readyCmd) {//发送准备命令
		Packet packet = new Packet(readyCmd);
		GameConnection.getInstance().setCurrentCommand(packet, "正在准备，请稍后");
		debugLog("发送准备请求 cmdId=" + readyCmd + ", 当前座位=" + GameConnection.getInstance().getCurrentRoom().getSeatNum() + ", isGameStarted=" + gameStarted + ", playingActivityStarted=" + playingActivityStarted);
		sendPacket(packet);
	}
	
	/**
	 * 发送创建桌子的命令
	 */
	public void sendCreateRoom(int capacity, int coinBet, String tableName) {
		// The body is capacity, coinBet and the name length (4 bytes each), followed by the table
		// name. No wait message is registered, and lastSendTime is stamped after the write.
		byte[] capacityBytes = ByteUtil.toBytes(capacity);
		byte[] coinBetBytes = ByteUtil.toBytes(coinBet);
		byte[] tableNameBytes = tableName.getBytes();
		byte[] tableNameLengthBytes = ByteUtil.toBytes(tableNameBytes.length);
		
		
		final byte[] createPermanentRoomBytes = new byte[capacityBytes.length + coinBetBytes.length + tableNameLengthBytes.length + tableNameBytes.length];
		
		System.arraycopy(capacityBytes, 0, createPermanentRoomBytes, 0, capacityBytes.length);
		System.arraycopy(coinBetBytes, 0, createPermanentRoomBytes, 4, coinBetBytes.length);
		System.arraycopy(tableNameLengthBytes, 0, createPermanentRoomBytes, 8, tableNameLengthBytes.length);
		System.arraycopy(tableNameBytes, 0, createPermanentRoomBytes, 8 + tableNameLengthBytes.length, tableNameBytes.length);
		
		Packet packet = new Packet(0x09, createPermanentRoomBytes.length, createPermanentRoomBytes);
		sendPacket(packet);
		setLastSendTime(System.currentTimeMillis());
	}
	
	public void createTemporaryRoom(int id, String roomName, String password) {
		DeviceInfo2.log("Util_", "login with --" + roomName);
		Packet packet;
		// The body is name length, name, password length, password. Name "ab" with password "1234"
		// gives 4 + 2 + 4 + 4 = 14 bytes, with the password length at offset 6.
		// createPermanentRoom uses the same layout with a different wait message.
		byte[] tempRoomNameBytes = roomName.getBytes();
		byte[] passwordBytes = password.getBytes();
		
		final byte[] createPermanentRoomBytes = new byte[4 + tempRoomNameBytes.length + 4 + passwordBytes.length];
		byte[] tempRoomNameLenBytes = ByteUtil.toBytes(tempRoomNameBytes.length);
		byte[] passwordLenBytes = ByteUtil.toBytes(passwordBytes.length);
		
		System.arraycopy(tempRoomNameLenBytes, 0, createPermanentRoomBytes, 0, 4);
		System.arraycopy(tempRoomNameBytes, 0, createPermanentRoomBytes, 4, tempRoomNameBytes.length);
		System.arraycopy(passwordLenBytes, 0, createPermanentRoomBytes, 4 + tempRoomNameBytes.length, 4);
		System.arraycopy(passwordBytes, 0, createPermanentRoomBytes, 4 + tempRoomNameBytes.length + 4, passwordBytes.length);
		packet = new Packet(id, createPermanentRoomBytes.length, createPermanentRoomBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在创建临时房间，请稍后");
		sendPacket(packet);
	}
	
	public void createPermanentRoom(int id, String roomName, String password) {
		DeviceInfo2.log("Util_", "createPermanentRoom with --" + roomName);
		Packet packet;
		byte[] accountRoomNameBytes = roomName.getBytes();
		byte[] passwordBytes = password.getBytes();
		
		final byte[] createPermanentRoomBytes = new byte[4 + accountRoomNameBytes.length + 4 + passwordBytes.length];
		byte[] accountRoomNameLenBytes = ByteUtil.toBytes(accountRoomNameBytes.length);
		byte[] passwordLenBytes = ByteUtil.toBytes(passwordBytes.length);
		
		System.arraycopy(accountRoomNameLenBytes, 0, createPermanentRoomBytes, 0, 4);
		System.arraycopy(accountRoomNameBytes, 0, createPermanentRoomBytes, 4, accountRoomNameBytes.length);
		System.arraycopy(passwordLenBytes, 0, createPermanentRoomBytes, 4 + accountRoomNameBytes.length, 4);
		System.arraycopy(passwordBytes, 0, createPermanentRoomBytes, 4 + accountRoomNameBytes.length + 4, passwordBytes.length);
		packet = new Packet(id, createPermanentRoomBytes.length, createPermanentRoomBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在创建VIP永久房间，请稍后");
		sendPacket(packet);
	}
	
	public void queryCanCreateRoom(int id) {
		Packet packet = new Packet(id);
		GameConnection.getInstance().setCurrentCommand(packet, "正在查询是否可以创建房间，请稍后");
		sendPacket(packet);
	}
	
	public void enterOwnRoom(int id) {
		Packet packet = new Packet(id);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入我的房间，请稍后");
		sendPacket(packet);
	}

	public void setRoomPassword(int id, String newTablePsw) {//设置房间密码
		Packet packet;
		byte[] newTablePswBytes = newTablePsw.getBytes();
		
		// The body is the password byte length followed by the password; an empty password sends
		// only the 4-byte zero length.
		final byte[] createPermanentRoomBytes = new byte[4 + newTablePswBytes.length];
		byte[] newTablePswLenBytes = ByteUtil.toBytes(newTablePswBytes.length);
		
		System.arraycopy(newTablePswLenBytes, 0, createPermanentRoomBytes, 0, 4);
		System.arraycopy(newTablePswBytes, 0, createPermanentRoomBytes, 4, newTablePswBytes.length);

		packet = new Packet(id, createPermanentRoomBytes.length, createPermanentRoomBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入重置我的房间密码，请稍后");
		sendPacket(packet);
	}

	public void enterSeat(int id, int tableNum, int seatNum) {//进入座位
		// The body is tableNum followed by seatNum, four bytes each.
		final byte[] selectSeatBytes = new byte[8];
		byte[] tableNumBytes = ByteUtil.toBytes(tableNum);
		byte[] seatNumBytes = ByteUtil.toBytes(seatNum);
		Packet packet = null;
		
		System.arraycopy(tableNumBytes, 0, selectSeatBytes, 0, 4);
		System.arraycopy(seatNumBytes, 0, selectSeatBytes, 4, 4);
		packet = new Packet(id, selectSeatBytes.length, selectSeatBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入座位，请稍后");
		sendPacket(packet);
	}

	public void sendEnterSeat(int id, int seatNum) {//进入座位
		// The declared length of 4 assumes toBytes returns four bytes for seatNum.
		final byte[] seatNumBytes = ByteUtil.toBytes(seatNum);
		final Packet packet = new Packet(id, 4, seatNumBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入桌子，请稍后");
		sendPacket(packet);
	}

	public void enterRoom(int roomNum, int id) {//选场进入房间
		byte[] roomNumBytes = new byte[1];
		// Only the low byte of roomNum is sent; the copy into the second array produces the same
		// single byte.
		roomNumBytes[0] = ByteUtil.lowByte(roomNum);
		
		byte[] selectRoomBytes = new byte[1];
		System.arraycopy(roomNumBytes, 0, selectRoomBytes, 0, 1);
		Packet packet = new Packet(id, selectRoomBytes.length, selectRoomBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入房间，请稍后");
		sendPacket(packet);
	}

	public void leaveRoom(int id) {//退出房间
		// Announces the leave through speakMessage before the request is sent.
		GameConnection.getInstance().speakMessage("离开房间");
		Packet packet = new Packet(id);
		GameConnection.getInstance().setCurrentCommand(packet, "正在离开房间，请稍后");
		sendPacket(packet);
	}
	
	public void leaveTable(int id) {// 退出桌子
		GameConnection.getInstance().speakMessage("离开桌子");
		Packet packet = new Packet(id);
		GameConnection.getInstance().setCurrentCommand(packet, "正在离开桌子，请稍后");
		sendPacket(packet);
	}
	
	public void leaveGame() {//离开游戏
		Packet packet = new Packet(0x284);
		GameConnection.getInstance().setCurrentCommand(packet, "正在离开，请稍后");
		sendPacket(packet);
	}
	
	public void kickPlayer(int seatNum) {//踢人
		byte[] seatNumBytes = new byte[1];
		seatNumBytes[0] = (byte)seatNum;
		Packet packet = new Packet(0x205, seatNumBytes.length, seatNumBytes);
		GameConnection.getInstance().setCurrentCommand(packet, "正在踢人，请稍后");
		sendPacket(packet);
	}
	
	/**
	 * The table id is sent as the 4-byte body of command 0x262.
	 */
	public void sendSingleInt(int tableId) {
		byte[] intBytes = ByteUtil.toBytes(tableId);
		Packet packet = new Packet(0x262, intBytes.length, intBytes);
		sendPacket(packet);
	}
	
	public void sendIntAndString(int cmd, String s) {
		byte[] strBytes = s.getBytes();
		// The command code travels inside the body, ahead of the string length and the string,
		// while the packet itself always uses 0x1ff.
		byte[] data = new byte[4 + 4 + strBytes.length];
		
		System.arraycopy(ByteUtil.toBytes(cmd), 0, data, 0 , 4);
		System.arraycopy(ByteUtil.toBytes(strBytes.length), 0, data, 4 , 4);
		System.arraycopy(strBytes, 0, data, 8 , strBytes.length);
		
		Packet packet = new Packet(0x1ff, data.length, data);//511
		sendPacket(packet);
	}
	
	public void queryMatchInfo() {
		Packet packet = new Packet(0x2b4);
		GameConnection.getInstance().setCurrentCommand(packet, "正在获取比赛个人信息，请稍后");
		sendPacket(packet);
	}
	
	public void enterMatch() {
		Packet packet = new Packet(0x2b0);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入比赛，请稍后");
		sendPacket(packet);
	}

	public void sendEmptyCommand() {
		// Sends a command with no body and registers no wait message.
		Packet packet = new Packet(0x26a);
		sendPacket(packet);
	}

	public void reportPlayer(int playerId, int reason) {
		// The body is playerId in four bytes, followed by reason narrowed to one byte.
		byte[] data = new byte[4 + 1];
		byte[] playerIdBytes = ByteUtil.toBytes(playerId);
		
		System.arraycopy(playerIdBytes, 0 , data, 0 , 4);
		data[4] = (byte)reason;
		
		Packet packet = new Packet(0x298, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在举报玩家，请稍后");
		sendPacket(packet);
	}

	public void enterRanking(boolean ascending, int sortType) {
		byte[] data = new byte[2];
		// Byte 0 of the body is 1 for ascending and 0 otherwise; byte 1 is sortType narrowed to a
		// byte.
		data[0] = (byte) (ascending ? 1 : 0);
		data[1] = (byte) sortType;
		Packet packet = new Packet(0x24b, data.length, data);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入排行榜，请稍后");
		sendPacket(packet);
	}

	/**
	 * Stays -1 until setSeatIndex is called; notifyStateChanged saves it with the game state.
	 */
	private int seatIndex = -1;
	
	public int getSeatIndex() {
		return seatIndex;
	}
	
	/**
	 * roomId and tableId stay -1 until their setters run. maxSeats and maxPlayers start at 7 and 8
	 * and can be overwritten by their setters.
	 */
	private int roomId = -1;
	private int maxSeats = 7;
	private int maxPlayers = 8;
	private int tableId = -1;
	
	private static int gameTypeMask;
	private static int gameFlags;
	
	/**
	 * Stamped by sendCreateRoom after each create request, and can also be set through
	 * setLastSendTime.
	 */
	private long lastSendTime;
	
	public String getCurrencyName() {
		return useCoins ? "金币" : "星豆";
	}

	/**
	 * The shared controller. It is null until createInstance or restoreInstance runs, so
	 * getInstance and getPlaysOnTable depend on one of them having run first.
	 */
	private static GameController instance;
	
	public static GameController getInstance() {
		return instance;
	}
	
	public static int getPlaysOnTable() {
		// Reads the shared instance's game type, so calling this before an instance exists throws
		// a NullPointerException.
		return getInstance().getGameType().getPlaysOnTable();
	}
	
	public GameType getGameType() {
		return gameType;
	}
	
	public void setSeatIndex(int seatIndex) {
		this.seatIndex = seatIndex;
	}

	public int getMaxSeats() {
		return maxSeats;
	}

	public void setMaxSeats(int maxSeats) {
		this.maxSeats = maxSeats;
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}
	
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}
	
	public long getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(long lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	public void setUseCoins(boolean useCoins) {
		this.useCoins = useCoins;
	}

	public static void setGender(int g) {
		// The gender value is narrowed to one byte before it is passed to the Packet constructor.
		final byte sx = (byte) g;
		final Packet packet = new Packet(0x278, sx);
		GameConnection.getInstance().setCurrentCommand(packet, "正在设置性别，请稍后");
		sendPacket(packet);
	}

	/**
	 * Hooks that each game subclass implements; onCommand takes a Context and a packet to process.
	 */
	public abstract void onSessionLost();

	public abstract void onExit();

	public abstract void onCommand(Context act, Packet msg);

	public static boolean restoreInstance(Context act) {
		// An existing instance is kept as it is. Otherwise the game type id saved under
		// CURRENT_GAME_TYPE in the default shared preferences is used, with -1 when nothing is
		// saved. The method returns false when no game type matches that id, and the instance
		// stays null.
		if (instance != null) {
			return true;
		}
		
		GameType type = GameType
				.getGameTypeById(PreferenceManager.getDefaultSharedPreferences(act).getInt("CURRENT_GAME_TYPE", -1));
		if (type != null) {
			GameController.createInstance(type);
			return true;
		}
		
		return false;
	}

	public static void sendPacket(Packet rw) {
		// A 0x1f5 packet sent while the client is neither logged in nor logging in goes to
		// onLoginRejected and returns early, skipping the network-error notice. Otherwise the
		// packet is written to the session if there is one. Without a session, it is dropped while
		// a login is pending; when offline, a tip is shown and GameConnection.onExit is called; in
		// any other case a reconnect is triggered. Every path that does not return early, a
		// successful write included, ends with notifyNetworkError for the command id.
		final IoSession session = LoginConnector.getInstance().getSession();
		if (rw.cmdId == 0x1f5 && LoginConnector.getInstance().isLoggedIn() == false && LoginConnector.getInstance().isLoginPending() == false) {
			LoginConnector.getInstance().onLoginRejected(rw);
			return;
		} else if (session != null) {
			session.write(rw);
		} else {
			if (LoginConnector.getInstance().isLoginPending()) {
				DeviceInfo2.log("Util_", "登录在途, 丢弃上一轮会话的残留包: cmdId=" + rw.cmdId);
			} else if (LoginConnector.getInstance().isOffline()) {
				GameConnection.getInstance().speakTip("数据错误，游戏退出，请重新登录！");
				GameConnection.getInstance().onExit();
			} else {
				DeviceInfo2.log("Util_", "session 为空, 不退出游戏, 发起重连: cmdId=" + rw.cmdId);
				GameConnection.getInstance().setErrorPrefix("数据错误");
				GameConnection.getInstance().requestReconnect();
				LoginConnector.getInstance().reconnectNow();
			}
		}
		
		GameConnection.getInstance().notifyNetworkError(rw.cmdId);
	}

	public static void debugLog(String msg) {
		// Logs under the ZJH_DEBUG tag and also passes the same text, with that prefix, to
		// GameConnection.ignoreText.
		DeviceInfo2.log("ZJH_DEBUG", msg);
		GameConnection.ignoreText("[ZJH_DEBUG]" + msg);
	}
	
	public void notifyStateChanged() {
		// While the game is started, saves the game type, seat index, room id and the current
		// room's seat number (-1 when there is no current room). Otherwise it clears the saved
		// state.
		if (gameType == null) {
			return;
		}
		
		Player2 player = GameConnection.getInstance().getCurrentRoom();
		int robotPlacement = player != null ? player.getSeatNum() : -1;
		
		if (gameStarted) {
			CacheCleaner.save(DeviceInfo2.appContext, gameType, seatIndex, roomId, robotPlacement);
		} else {
			CacheCleaner.clear(DeviceInfo2.appContext);
		}
	}

	/**
	 * Updates the started flag and saves or clears the current game state when it changes.
	 */
	public void setGameStarted(boolean gameStarted) {
		// Logging and the save-or-clear step run only when the value actually changes; setting the
		// same value again has no side effects.
		if (this.gameStarted != gameStarted) {
			debugLog("isGameStarted变更:" + this.gameStarted + "->" + gameStarted +
					", playingActivityStarted=" + this.playingActivityStarted + ", isStarting=" + isStarting());
			this.gameStarted = gameStarted;
			notifyStateChanged();//游戏当前的牌局数据更新
		} else {
			this.gameStarted = gameStarted;
		}
	}
	
	public void setPlayingActivityStarted(boolean playingActivityStarted) {
		// When the value changes, this also refreshes KeepAliveManager after the saved state has
		// been updated.
		if (this.playingActivityStarted != playingActivityStarted) {
			debugLog("playingActivityStarted变更:" + this.playingActivityStarted + "->" + playingActivityStarted +
					", isGameStarted=" + this.gameStarted + ", isStarting=" + isStarting());
			this.playingActivityStarted = playingActivityStarted;
			notifyStateChanged();//游戏当前的牌局数据更新
			KeepAliveManager.refresh();
		} else {
			this.playingActivityStarted = playingActivityStarted;
		}
	}

}
