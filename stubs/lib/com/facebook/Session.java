/* Stand-in for the Facebook SDK's Session (not served by any registry): an open sign-in with its
 * granted permissions and a fresh access token; the sign-in stand-in (SimpleFacebook) opens and
 * drops it. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	private final List<String> permissions;
	private final String accessToken = UUID.randomUUID().toString().replace("-", "");

	public Session(List<String> permissions) {
		this.permissions = new ArrayList<String>(permissions);
	}

	public void addPermissions(List<String> granted) {
		for (String permission : granted) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public String getAccessToken() {
		return accessToken;
	}
}
