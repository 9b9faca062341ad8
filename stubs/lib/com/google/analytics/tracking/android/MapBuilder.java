/* Stand-in for the Google Analytics v3 MapBuilder (not served by any registry): builds the parameter
 * map of one hit, keyed by measurement-protocol names ("&t", "&ec", ...). */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> params = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		params.put("&t", hitType);
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder("event");
		builder.put("&ec", category);
		builder.put("&ea", action);
		builder.put("&el", label);
		builder.put("&ev", value == null ? null : value.toString());
		return builder;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	private void put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
