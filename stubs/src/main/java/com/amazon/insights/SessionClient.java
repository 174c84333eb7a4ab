package com.amazon.insights;

import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Amazon insights SDK's SessionClient: the app's usage session, paused and
 * resumed with its screens. The first resume starts a session; pause and resume are recorded as
 * session events in the event client, like the SDK's own "_session.*" events.
 */
public class SessionClient {

	static final String SESSION_START_EVENT_TYPE = "_session.start";
	static final String SESSION_PAUSE_EVENT_TYPE = "_session.pause";
	static final String SESSION_RESUME_EVENT_TYPE = "_session.resume";

	private final EventClient eventClient;
	private String sessionId = null;
	private boolean paused = false;

	SessionClient(EventClient eventClient) {
		this.eventClient = eventClient;
	}

	public synchronized void pauseSession() {
		if(sessionId == null || paused) {
			return;
		}
		paused = true;
		record(SESSION_PAUSE_EVENT_TYPE);
	}

	public synchronized void resumeSession() {
		if(sessionId == null) {
			sessionId = UUID.randomUUID().toString();
			paused = false;
			record(SESSION_START_EVENT_TYPE);
		} else if(paused) {
			paused = false;
			record(SESSION_RESUME_EVENT_TYPE);
		}
	}

	private void record(String type) {
		Log.d(EventClient.TAG, "SessionClient "+type+" session="+sessionId);
		Event e = eventClient.createEvent(type);
		e.addAttribute("session.id", sessionId);
		eventClient.recordEvent(e);
	}
}
