package com.elvator.game.DTO;

import com.elvator.game.bean.User;

/**
 * Reply of the cloud login: the account and the token the game server login sends on.
 */
public class LoginResponse extends ApiResponse {
	private User user;

	private String token;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
