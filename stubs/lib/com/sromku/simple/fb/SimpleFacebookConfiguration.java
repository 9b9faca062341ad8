/* Stand-in for Simple Facebook's SimpleFacebookConfiguration (not served by any registry): the app
 * id, namespace, audience and permissions that the next sign-in request uses. */
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

import java.util.ArrayList;
import java.util.List;

public class SimpleFacebookConfiguration {

	private final String appId;
	private final String namespace;
	private final SessionDefaultAudience defaultAudience;
	private final Permissions[] permissions;

	private SimpleFacebookConfiguration(Builder builder) {
		appId = builder.appId;
		namespace = builder.namespace;
		defaultAudience = builder.defaultAudience;
		permissions = builder.permissions;
	}

	/** The names of the configured permissions, as a session holds them. */
	List<String> getPermissionNames() {
		List<String> names = new ArrayList<String>();
		for (Permissions permission : permissions) {
			names.add(permission.getValue());
		}
		return names;
	}

	public static class Builder {
		private String appId;
		private String namespace;
		private SessionDefaultAudience defaultAudience;
		private Permissions[] permissions = new Permissions[0];

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			this.namespace = namespace;
			return this;
		}

		public Builder setDefaultAudience(SessionDefaultAudience defaultAudience) {
			this.defaultAudience = defaultAudience;
			return this;
		}

		public Builder setPermissions(Permissions[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}
