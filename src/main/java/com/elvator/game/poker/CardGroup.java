/*
 * Tracks one rank and the raw codes of up to four cards of that rank. count is the number of cards
 * held, and leftCount is how many popCard can still return. addCard and removeCount both reset
 * leftCount to count, while popCard lowers only leftCount.
 */
package com.elvator.game.poker;

import android.util.Log;

import app.solnovik.CardRules;

import java.util.Arrays;

public class CardGroup {
	/**
	 * Once four codes are stored, addCard returns early, so a fifth card is dropped without any
	 * error.
	 */
	byte[] originalCards = new byte[4]; // 原始牌面，最大为4个
	private int cardId; // 牌点id
	private int count; // 数量
	private int leftCount; // 剩余数量

	public CardGroup(int cardId, byte originalCode) {
		originalCards[0] = originalCode;
		this.cardId = cardId;
		this.count = 1;
		this.leftCount = 1;
	}

	private String getCardName() {
		return CardRules.cardNames[this.cardId];
	}

	public void addCard(byte originalCode) {
		if (count >= originalCards.length)
			return;

		originalCards[count] = originalCode;
		count++;
		leftCount = count;
	}

	public int getCardId() {
		return cardId;
	}

	public int getCount() {
		return count;
	}

	public String describe() {
		String ret = null;
		switch (count) {
		case 1:
			// A count outside 1 to 4, for example 0 after removeCount, returns null.
			ret = "" + getCardName();
			break;
		case 2:
			ret = "对" + getCardName();
			break;
		case 3:
			ret = "三张" + getCardName();
			break;
		case 4:
			ret = "四张" + getCardName();
			break;
		default:
			break;
		}

		return ret;
	}

	public int getLeftCount() {
		return leftCount;
	}

	public byte popCard() {
		if (leftCount <= 0) {
			Log.e("Util_", "[getOriginal] this should not happen ........要出的牌没了！");
			return 0;
		}

		leftCount--;
		// Codes come back in reverse order of adding: after adding a, b and c, the first pop
		// returns c.
		return originalCards[leftCount];
	}

	public void removeCount(int num) {
		// When num exceeds count, the mismatch is only logged; count still drops and can go below
		// zero.
		if (num > count)
			Log.e("Util_", "[sumNum] this should not happen .... cnum:" + count + " , num:" + num);
		count -= num;
		leftCount = count;
	}

	@Override
	public String toString() {
		return "cid:" + cardId + ", cnum:" + count + ", onum:" + leftCount + ", originalCards:"
				+ Arrays.toString(originalCards);
	}
}
