package com.elvator.financial.enums;

/**
 * How statistics are grouped: by day, month or year.
 */
public enum FoldingType {

	DAY, MONTH, YEAY

}
