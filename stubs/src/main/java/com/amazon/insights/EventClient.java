package com.amazon.insights;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Amazon insights SDK's EventClient: creates events, keeps the recorded ones on
 * the device and submits them on submitEvents. Submitting here writes each waiting event to the
 * log (tag "AmazonInsights") instead of sending it to the analytics service, then forgets it.
 * Events are recorded on the UI thread and submitted from a background thread.
 */
public class EventClient {

	static final String TAG = "AmazonInsights";

	private final List<Event> recorded = new ArrayList<Event>();

	EventClient() {
	}

	public Event createEvent(String eventType) {
		return new Event(eventType);
	}

	public void recordEvent(Event event) {
		synchronized(recorded) {
			recorded.add(event);
		}
		Log.d(TAG, "EventClient.recordEvent() "+event);
	}

	public void submitEvents() {
		List<Event> batch;
		synchronized(recorded) {
			if(recorded.isEmpty()) {
				return;
			}
			batch = new ArrayList<Event>(recorded);
			recorded.clear();
		}
		for(Event e : batch) {
			Log.i(TAG, "EventClient.submitEvents() submitted "+e);
		}
		Log.i(TAG, "EventClient.submitEvents() submitted "+batch.size()+" event(s)");
	}
}
