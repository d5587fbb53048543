/*
 * An immutable name and email pair; the constructor accepts nulls.
 */
package com.telvozo.pos.admin;

public class User {

	private final String name;
	private final String email;

	public User(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
