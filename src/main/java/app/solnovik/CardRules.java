/*
 * Classifies a set of card values into a numbered hand type. It first groups equal values and
 * sorts the groups, then branches on the group count and total card count. Sequence checks are
 * delegated to helpers that compare cardRank points. cardRank places 2 and the jokers above the
 * ace, and the helpers refuse them in sequences.
 */
package app.solnovik;

import com.elvator.game.poker.CardGroup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 牌型判定等逻辑。
 *
 * 牌值：1=A，2=2，3~10→3~10，J=11，Q=12，K=13，小王=14，大王=15。
 * cardRank() 换算为比较大小用的点数：A=14，2=15，小王=16，大王=17。
 */
public class CardRules {

	/**
	 * Index 0 is an empty placeholder so a card value 1..15 indexes its name directly; any other
	 * value makes getCardName throw ArrayIndexOutOfBoundsException.
	 */
	public static final String[] cardNames = {"","尖","二","三","四","五","六","七","八","九","十","勾","圈","K","小王","大王"};

	public static String getCardName(int cardInt) {
		return cardNames[cardInt];
	}

	/**
	 * 牌型判定：返回牌型（1-12），无法识别返回 0。
	 */
	public static int classifyHand(int[] rgCardValue, ArrayList<CardGroup> cardGroups) {
		// cardGroups is filled here as a side effect and callers read it afterwards. It must be
		// passed in empty, because sortCards appends to groups already present.
		sortCards(cardGroups, rgCardValue);

		int cardType = 0;
		// The branch is on the number of distinct values; length combinations not listed leave
		// cardType at 0.
		switch (cardGroups.size()) {
		case 1: // 相同牌：单张、对子、三条、炸弹
			if (rgCardValue.length == 1)
				cardType = 1; // 单牌
			else if (rgCardValue.length == 2)
				cardType = 2; // 对子
			else if (rgCardValue.length == 3)
				cardType = 3; // 三张
			else if (rgCardValue.length == 4)
				cardType = 6; // 四张相同：炸弹
			break;
		case 2: // 两组牌：
			// Two cards in two groups count only when both are jokers (ids 14 and 15).
			if (rgCardValue.length == 2)
				cardType = (cardGroups.get(0).getCardId() >= 14 && cardGroups.get(1).getCardId() >= 14) ? 11 : 0; // 王炸
			else if (rgCardValue.length == 4)
				cardType = cardGroups.get(0).getCount() == 3 ? 4 : 0; // 3带1
			else if (rgCardValue.length == 5)
				cardType = cardGroups.get(0).getCount() == 3 ? 5 : 0; // 3带对
			else if (rgCardValue.length == 6) { // 连3 && 4带对
				// Six cards in two groups split either 3+3, checked as consecutive triples, or
				// 4+2, accepted as type 9 without further checks.
				if (cardGroups.get(0).getCount() == 3) // 两组三张
					cardType = isTripleSequence(cardGroups) ? 12 : 0; // 连3
				else
					cardType = 9; // 4带对
			}
			break;
		case 3: // 三组牌：
			// Eight cards in three groups: 4+2+2 gives 10. Otherwise it tries a plane, e.g. 3+3+2,
			// where the pair counts as two wing cards: two triples, two attachments, 8 == 3*2+2.
			if (rgCardValue.length == 8) // 4带两对 / 连3带翅膀
				cardType = cardGroups.get(0).getCount() == 4 ? (cardGroups.get(1).getCount() == 2 ? 10 : 0) : //
						(isPlaneWithWings(rgCardValue, cardGroups) ? 12 : 0);
			else if (rgCardValue.length == 6)
				cardType = (cardGroups.get(0).getCount() == cardGroups.get(1).getCount() && //
						 cardGroups.get(1).getCount() == cardGroups.get(2).getCount()) ? (isPairSequence(cardGroups) ? 8 : 0) : //
						(cardGroups.get(0).getCount() == 4 ? 9 : 0); // 连对 / 4带2
			else if (rgCardValue.length == 9) // 连3
				cardType = isTripleSequence(cardGroups) ? 12 : 0; // 连3
			break;
		default: // 其他长度序列牌
			break;
		}
		// With four or more groups this overwrites the switch result. Groups are sorted by
		// descending count, so the first group's count picks the family: 1 means all singles, 3
		// means a plane. Anything else goes to the pair check, which refuses any non-pair group.
		if (cardGroups.size() > 3) { // 四组以上：顺子、飞机或连对
			if (cardGroups.get(0).getCount() == 1) {
				cardType = isStraight(cardGroups) ? 7 : 0;
			} else if (cardGroups.get(0).getCount() == 3) {
				cardType = isPlaneWithWings(rgCardValue, cardGroups) ? 12 : 0;
			} else
				cardType = isPairSequence(cardGroups) ? 8 : 0;
		}
		return cardType;
	}

