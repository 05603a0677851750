/*
 * A list item for one rank. It shows the rank's name, adding the pair label unless count is
 * exactly 1, followed by an optional description when spoken.
 */
package com.elvator.game.poker;

import app.solnovik.CardRules;

import com.elvator.common.BaseItem2;

class RankItem extends BaseItem2 {
	int rank;
	int count;
	String description;

	public RankItem(int rank, int count, String description) {
		this.rank = rank;
		this.count = count;
		this.description = description;
	}
	
	private String getName() {
		StringBuilder sb = new StringBuilder();
		// Any count other than 1, including 0 or 3, takes the pair label; getNum likewise reports
		// 2 for those counts.
		if (count == 1) {
			sb.append(CardRules.getCardName(rank));
		} else {
			sb.append("对");
			sb.append(CardRules.getCardName(rank));
		}
		
		return sb.toString();
	}

	public int getRank() {
		return rank;
	}
	
	@Override
	protected String getDescription() {
		return description;
	}

	@Override
	protected String getItem() {
		return getName();
	}
	
	public int getNum() {
		return count == 1 ? 1 : 2;
	}
	
	@Override
	protected String getSpeakString() {
		if (description != null)
			return getName() + description;
		else
			return getName();
	}
}
