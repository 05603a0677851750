/*
 * Three genders, each with a display label and an icon file name; SECRET reuses the male icon.
 */
package com.elvator.game.enumerate;

public enum Gender {

	MALE("男性", "male.png"), FEMALE("女性", "female.png"), SECRET("保密", "male.png");
	
	/**
	 * Maps by ordinal: 0 gives MALE, 1 gives FEMALE, and any other value, including negatives and
	 * 2, gives SECRET. Reordering the constants therefore changes decoding.
	 */
	public static Gender fromInt(int n) {
		if(MALE.ordinal() == n) {
			return MALE;
		} else if(FEMALE.ordinal() == n) {
			return FEMALE;
		} else {
			return SECRET;
		}
	}

	private final String description;

	private final String css;

	Gender(String description, String css) {
		this.description = description;
		this.css = css;
	}

	public String getCss() {
		return css;
	}

	public String getDescription() {
		return description;
	}
}
