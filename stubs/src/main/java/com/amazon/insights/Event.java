package com.amazon.insights;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Amazon insights SDK's Event: an event type with string attributes, made by
 * EventClient.createEvent and kept by EventClient.recordEvent.
 */
public class Event {

	private final String eventType;
	private final long timestamp;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	Event(String eventType) {
		this.eventType = eventType;
		this.timestamp = System.currentTimeMillis();
	}

	public String getEventType() {
		return eventType;
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return "Event[type="+eventType+" timestamp="+timestamp+" attributes="+attributes+"]";
	}
}
