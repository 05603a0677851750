package com.elvator.support.app;

/**
 * Length limits: at least minLength characters (empty refused when above 0), at most maxLength
 * (-1 is unlimited).
 */
public class InputValidator implements Validator {
	private final int minLength;
	private final int maxLength;
	private final boolean multiLine;

	public InputValidator() {
		this(1, -1, false);
	}

	public InputValidator(int minLength, int maxLength, boolean multiLine) {
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.multiLine = multiLine;
	}

	@Override
	public String isValid(String text) {
		int length = text == null ? 0 : text.length();
		if (minLength > 0 && length == 0) {
			return "输入内容不能为空";
		}
		if (length < minLength) {
			return "至少输入" + minLength + "个字";
		}
		if (maxLength > 0 && length > maxLength) {
			return "最多输入" + maxLength + "个字";
		}
		return null;
	}

	@Override
	public boolean isMultiLine() {
		return multiLine;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public String getLimitString() {
		if (minLength > 1 && maxLength > 0) {
			return "请输入" + minLength + "到" + maxLength + "个字";
		} else if (minLength > 1) {
			return "至少输入" + minLength + "个字";
		} else if (maxLength > 0) {
			return "最多输入" + maxLength + "个字";
		}
		return null;
	}
}
