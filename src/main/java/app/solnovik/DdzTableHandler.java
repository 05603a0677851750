/*
 * Client-side Dou Dizhu table controller. It converts selected card bytes to values, classifies
 * them with CardRules, and maps the result to the play-type code sent to the server. A play that
 * fails that check is blocked before any packet is sent. It also builds the status, pass and
 * trusteeship packets and opens TableActvity on an incoming command. resumeFlag links onExit,
 * which pauses background music, to onSessionLost, which restarts it.
 */
package app.solnovik;

import android.content.Context;
import android.content.Intent;

import com.elvator.common.DeviceInfo2;
import com.elvator.game.poker.CardGroup;
import com.elvator.game.poker.GamePlaying;
import com.elvator.game.poker.TableActvity;

import app.qualavik.MahjongSoundManager;
import app.game.GameConnection;
import app.game.GameController;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.util.ArrayList;

/**
 * 斗地主游戏桌内命令处理器, 继承自{@link GameController}
 */
public class DdzTableHandler extends GameController {
	// 暂停时背景音乐正在播放, 恢复时需要继续播放
	private boolean resumeFlag = false;

	/**
	 * A null or empty play passes validation. Otherwise outType must agree with the classifyHand
	 * result, using the code table below.
	 */
	public static boolean isValidPlay(byte[] cards, int outType) {
		if (cards == null || cards.length == 0)
			return true;
		ArrayList<CardGroup> cardGroups = new ArrayList<CardGroup>();
		int[] newCards = new int[cards.length];
		// Byte b becomes b/4+1, so 0..3 map to 1 (A), 4..7 to 2, 48..51 to 13 (K) and 52 to 14;
		// for example card 10 gives 10/4+1 = 3. Only 53 needs the special case, because 53/4+1
		// would also be 14.
		for (int i = 0; i < cards.length; i++) {
			// 大王处理为15
			if (cards[i] == 53) {
				newCards[i] = 15;
			} else
				newCards[i] = cards[i] / 4 + 1;
		}
		// cardType就是CardRules.classifyHand出来的值
		int cardType = CardRules.classifyHand(newCards, cardGroups);
		if (cardType == 0)
			return false;
		// 1, 单张, 2, 对子, 3, 三张, 4, 三带一, 5, 三带对, 6, 炸弹, 7, 单顺, 8, 连对, 9/10, 四带二
		// 11, 两张不同的牌(王炸), 12, 飞机
		switch (outType) {
		case 1: // 王炸
			if (cardType == 11)
				return true;
			break;
		case 2: // 炸弹
			if (cardType == 6)
				return true;
			break;
		case 3: // 单张
			if (cardType == 1 && cards.length == 1)
				return true;
			break;
		case 4: // 对子
			if (cardType == 2 && cards.length == 2)
				return true;
			break;
		case 5: // 三张
			if (cardType == 3 && cards.length == 3)
				return true;
			break;
		case 6: // 三带一 or 三带对
			if (cardType == 4 || cardType == 5)
				return true;
			break;
		case 7: // 单顺
			if (cardType == 7)
				return true;
			break;
		case 8: // 连对
			if (cardType == 8)
				return true;
			break;
		case 9: // 飞机不带翅膀
			// classifyHand returns 12 both with and without wings, so the raw bytes are rechecked
			// to tell the two apart.
			if (cardType == 12 && isConsecutiveTriples(cards))
				return true;
			break;

		case 10: // 飞机带翅膀
			if (cardType == 12 && !isConsecutiveTriples(cards))
				return true;
			break;
		case 11: // 四带二
			if (cardType == 9 || cardType == 10)
				return true;
			break;
		default:
			break;
		}
		return false;
	}

	public static DdzTableHandler getDdzInstance() {
		// Throws ClassCastException if the shared controller is not a DdzTableHandler.
		return (DdzTableHandler) GameController.getInstance();
	}

