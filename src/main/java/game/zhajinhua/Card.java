/*
 * Models one card of a three-card game and classifies a three-card hand. getHandType first turns
 * every ace (rank 1) into 14 and bubble-sorts the array ascending, both in place on the caller's
 * cards. It then tries the is* predicates from strongest to weakest and returns the first matching
 * type name. getHandResId maps that name to a voice resource, while getSoundIds and getName give
 * per-card sounds or text; these two expect ranks 1..13, and a rank left at 14 falls to their
 * default branches.
 */
package game.zhajinhua;

import com.elvator.game.R;

public class Card {

	public Card(int rank, int suit) {
		super();
		this.rank = rank;
		this.suit = suit;
	}

	/**
	 * Index 0 holds the suit sound and index 1 the rank sound, each picked from the male or female
	 * set. A suit outside 0..3 falls back to the hearts sound. A rank outside 1..13, such as an
	 * ace still at 14, falls back to the ten sound.
	 */
	public int[] getSoundIds(boolean maleVoice) // 返回花色和点数两个资源id
	{
		int a[] = new int[2];

		switch (suit) {
		case 0:
			a[0] = (maleVoice) ? R.raw.bhongtao : R.raw.ghongtao;
			break;
		case 1:
			a[0] = (maleVoice) ? R.raw.bfangpian : R.raw.gfangpian;
			break;
		case 2:
			a[0] = (maleVoice) ? R.raw.bheitao : R.raw.gheitao;
			break;
		case 3:
			a[0] = (maleVoice) ? R.raw.bmeihua : R.raw.gmeihua;
			break;
		default:
			a[0] = (maleVoice) ? R.raw.bhongtao : R.raw.ghongtao;
		}

		switch (rank) {
		case 1:
			a[1] = (maleVoice) ? R.raw.bpuke1 : R.raw.gpuke1;
			break;
		case 2:
			a[1] = (maleVoice) ? R.raw.bpuke2 : R.raw.gpuke2;
			break;
		case 3:
			a[1] = (maleVoice) ? R.raw.bpuke3 : R.raw.gpuke3;
			break;
		case 4:
			a[1] = (maleVoice) ? R.raw.bpuke4 : R.raw.gpuke4;
			break;
		case 5:
			a[1] = (maleVoice) ? R.raw.bpuke5 : R.raw.gpuke5;
			break;
		case 6:
			a[1] = (maleVoice) ? R.raw.bpuke6 : R.raw.gpuke6;
			break;
		case 7:
			a[1] = (maleVoice) ? R.raw.bpuke7 : R.raw.gpuke7;
			break;
		case 8:
			a[1] = (maleVoice) ? R.raw.bpuke8 : R.raw.gpuke8;
			break;
		case 9:
			a[1] = (maleVoice) ? R.raw.bpuke9 : R.raw.gpuke9;
			break;
		case 10:
			a[1] = (maleVoice) ? R.raw.bpuke10 : R.raw.gpuke10;
			break;
		case 11:
			a[1] = (maleVoice) ? R.raw.bpukej : R.raw.gpukej;
			break;
		case 12:
			a[1] = (maleVoice) ? R.raw.bpukeq : R.raw.gpukeq;
			break;
		case 13:
			a[1] = (maleVoice) ? R.raw.bpukek : R.raw.gpukek;
			break;
		default:
			a[1] = (maleVoice) ? R.raw.bpuke10 : R.raw.gpuke10;
			break;
		}
		return a;
	}

	/**
	 * Builds the suit word followed by the rank word, e.g. suit 2 and rank 12 give 黑桃圈. An unknown
	 * suit adds nothing and an unknown rank is appended as a number, so an ace left at 14 prints
	 * as 红桃14.
	 */
	public String getName() {
		String suitS;
		switch (suit) {
		case 0:
			suitS = "红桃";
			break;
		case 1:
			suitS = "方片";
			break;
		case 2:
			suitS = "黑桃";
			break;
		case 3:
			suitS = "梅花";
			break;
		default:
			suitS = "";
		}
		String rankS;
		switch (rank) {
		case 1:
			rankS = suitS + "尖";
			break;
		case 2:
			rankS = suitS + "二";
			break;
		case 3:
			rankS = suitS + "三";
			break;
		case 4:
			rankS = suitS + "四";
			break;
		case 5:
			rankS = suitS + "五";
			break;
		case 6:
			rankS = suitS + "六";
			break;
		case 7:
			rankS = suitS + "七";
			break;
		case 8:
			rankS = suitS + "八";
			break;
		case 9:
			rankS = suitS + "九";
			break;
		case 10:
			rankS = suitS + "十";
			break;
		case 11:
			rankS = suitS + "勾";
			break;
		case 12:
			rankS = suitS + "圈";
			break;
		case 13:
			rankS = suitS + "K";
			break;
		default:
			rankS = suitS + rank;
		}
		return rankS;
	}

