package us.dorvobex.cc.ui;

import android.util.Log;

import com.amazon.insights.Event;
import com.amazon.insights.EventClient;

import us.dorvobex.cc.SyteRio;

/**
 * One analytics event of a screen: createEvent names it, appendMessage adds what happened, and
 * recordEvent records it with those messages on the insights event client, where it waits until
 * SyteRio.submitAAEvents sends it. After recording, a new event of the same name starts, with no
 * messages yet.
 */
public class AAeventHandler {

	static final String MESSAGE = "message";

	private EventClient eventClient;
	private Event event;
	private StringBuilder message = new StringBuilder();

	public AAeventHandler() {
		eventClient = SyteRio.getInstance().getInsightsInstance().getEventClient();
	}

	public void createEvent(String name) {
		Log.d(SyteRio.tag, "AAeventHandler.createEvent() name="+name);
		event = eventClient.createEvent(name);
		message.setLength(0);
	}

	public void appendMessage(String msg) {
		Log.d(SyteRio.tag, "AAeventHandler.appendMessage() msg="+msg);
		if(message.length() > 0) {
			message.append("; ");
		}
		message.append(msg);
	}

	public void recordEvent() {
		Log.d(SyteRio.tag, "AAeventHandler.recordEvent() message="+message);
		if(message.length() > 0) {
			event.addAttribute(MESSAGE, message.toString());
		}
		eventClient.recordEvent(event);
		event = eventClient.createEvent(event.getEventType());
		message.setLength(0);
	}
}
