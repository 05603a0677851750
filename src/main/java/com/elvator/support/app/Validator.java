package com.elvator.support.app;

/**
 * Checks the text of an InputDialog.
 */
public interface Validator {
	/**
	 * The message to speak when the text is refused, or null when it is accepted.
	 */
	String isValid(String text);

	boolean isMultiLine();

	/**
	 * The most characters the field takes; 0 or less is unlimited.
	 */
	int getMaxLength();

	/**
	 * The limits, told with the prompt; null or "" tells none.
	 */
	String getLimitString();
}