	// 返回牌型：豹子、顺金、顺子、金花、对子、瘪十或杂牌
	public static String getHandType(Card[] cards) {
		// Aces become 14 so they sort above kings, and this change stays on the caller's Card
		// objects after return.
		for (int i = 0; i < 3; i++) {
			if (cards[i].rank == 1)
				cards[i].rank += 13;
		}

		// 冒泡排序法,将原始牌按从小到大排序
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3 - i - 1; j++) {
				if (cards[j].rank > cards[j + 1].rank) {
					Card tmpCard = cards[j];
					cards[j] = cards[j + 1];
					cards[j + 1] = tmpCard;
				}
			}
		}

		// Order matters, because a hand matching several types gets the first one tested. For
		// example, 2-3-5 all in hearts is reported as 金花, since the same-suit test runs before
		// isSpecialHand.
		if (isThreeOfAKind(cards))
			return "豹子";
		if (isStraight(cards))
			if (isSameSuit(cards))
				return "顺金";
			else
				return "顺子";
		if (isSameSuit(cards))
			return "金花";
		if (isPair(cards))
			return "对子";
		if (isSpecialHand(cards))
			return "瘪十";
		return "杂牌";
	}

	/*
	 * 思路：先对数组按点数排序（会直接改变原数组），然后判断排序后的数组是否为 2,3,5 点数
	 */
	public static boolean isSpecialHand(Card[] cards) {
		// Input from getHandType is already ascending, so this sort changes nothing there; called
		// on its own it still reorders the caller's array.
		Card[] aa = Card.sortByRank(cards);
		if ((aa[0].rank == 2) && (aa[1].rank == 3) && (aa[2].rank == 5)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares every pair of positions, so it works on unsorted input; three equal ranks give
	 * false.
	 */
	public static boolean isPair(Card[] cards) {
		if ((cards[0].rank == cards[1].rank) && (cards[2].rank != cards[1].rank)) {
			return true;
		}
		if ((cards[2].rank == cards[1].rank) && (cards[0].rank != cards[1].rank)) {
			return true;
		}
		if ((cards[0].rank == cards[2].rank) && (cards[2].rank != cards[1].rank)) {
			return true;
		}
		return false;
	}

	public static boolean isSameSuit(Card[] cards)
	{
		if ((cards[0].suit == cards[1].suit) && (cards[1].suit == cards[2].suit))
			return true;
		return false;
	}

	public static boolean isStraight(Card[] cards)// 判断顺子
	{
		// Expects ascending order with aces at 14. The second clause lets A-2-3, sorted as 2,3,14,
		// count as a straight, while Q-K-A passes the first clause as 12,13,14.
		if (((cards[0].rank + 1 == cards[1].rank) && (cards[1].rank + 1 == cards[2].rank))
				|| ((cards[0].rank == 2) && (cards[1].rank == 3) && (cards[2].rank == 14)))
			return true;
		return false;
	}

	public static boolean isThreeOfAKind(Card[] cards) { // 判断三张同

		return ((cards[0].rank == cards[1].rank) && (cards[1].rank == cards[2].rank));
	}

	// 冒泡排序法,将牌按从小到大排序，直接修改并返回原数组
	public static Card[] sortByRank(Card[] cards) {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3 - i - 1; j++) {
				if (cards[j].rank > cards[j + 1].rank) {
					Card tmpCard = cards[j];
					cards[j] = cards[j + 1];
					cards[j + 1] = tmpCard;
				}
			}
		}
		return cards;
	}

	/**
	 * getHandType changes 1 to 14 in place; PokerTable restores 14 to 1 before naming or voicing
	 * cards.
	 */
	public int rank;// 1-13
	public int suit;// 0-3 特殊说明一下，0代表红桃，1代表方块，2代表黑桃，3代表梅花

	/**
	 * Matches the exact type strings that getHandType returns.
	 */
	public static int getHandResId(String handTypeStr, boolean maleVoice) {
		if (handTypeStr.equals("豹子")) {
			return (maleVoice) ? (R.raw.bbaozi) : (R.raw.gbaozi);
		} else if (handTypeStr.equals("顺金")) {
			return (maleVoice) ? (R.raw.bshunjin) : (R.raw.gshunjin);
		} else if (handTypeStr.equals("金花")) {
			return (maleVoice) ? (R.raw.bjinhua) : (R.raw.gjinhua);
		} else if (handTypeStr.equals("顺子")) {
			return (maleVoice) ? (R.raw.bshunzi) : (R.raw.gshunzi);
		} else if (handTypeStr.equals("杂牌")) {
			return (maleVoice) ? (R.raw.bzapai) : (R.raw.gzapai);
		} else if (handTypeStr.equals("对子")) {
			return (R.raw.bduizi);
		} else {
			// Any string not matched above, including an unknown one, gets the 瘪十 sound. 对子 always
			// uses the same resource whatever maleVoice is.
			return (maleVoice) ? (R.raw.bbieshi) : (R.raw.gbieshi);
		}
	}
}