	/**
	 * Returns the outType code that isValidPlay expects and the packet carries, or -1 when
	 * classifyHand finds no type.
	 */
	private int getCardType(byte[] cards) {
		int[] newCards = new int[cards.length];
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] == 53) {
				newCards[i] = 15; // 大王记为15
			} else {
				newCards[i] = cards[i] / 4 + 1;
			}
		}
		ArrayList<CardGroup> cardGroups = new ArrayList<CardGroup>();
		int cardType = CardRules.classifyHand(newCards, cardGroups);
		switch (cardType) {
		case 1: // 单张
			cardType = 3;
			break;
		case 2: // 对子
			cardType = 4;
			break;
		case 3: // 三张
			cardType = 5;
			break;
		case 4: // 三带一
		case 5: // 三带对
			cardType = 6;
			break;
		case 6: // 炸弹
			cardType = 2;
			break;
		case 7: // 单顺
			cardType = 7;
			break;
		case 8: // 连对
			cardType = 8;
			break;
		case 9: // 四带二
		case 10: // 四带两对
			cardType = 11;
			break;
		case 11: // 王炸
			cardType = 1;
			break;
		case 12: // 飞机
			// Groups come sorted with the most cards first, so counting leading triples is enough.
			// 333444 gives two triple groups out of two, so the code is 9 (no wings); 333444+5+7
			// gives two out of four, so it is 10.
			int count = 0;
			for (int i = 0; i < cardGroups.size(); i++) {
				if (cardGroups.get(i).getCount() == 3) {
					count++;
				} else {
					break;
				}
			}
			cardType = (count == cardGroups.size()) ? 9 : 10;
			break;
		default:
			cardType = -1;
			break;
		}
		return cardType;
	}


	/** 判断是否是连三 **/
	private static boolean isConsecutiveTriples(byte[] rgCardValue) {
		// 检查所有牌是否都由连续的三张组成（至少两组）
		if (rgCardValue.length % 3 != 0 || rgCardValue.length < 6)
			return false;
		// Buckets are ordered for sequences: ranks 3..K map to 0..10 (card/4-2), ace to 11, 2 to
		// 12, small joker to 13 and big joker to 14. For example card 8 gives 8/4-2 = 0, the 3.
		int[] rgiCountByCardValue = new int[15];
		for (int i = 0, iSize = rgCardValue.length; i < iSize; i++) {
			byte card = rgCardValue[i];
			if (card == 52) {
				rgiCountByCardValue[13]++;
			} else if (card == 53) {
				rgiCountByCardValue[14]++;
			} else if (card / 4 == 0) {
				rgiCountByCardValue[11]++;
			} else if (card / 4 == 1) {
				rgiCountByCardValue[12]++;
			} else {
				rgiCountByCardValue[card / 4 - 2]++;
			}
		}
		int iLastTripleFound = -1;
		int iTriplesFound = 0;
		// Every non-empty bucket must hold exactly three cards, and the triples must sit in
		// adjacent buckets; any joker or leftover card rejects the hand.
		for (int i = 0; i < 15; i++) {
			// 王不能参与连牌
			if (i == 13 || i == 14) {
				if (rgiCountByCardValue[i] != 0)
					return false; // 连三 不能出现 王
			} else {
				if (rgiCountByCardValue[i] == 3) // 找到三张
				{
					if (iLastTripleFound == -1 || // 第一个
							i == ++iLastTripleFound) { // 连上
						iLastTripleFound = i;
						++iTriplesFound; // 连三 ++
					} else
						return false; // 中断了
				} else if (rgiCountByCardValue[i] != 0)
					return false; // 剩下的所有都应0，否则出现多余的牌
			}
		}
		if (iTriplesFound < 2)
			return false; // 连3 必须 >= 2
		return true;
	}

	/**
	 * 发送出牌命令
	 * 
	 * @param userPos
	 * @param csByteArray
	 * @param cardsInHand
	 */
	public void sendOutCard(int userPos, byte[] csByteArray,
			byte[] cardsInHand) {
		// client-side validation of the card type
		int outType;
		// A null selection is sent with outType -1 and skips validation.
		if (csByteArray == null) {
			outType = -1;
		} else {
			outType = getCardType(csByteArray); // 转换为发给服务器的出牌类型
		}
		// A rejected play is logged and announced by speech, and nothing is sent.
		if (csByteArray != null && (outType == -1 || !isValidPlay(csByteArray, outType))) {
			CardLogger.logBytes("[DDZ] outCard BLOCKED by client validation, type=" + outType + ", cards:", csByteArray);
			GameConnection.getInstance().speakReward("手牌牌型不合法，请重新选择");
			return;
		}
		byte[] cbByteArray = ByteUtil.toBytes(GameConnection.getInstance().getCurrentRoom().getRoomType());
		byte[] cbByteArrayEx = ByteUtil.toBytes(GameConnection.getInstance().getCurrentRoom().getTableNum());
		// Layout: room type copied at offset 0, table number at 4, then type, seat and played-card
		// count at 8..10, followed by the played cards and then the cards in hand. Two played and
		// fifteen held give 11+2+15 = 28 bytes. cardsInHand must not be null.
		byte[] out = new byte[11 + (csByteArray == null ? 0 : csByteArray.length) + cardsInHand.length];
		System.arraycopy(cbByteArray, 0, out, 0, cbByteArray.length);
		System.arraycopy(cbByteArrayEx, 0, out, 4, cbByteArrayEx.length);
		out[8] = (byte) outType;
		out[9] = (byte) userPos;
		out[10] = 0;
		if (csByteArray != null) {
			out[10] = (byte) csByteArray.length;
			CardLogger.logBytes("Out Card:", csByteArray);
			System.arraycopy(csByteArray, 0, out, 11, csByteArray.length);
		}
		CardLogger.logBytes("cardsInHand:", cardsInHand);
		System.arraycopy(cardsInHand, 0, out, 11 + (csByteArray == null ? 0 : csByteArray.length), cardsInHand.length);

		sendPacket(new Packet(107, out.length, out));
	}

	public void setResumeFlag(boolean flag) {
		resumeFlag = flag;
	}

	public void sendPass() {
		Packet p = new Packet(641);
		sendPacket(p);
	}
	
	@Override
	public void onExit() {
		// The flag is set only if music was actually playing, so onSessionLost restarts only what
		// was paused here.
		if (null != MahjongSoundManager.getBgPlayer() && MahjongSoundManager.getBgPlayer().isPlaying()) {
			MahjongSoundManager.pauseBgMusic();
			resumeFlag = true;
		}
	}
	
	@Override
	public void onSessionLost() {
		if (resumeFlag) {
			MahjongSoundManager.playBgMusic();
			resumeFlag = false;
		}		
	}

	@Override
	public void onCommand(Context activity,
			Packet packet) {
		{
			// Clears TTS mute and the escaped flag before starting TableActvity, which receives
			// the packet body and its length as extras.
			DeviceInfo2.log("Util_", "........startTableActivity.......");
			GameConnection.getInstance().setTtsMuted(false);
			GamePlaying.playerEscaped = false;
			Intent intent = new Intent(activity, TableActvity.class);
			intent.putExtra("cmddata", packet.body);
			intent.putExtra("datalength", packet.bodyLength);
			activity.startActivity(intent);
		}

	}

	/**
	 * 发送玩家状态
	 * 
	 * @param status
	 */
	public void sendPlayerStatus(int status) {
		// Nine bytes: room type at offset 0, table number at offset 4, status at offset 8.
		byte[] body = new byte[9];
		byte[] cbByteArray = ByteUtil.toBytes(GameConnection.getInstance().getCurrentRoom().getRoomType());
		byte[] cbByteArrayEx = ByteUtil.toBytes(GameConnection.getInstance().getCurrentRoom().getTableNum());
		System.arraycopy(cbByteArray, 0, body, 0, cbByteArray.length);
		System.arraycopy(cbByteArrayEx, 0, body, 4, cbByteArrayEx.length);
		body[8] = (byte) status;
		Packet packet = new Packet(105, 9, body);
		sendPacket(packet);
	}

	public void requestTrusteeship() {
		Packet p = new Packet(639);
		// Registered as the current command with a waiting message before sending;
		// sendTrusteeEnable sends the same id with body 0x01 and registers nothing.
		GameConnection.getInstance().setCurrentCommand(p, "正在请求托管，请稍后");
		sendPacket(p);
	}

	public void sendTrusteeEnable() {
		byte[] body = { 0x01 };
		Packet p = new Packet(639, 1, body);
		sendPacket(p);
	}

	public void requestCancelTrusteeship() {
		Packet p = new Packet(646);
		// Same registration as requestTrusteeship; sendCancelTrusteeship sends id 646 without it.
		GameConnection.getInstance().setCurrentCommand(p, "正在请求取消托管，请稍后");
		sendPacket(p);
	}

	public void sendCancelTrusteeship() {
		Packet p = new Packet(646);
		sendPacket(p);
	}

}
