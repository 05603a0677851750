/*
 * Turns a set of card ids plus a kicker count and kicker type into a list item whose display text
 * is built on demand. getName passes the cards to CardRules.classifyHand, which returns a hand
 * type and fills a CardGroup list. A switch on that type then picks which card names and fixed
 * labels to join. getItem shows that name, and getSpeakString adds the optional description to it.
 */
package com.elvator.game.poker;

import app.solnovik.CardRules;

import com.elvator.common.BaseItem2;

import java.util.ArrayList;

class CardCombo extends BaseItem2 {
	int[] cardIds;
	int kickerCount;
	int kickerType;
	String description;

	public CardCombo(int[] cardIds, int kickerCount, int kickerType, String description) {
		this.cardIds = cardIds;
		this.kickerCount = kickerCount;
		this.kickerType = kickerType;
		this.description = description;
	}

	private String getName() {
		ArrayList<CardGroup> cardGroupArray = new ArrayList<CardGroup>();
		// classifyHand fills cardGroupArray as a side effect. Types 3, 6, 8 and 12 read their
		// ranks from that list, while types 1, 2 and 7 read cardIds directly. A type with no case
		// below, such as 4, gives an empty string.
		int type = CardRules.classifyHand(cardIds, cardGroupArray);

		StringBuilder sb = new StringBuilder();

		switch(type) {
		case 1: // single card
			sb.append(CardRules.getCardName(cardIds[0]));
			break;
		case 2: // pair
			sb.append("对");
			sb.append(CardRules.getCardName(cardIds[0]));
			break;
		case 3: // three of a kind, with or without kickers
			sb.append("三张");
			// The rank named is the card id of the first group that classifyHand put in the list.
			sb.append(CardRules.getCardName(cardGroupArray.get(0).getCardId()));
			
			if (kickerCount == 0) {
				sb.append("不带");
			} else {
				// A kickerType of 1 means single kickers; any other value is treated as pairs.
				if (kickerType == 1)
					sb.append("带单张");
				else
					sb.append("带对子");
			}
			break;
		case 6: // four of a kind: bomb or with kickers
			sb.append("四张" + CardRules.getCardName(cardGroupArray.get(0).getCardId()));

			if (kickerCount == 0) {
				sb.append("炸弹");
			} else {
				if (kickerType == 1) {
					sb.append("带两单");
				} else {
					sb.append("带两对");
				}
			}

			break;
		case 7: // straight
			// Only the first and last entries of cardIds are named, so the range reads correctly
			// only when cardIds is in rank order.
			sb.append(CardRules.getCardName(cardIds[0]) + "至"
					+ CardRules.getCardName(cardIds[cardIds.length - 1]) + "，顺子");
			break;
		case 8: // consecutive pairs
			sb.append(CardRules.getCardName(cardGroupArray.get(0).getCardId()) + "至"
					+ CardRules.getCardName(cardGroupArray.get(cardGroupArray.size() - 1).getCardId()) + "，连对");
			break;
		case 11: // rocket
			sb.append("王炸");
			break;
		case 12: // consecutive threes, with or without kickers
			// Each group adds its own triple label, so two groups produce two labels back to back.
			// Unlike case 3, nothing is appended when kickerCount is 0.
			for (int i = 0; i < cardGroupArray.size(); i++) {
				sb.append("三张" + CardRules.getCardName(cardGroupArray.get(i).getCardId()));
			}
			
			if (kickerCount != 0) {
				if (kickerType == 1) {
					sb.append("带单张");
				} else {
					sb.append("带对子");
				}
			}
			break;
		}
		
		return sb.toString();
	}

	public int[] getCardIds() {
		return cardIds;
	}

	public int getCardCount() {
		return cardIds.length;
	}

	public int getKickerCount() {
		return kickerCount;
	}

	public int getKickerType() {
		return kickerType;
	}

	@Override
	protected String getDescription() {
		return description;
	}

	@Override
	protected String getItem() {
		return getName();
	}
	
	@Override
	protected String getSpeakString() {
		// The name and description are joined with no separator.
		if (description != null)
			return getName() + description;
		else
			return getName();
	}
}