	// --- 牌值换算为比较大小用的点数 ---

	public static int cardRank(int value) {
		// Values 3..13 keep their face value, so the points run 3 < ... < K(13) < A(14) < 2(15) <
		// small joker(16) < big joker(17).
		switch (value) {
		case 1: return 14;  // A
		case 2: return 15;  // 2
		case 14: return 16; // 小王
		case 15: return 17; // 大王
		default: return value;
		}
	}

	// --- 牌组排序 ---

	public static void sortCards(ArrayList<CardGroup> cardGroups, int[] rgCardValues) {
		// 按牌值分组计数
		for (int i = 0; i < rgCardValues.length; i++) {
			// Zero entries are skipped and never form a group.
			if (rgCardValues[i] != 0) {
				boolean exist = false;
				int j = 0;
				// Linear search for an existing group with the same value. On a match j stays at
				// that group's index, because the loop breaks before incrementing.
				while (j < cardGroups.size()) {
					if (cardGroups.get(j).getCardId() == rgCardValues[i]) {
						exist = true;
						break;
					}
					j++;
				}
				if (exist) {
					cardGroups.get(j).addCard((byte) 0);
				} else
					cardGroups.add(new CardGroup(rgCardValues[i], (byte) 0));
			}
		}
 
		int i = 0;
		int j;
		int nameSize = cardGroups.size();
		// Bubble sort puts groups holding more cards first and breaks ties by ascending rank. For
		// {5,5,5,1,7} the groups become 5x3, 7x1, A x1, since 7 ranks below A (14).
		while (i < nameSize - 1) {
			j = 0;
			while (j < nameSize - 1 - i) {
				if (cardGroups.get(j).getCount() < cardGroups.get(j + 1).getCount()
						|| (cardGroups.get(j).getCount() == cardGroups.get(j + 1).getCount()
								&& cardRank(cardGroups.get(j).getCardId()) > cardRank(cardGroups.get(j + 1).getCardId()))) {
					// 张数多的在前，张数相同时点数小的在前
					CardGroup temp = cardGroups.get(j);
					cardGroups.set(j, cardGroups.get(j + 1));
					cardGroups.set(j + 1, temp);
				}
				j++;
			}
			i++;
		}
	}

	// --- 牌型判定辅助方法 ---

	private static boolean isPlaneWithWings(int[] rgCardValue, ArrayList<CardGroup> cardGroups) {
		// flagWing drops to 0 when any attachment group holds more than two cards. flagWingPair
		// drops to 0 when any attachment group is not exactly a pair.
		boolean flagSize = false;
		int flagWing = 1;
		int flagWingPair = 1;
		int attachCount = 0;
		ArrayList<Integer> rankTriple = new ArrayList<Integer>();
		for (int i = 0; i < cardGroups.size(); i++) {
			CardGroup cardGroup = cardGroups.get(i);
			// Every three-card group is a candidate plane body and every other group is an
			// attachment; a joker in either role rejects the hand.
			if (cardGroup.getCount() == 3) {
				if (cardGroup.getCardId() == 14 || cardGroup.getCardId() == 15)
					return false; // 不能是王
				rankTriple.add(cardRank(cardGroup.getCardId()));
			} else {
				if (cardGroup.getCardId() == 14 || cardGroup.getCardId() == 15)
					return false; // 不能带王
				attachCount += cardGroup.getCount();
				if (cardGroup.getCount() > 2)
					flagWing = 0;
				if (cardGroup.getCount() != 2)
					flagWingPair = 0;
			}
		}

		if (rankTriple.size() < 2)
			return false;
		// Sorted triple ranks must step by exactly one and may not include rank 15 (the 2); for
		// example 3,4 passes and K,A passes.
		Collections.sort(rankTriple);
		for (int i = 1; i < rankTriple.size(); i++) {
			int prev = rankTriple.get(i - 1);
			int next = rankTriple.get(i);
			if (prev == 15 || next == 15)
				return false; // 2 不能参与连牌
			if (next != prev + 1)
				return false;
		}

		// The size must match one shape exactly: n triples alone (3n cards), n single wings (4n
		// cards), or n pairs as wings (5n cards). For 333 444 5 7, n=2 and attachCount=2, so 8 ==
		// 8.
		int sumTriple = rankTriple.size();
		if (attachCount == 0)
			flagSize = (rgCardValue.length == 3 * sumTriple);
		else if (attachCount == sumTriple && flagWing != 0)
			flagSize = (rgCardValue.length == 3 * sumTriple + sumTriple);
		else if (attachCount == 2 * sumTriple && //
				flagWingPair != 0)
			flagSize = (rgCardValue.length == 3 * sumTriple + 2 * sumTriple);

		return flagSize;
	}

