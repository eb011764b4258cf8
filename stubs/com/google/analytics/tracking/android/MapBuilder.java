package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's hit builder, which is not served: an event's fields in a
 * map, as EasyTracker.send takes them.
 */
public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.map.put("category", category);
		builder.map.put("action", action);
		if (label != null) {
			builder.map.put("label", label);
		}
		if (value != null) {
			builder.map.put("value", value.toString());
		}
		return builder;
	}

	public Map<String, String> build() {
		return map;
	}
}
