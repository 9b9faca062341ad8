/* Stand-in for the Google Analytics v3 EasyTracker (not served by any registry): sends nothing; it
 * keeps every hit it is given, with the fields set through set() merged in, for a run to read. */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker sInstance;

	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/** The hit's own parameters win over the fields set before. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
	}

	/** Every hit sent so far, oldest first. */
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