	private static boolean isPairSequence(ArrayList<CardGroup> cardGroups) {
		// A pair sequence has 3 to 10 pairs, no jokers, and consecutive ranks below 15. QQKKAA
		// (12,13,14) passes; KKAA22 fails on the 2.
		if (cardGroups.size() < 3 || cardGroups.size() > 10)
			return false;

		ArrayList<Integer> rankPair = new ArrayList<Integer>();
		for (int i = 0; i < cardGroups.size(); i++) {
			CardGroup cardGroup = cardGroups.get(i);
			if (cardGroup.getCount() != 2) // 8 非连对
				return false;
			if (cardGroup.getCardId() == 14 || cardGroup.getCardId() == 15)
				return false;
			rankPair.add(cardRank(cardGroup.getCardId()));
		}

		Collections.sort(rankPair);
		for (int i = 1; i < rankPair.size(); i++) {
			int prev = rankPair.get(i - 1);
			int next = rankPair.get(i);
			if (prev == 15 || next == 15)
				return false; // 2 不能参与连牌
			if (next != prev + 1)
				return false;
		}
		return true;
	}

	private static boolean isStraight(ArrayList<CardGroup> cardGroups) {
		// A straight has 5 to 12 singles, none of them jokers, with consecutive ranks; 10 J Q K A
		// (10..14) is the highest one, since the 2 is refused.
		if (cardGroups.size() < 5 || cardGroups.size() > 12)
			return false;

		ArrayList<Integer> rankStraight = new ArrayList<Integer>();
		for (int i = 0; i < cardGroups.size(); i++) {
			CardGroup cardGroup = cardGroups.get(i);
			if (cardGroup.getCount() != 1) // 7 非顺子
				return false;
			if (cardGroup.getCardId() == 14 || cardGroup.getCardId() == 15)
				return false;
			rankStraight.add(cardRank(cardGroup.getCardId()));
		}

		Collections.sort(rankStraight);
		for (int i = 1; i < rankStraight.size(); i++) {
			int prev = rankStraight.get(i - 1);
			int next = rankStraight.get(i);
			if (prev == 15 || next == 15)
				return false; // 2 不能参与连牌
			if (next != prev + 1)
				return false;
		}
		return true;
	}

	private static boolean isTripleSequence(ArrayList<CardGroup> cardGroups) {
		// Used for the hands of 6 and 9 cards, where every group must be a triple; at least two
		// consecutive non-2 triples are needed.
		ArrayList<Integer> rankTriple = new ArrayList<Integer>();

		for (int i = 0; i < cardGroups.size(); i++) {
			CardGroup cardGroup = cardGroups.get(i);
			if (cardGroup.getCount() != 3) // 12 非3连顺
				return false;
			if (cardGroup.getCardId() == 14 || cardGroup.getCardId() == 15)
				return false; // 不能是王
			rankTriple.add(cardRank(cardGroup.getCardId()));
		}

		if (rankTriple.size() < 2) // 12 3连顺最少2顺
			return false;
		Collections.sort(rankTriple);
		for (int i = 1; i < rankTriple.size(); i++) {
			int prev = rankTriple.get(i - 1);
			int next = rankTriple.get(i);
			if (prev == 15 || next == 15)
				return false; // 2 不能参与连牌
			if (next != prev + 1)
				return false;
		}
		return true;
	}

}
