package com.elvator.common;

import org.jsoup.parser.Parser;

public class TextUtils2 {
	/**
	 * Text left by Jsoup.clean: entities unescaped, runs of white space made one space, trimmed.
	 */
	public static String normalize(String text) {
		if (text == null) {
			return null;
		}
		return Parser.unescapeEntities(text, false).replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}
}
