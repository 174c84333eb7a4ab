package com.amazon.insights;

/**
 * Stand-in for the Amazon Mobile App Analytics SDK's AmazonInsights (com.amazon.insights): the
 * entry to the event and session clients. The app makes a new AmazonInsights wherever it needs one,
 * so every instance shares the one event store and session of the process, as the SDK's instances
 * share the app's local event storage. Nothing goes to the network: recorded events wait on the
 * device until EventClient.submitEvents, which writes them to the log.
 */
public class AmazonInsights {

	private static final EventClient eventClient = new EventClient();
	private static final SessionClient sessionClient = new SessionClient(eventClient);

	public AmazonInsights() {
	}

	public EventClient getEventClient() {
		return eventClient;
	}

	public SessionClient getSessionClient() {
		return sessionClient;
	}
}
