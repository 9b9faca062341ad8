/* Stand-in for Simple Facebook's Permissions (not served by any registry): the permissions the app
 * asks for, each with the name the sign-in grants it under. */
package com.sromku.simple.fb;

public enum Permissions {
	BASIC_INFO("basic_info"),
	EMAIL("email"),
	PUBLISH_ACTION("publish_actions");

	private final String value;

	Permissions(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
