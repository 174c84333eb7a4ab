package us.dorvobex.core;

/**
 * The party of the current call and whether the call came in or goes out.
 */
public class CallState {

	private CallerInfo mCallerInfo;
	private boolean mIncoming = false;

	public CallState(CallerInfo callerInfo) {
		mCallerInfo = callerInfo;
	}

	public CallerInfo getCallerInfo() {
		return mCallerInfo;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	public void setIncoming(boolean incoming) {
		mIncoming = incoming;
	}

}
