package com.elvator.financial.enums;

/**
 * Budget period; stored by ordinal (0 = Month).
 */
public enum BudgetType {

	Month

}
