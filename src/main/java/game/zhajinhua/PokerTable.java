/*
 * Client-side controller for one three-card betting table, reached through the shared
 * GameController instance. Each send* method builds a Packet for a command number, registers it
 * with GameConnection together with a waiting message, and sends it. Incoming packets reach
 * onCommand, which opens TableActivity with the packet body the first time. Table state such as
 * seats, bets, pot, own card bytes and owner and host seats is held in fields set from outside,
 * and parsePlayerInfo fills the players array from a byte stream. Helpers turn the player's own
 * cards into Chinese text or a list of voice resource ids.
 */
package game.zhajinhua;

import android.content.Context;
import android.content.Intent;

import com.elvator.common.Config;
import com.elvator.game.DTO.Player2;
import com.elvator.game.zjh.TableActivity;

import app.game.GameConnection;
import app.game.GameController;
import app.qualavik.MahjongSoundManager;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class PokerTable extends GameController {
	private int minimumCall;
	/**
	 * Indexed by seat number. parsePlayerInfo creates entries on demand but never allocates the
	 * array, so it must be set before any player info is parsed.
	 */
	public Player2[] players;
	private int totalBet;
	private byte[] cardBytes;
	private int currentSeat = -1;
	private int score;
	private int pot;
	private int hostSeat = -1;
	private boolean tableOpened = false; // 游戏是否已经开始
	private int round = 1;
	private boolean musicPaused = false;
	private int ownerSeat = -1; // 房主座位
	private int autoDrop = 8; // 掉线时的操作: 7 跟注, 8 弃牌
	private int localRoom;
	private boolean inTable;
	private boolean autoPlay;
	private int lostCoin;
	private byte gameMode;

	public static PokerTable getInstance() {
		// Throws ClassCastException if the shared controller is a different GameController
		// subclass.
		return (PokerTable) GameController.getInstance();
	}

	private int[] concatIntArray(int[] a, int[] b) {
		// When a is null, b itself is returned without copying. getCardSoundIds relies on this for
		// its first card.
		if (a == null)
			return b;
		int[] tmpbuf = new int[a.length + b.length];
		System.arraycopy(a, 0, tmpbuf, 0, a.length);
		System.arraycopy(b, 0, tmpbuf, a.length, b.length);
		return tmpbuf;
	}

	/**
	 * Names the three cards from highest to lowest, each followed by 、, including a trailing one.
	 * Aces are raised to 14 for sorting, cc is sorted descending in place, and aces are then set
	 * back to 1 so getName prints 尖. For example, hearts with ranks 1, 5 and 13 give 红桃尖、红桃K、红桃五、.
	 */
	public static String describeCards(Card[] cc) {
		for (int i = 0; i < 3; i++) {
			if (cc[i].rank == 1)
				cc[i].rank += 13;
		}

		// 冒泡排序法,将原始牌按从大到小排序
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3 - i - 1; j++) {
				if (cc[j].rank < cc[j + 1].rank) {
					Card tmpCard = cc[j];
					cc[j] = cc[j + 1];
					cc[j + 1] = tmpCard;
				}
			}
		}

		for (int i = 0; i < 3; i++) {
			if (cc[i].rank == 14)
				cc[i].rank -= 13;
		}

		String s = "";
		for (int i = 0; i < cc.length; i++) {
			s += cc[i].getName() + "、";
		}
		return s;
	}

	public void sendViewChips() {
		Packet packet = new Packet(642);
		GameConnection.getInstance().setCurrentCommand(packet, "正在查看我剩余的游戏豆，请稍后");
		sendPacket(packet);
	}

	public void sendDiscard() {
		Packet packet = new Packet(542);
		GameConnection.getInstance().setCurrentCommand(packet, "正在弃牌，请稍后");
		sendPacket(packet);
	}

	public void sendFollow() {
		Packet packet = new Packet(525);
		GameConnection.getInstance().setCurrentCommand(packet, "正在跟注，请稍后");
		sendPacket(packet);
	}

	public int getHostSeat() {
		return hostSeat;
	}

	public int getMinimumCall() {
		return minimumCall;
	}

	public int getTotalBet() {
		return totalBet;
	}

	public byte[] getCardBytes() {
		return cardBytes;
	}

	public int getCurrentSeat() {
		return currentSeat;
	}

	public int getPot() {
		return pot;
	}

	public String getPlayerName(int i) {
		// An empty seat or a missing players array gives an empty string; the + "" turns a null
		// nickname into the text null.
		if (players != null && players[i] != null)
			return players[i].getNickname() + "";
		else
			return "";
	}

	/**
	 * Seat numbers are shown one-based. The owner gets 房主 and no ready state, and everyone else
	 * gets 已准备 or 未准备. For example, owner at seat 0 gives 座位1(name,房主); a ready non-owner at seat
	 * 2 gives 座位3(name,已准备).
	 */
	public String describeSeat(Player2 player) {
		String s = "";
		s += "座位" + (player.getSeatNum() + 1) + "(";
		s += player.getNickname() + ",";
		s += player.getSeatNum() == this.getOwnerSeat() ? "房主)" : "";
		s += (player.getSeatNum() == this.getOwnerSeat() ? "" : (player.isReady() ? "已准备" : "未准备") + ")");

		return s;
	}

	/**
	 * Rates are whole percentages truncated by integer division, e.g. 7 wins in 20 plays gives
	 * 百分之35. With zero plays the rate shows as a plain 0 and no division happens. Login platform 1
	 * reads as 手机登录 and any other value as 机器人.
	 */
	public String describeStats(Player2 player) {
		String s = "";
		s += (player.getSex() == 1 ? "女" : "男") + ",";
		s += (player.getLoginPlatform() == 1 ? "手机登录" : "机器人") + ",";
		s += "胜率:" + (player.getCountPlay() == 0 ? 0 : ("百分之" + player.getCountWin() * 100 / player.getCountPlay())) + ",";
		s += "逃跑率:" + (player.getCountPlay() == 0 ? 0 : ("百分之" + player.getCountRunaway() * 100 / player.getCountPlay())) + ",";
		s += "最长连胜:" + player.getWinStreak();
		return s;
	}

	/**
	 * Returns six ids, a suit id then a rank id for each card from highest to lowest. It uses the
	 * same in-place ace raise, descending sort and ace restore as describeCards, so getSoundIds
	 * sees ranks 1..13 and an ace is voiced as one.
	 */
	public int[] getCardSoundIds(Card[] cc, boolean maleVoice) {
		for (int i = 0; i < 3; i++) {
			if (cc[i].rank == 1)
				cc[i].rank += 13;
		}

		// 冒泡排序法,将原始牌按从大到小排序
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3 - i - 1; j++) {
				if (cc[j].rank < cc[j + 1].rank) {
					Card tmpCard = cc[j];
					cc[j] = cc[j + 1];
					cc[j + 1] = tmpCard;
				}
			}
		}

		for (int i = 0; i < 3; i++) {
			if (cc[i].rank == 14)
				cc[i].rank -= 13;
		}

		int[] tmp = null;
		for (int i = 0; i < cc.length; i++) {
			tmp = concatIntArray(tmp, cc[i].getSoundIds(maleVoice));
		}

		return tmp;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Reads one player record starting at pos and returns the offset just past it, so consecutive
	 * records can be parsed in a row. Layout: seat byte, 4-byte nickname length, nickname bytes,
	 * then id, sex byte, play, win, win-streak and runaway counts as 4-byte ints, then a ready
	 * byte and a platform byte.
	 */
	public int parsePlayerInfo(byte[] body, int pos) {
		byte playerSeat;
		String playerNickName;
		int playerId;
		byte playerSex;
		int playerPlayCount;
		int playerWinCount;
		int playerWinStreak;
		int playerRunCount;
		byte playerIsReady;
		byte platformId;

		playerSeat = body[pos];
		pos++;

		int length = ByteUtil.readIntAt(body, pos);
		pos += 4;
		// Decoded with the platform default charset.
		playerNickName = new String(body, pos, length);
		pos += length;

		playerId = ByteUtil.readIntAt(body, pos);
		pos += 4;
		playerSex = body[pos];
		pos++;
		playerPlayCount = ByteUtil.readIntAt(body, pos);
		pos += 4;
		playerWinCount = ByteUtil.readIntAt(body, pos);
		pos += 4;
		playerWinStreak = ByteUtil.readIntAt(body, pos);
		pos += 4;
		playerRunCount = ByteUtil.readIntAt(body, pos);
		pos += 4;

		playerIsReady = body[pos];
		pos++;

		// 最后一个字节是用户的前端登录平台
		platformId = body[pos];
		pos++;


		// A seat outside the array still consumes the whole record, keeping pos aligned for the
		// next one.
		if ((playerSeat >= 0) && (playerSeat < players.length)) {
			if (players[playerSeat] == null) {
				// For the local player's seat, the current room's Player2 object is stored, so the
				// setters below also update that shared object. enterSeat records this seat number
				// before sending.
				if (playerSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
					players[playerSeat] = new Player2();
				} else {
					players[playerSeat] = GameConnection.getInstance().getCurrentRoom();
				}
			}
			players[playerSeat].setSeatNum(playerSeat);
			players[playerSeat].setReady(playerIsReady == 1);
			players[playerSeat].setNickname(playerNickName);
			players[playerSeat].setCountPlay(playerPlayCount);
			players[playerSeat].setCountRunaway(playerRunCount);
			players[playerSeat].setCountWin(playerWinCount);
			players[playerSeat].setWinStreak(playerWinStreak);
			players[playerSeat].setLoginPlatform(platformId);
			players[playerSeat].setSex(playerSex);
			players[playerSeat].setUserId(playerId);
		}
		return pos;
	}

	@Override
	public void onExit() {
		// musicPaused records that this method paused the music, so onSessionLost resumes only
		// music paused here.
		if (MahjongSoundManager.getBgPlayer() != null && MahjongSoundManager.getBgPlayer().isPlaying()) {
			MahjongSoundManager.pauseBgMusic();
			this.musicPaused = true;
		}
	}

	public void sendLeaveTable() {
		GameConnection.getInstance().speakMessage("离开桌子");
		Packet p = new Packet(519);
		GameConnection.getInstance().setCurrentCommand(p, "正在离开桌子，请稍后");
		sendPacket(p);
	}

	public void sendSetOffline(byte b) {
		Packet p = new Packet(626, b);

		GameConnection.getInstance().setCurrentCommand(p, "正在设置掉线操作，请稍后");
		sendPacket(p);
	}

	public void setHostSeat(int hostSeat) {
		this.hostSeat = hostSeat;
	}

	public void setMinimumCall(int minimumCall) {
		this.minimumCall = minimumCall;
	}

	public void setTotalBet(int totalBet) {
		this.totalBet = totalBet;
	}

	public void setCardBytes(byte[] cardBytes) {
		this.cardBytes = cardBytes;
	}

	public void setCurrentSeat(int currentSeat) {
		this.currentSeat = currentSeat;
	}

	public void setPot(int pot) {
		this.pot = pot;
	}

	public void setTableOpened(boolean tableOpened) {
		this.tableOpened = tableOpened;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setRound(int round) {
		this.round = round;
	}

	@Override
	public void onSessionLost() {
		if (this.musicPaused) {
			MahjongSoundManager.playBgMusic();
			this.musicPaused = false;
		}
	}

	public void sendShowCards() {
		Packet packet = new Packet(529);
		GameConnection.getInstance().setCurrentCommand(packet, "正在看牌，请稍后");
		sendPacket(packet);
	}

	public void showResult(Context ac, boolean maleVoice) {
		// 获得本方的牌组
		if (cardBytes == null)
			return;
		Card[] cc = new Card[3];
		for (int i = 0; i < cardBytes.length; i++) {
			// Each byte b encodes rank b/4+1 and suit b%4, e.g. 13 gives rank 4 and suit 1 (方片).
			cc[i] = new Card(cardBytes[i] / 4 + 1, cardBytes[i] % 4);
		}

		// 获得本方牌类型的字符串
		String handType = Card.getHandType(cc);

		int cardSounds[];
		// getHandType has already raised aces and sorted cc ascending. getCardSoundIds re-sorts cc
		// descending and restores aces before fetching sounds.
		cardSounds = getCardSoundIds(cc, maleVoice);

		// The queue starts with the hand-type sound, followed by the six card sounds.
		MahjongSoundManager.loadPcmResources(ac, concatIntArray(new int[] { Card.getHandResId(handType, maleVoice) }, cardSounds));

	}

	public void sendStartGame() {
		Packet packet = new Packet(523);
		GameConnection.getInstance().setCurrentCommand(packet, "正在请求开始游戏，请稍后");
		sendPacket(packet);
	}

	@Override
	public void onCommand(Context ac, Packet p) {
		// The flag ensures the table screen opens only once, until setTableOpened(false) clears
		// it.
		if (tableOpened == false) {
			GameConnection.getInstance().setBackToGameReady(false);
			Intent in = new Intent(ac, TableActivity.class);
			in.putExtra("cmddata", p.body);
			in.putExtra("datalength", p.bodyLength);
			ac.startActivity(in);
			tableOpened = true;
		}
	}

	public void sendRaise(int i) {
		Packet packet = new Packet(527, i);
		GameConnection.getInstance().setCurrentCommand(packet, "正在加注，请稍等");
		sendPacket(packet);
	}

	@Override
	public void enterSeat(int id, int tableNum, int seatNum) {
		// The 8-byte payload holds tableNum, then seatNum, 4 bytes each.
		byte[] bb = new byte[8];
		System.arraycopy(ByteUtil.toBytes(tableNum), 0, bb, 0, 4);
		System.arraycopy(ByteUtil.toBytes(seatNum), 0, bb, 4, 4);
		Packet packet = new Packet(id, 8, bb);
		// The seat is stored before sending so parsePlayerInfo can recognize the local player's
		// seat in later records.
		GameConnection.getInstance().getCurrentRoom().setSeatNum(seatNum);
		GameConnection.getInstance().setCurrentCommand(packet, "正在进入桌子，请稍后");
		sendPacket(packet);
	}

	public void addTotalBet(int i) {
		// Adds to the running total, whereas setTotalBet overwrites it.
		this.totalBet += i;
	}

	public void incrementRound() {
		this.round++;
	}

	public void sendRequestStart() {
		Packet p = new Packet(662);
		GameConnection.getInstance().setCurrentCommand(p, "正在请求开始游戏，请稍后");
		sendPacket(p);
	}

	public void sendChangeAnte(int ante) {
		// Only the low 8 bits of ante survive the byte cast, so values outside -128..127 wrap.
		Packet packet = new Packet(649, (byte) ante);
		GameConnection.getInstance().setCurrentCommand(packet, "正在修改下注标准，请稍后");
		sendPacket(packet);
	}

	public int getOwnerSeat() {
		return ownerSeat;
	}

	public void setOwnerSeat(int ownerSeat) {
		this.ownerSeat = ownerSeat;
	}

	/** 超时时的操作: 7 跟注, 8 弃牌, 存于设置 */
	public void setAutoOption(int option) {
		// Persisted under ZJH_TIMEOUT_OPTION, and getAutoFollow reads it back with 8 (fold) as the
		// default when unset. This is separate from the autoDrop field, which only
		// setAutoOptionLocal changes.
		Config.getInstance().PInt("ZJH_TIMEOUT_OPTION", option);
	}

	public int getAutoFollow() {
		return Config.getInstance().GInt("ZJH_TIMEOUT_OPTION", 8);
	}

	public void setAutoOptionLocal(int option) {
		this.autoDrop = option;
	}

	public int getAutoDrop() {
		return autoDrop;
	}

	public void setLocalRoom(int localRoom) {
		this.localRoom = localRoom;
	}

	public void setInTable(boolean inTable) {
		this.inTable = inTable;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setLostCoin(int lostCoin) {
		this.lostCoin = lostCoin;
	}

	public void setGameMode(byte gameMode) {
		this.gameMode = gameMode;
	}

	public void sendViewTableCards() {
		Packet packet = new Packet(624);
		GameConnection.getInstance().setCurrentCommand(packet, "正在查看桌上信息，请稍后");
		sendPacket(packet);
	}
}
