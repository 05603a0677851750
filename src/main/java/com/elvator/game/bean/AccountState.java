package com.elvator.game.bean;

/**
 * State of a cloud account, as the login reply gives it.
 */
public enum AccountState {
	NORMAL
}
