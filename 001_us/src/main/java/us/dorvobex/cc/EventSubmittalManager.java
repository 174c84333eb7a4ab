/*
 * Runs on its own thread, asking the insights event client to submit recorded events and
 * re-polling every 60 milliseconds. Once setNoMoreEventSubmittals has been called, the next
 * submittal sets done and ends run, so calling it before start yields one submittal.
 */
package us.dorvobex.cc;

import android.util.Log;

import com.amazon.insights.AmazonInsights;

public class EventSubmittalManager extends Thread {
	long lastSubmitTime = 0L;
	boolean done = false;
	boolean noMoreEventSubmittals = false;	
	AmazonInsights insights = SyteRio.getInstance().getInsightsInstance();
		
	public EventSubmittalManager() {
		
	}
	
	public void setNoMoreEventSubmittals() {
		noMoreEventSubmittals = true;				
	}
	
	public void submitEvents() {
		// Elapsed milliseconds are compared with 60; while lastSubmitTime is still 0 the first
		// pass submits.
		if((System.currentTimeMillis()-lastSubmitTime) > 60.0) {
			insights.getEventClient().submitEvents();
			if(noMoreEventSubmittals) {
				done = true;
			} else {
				lastSubmitTime = System.currentTimeMillis();
			}	
		}
	}
	
	public void run() {
		while(!done) {
			submitEvents(); 
			try {
				EventSubmittalManager.sleep(60L);
			} catch(InterruptedException ie) {
				Log.d(SyteRio.TAG, "EventSubmittalManager.run() got InterruptedException="+ie);
			}
		}		
	}
}
