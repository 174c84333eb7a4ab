package us.dorvobex.trs.ui;

import android.os.Handler;

import java.util.ArrayList;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.core.Caption;

/**
 * Background thread that feeds queued caption text to the writer one word every 100 ms.
 */
public class StreamWriter extends Thread {
	private ArrayList<Caption> displayList = new ArrayList<Caption>();
	private StreamWriterInterface mWriter;
	private volatile boolean bGo;
	private final Handler mHandler = new Handler();
	private final Runnable mNextWord = new Runnable() {
		public void run() {
			if (bGo)
				checkBuffer();
		}
	};
	
	public StreamWriter(StreamWriterInterface writer) {
		mWriter = writer;
		bGo = true;
	}
	
	/**
	 * Empty messages are dropped so the queue never holds a caption with no text.
	 */
	public void appendText(String msg, Caption.TextType theType) {
		if(msg.length() > 0) {
			Caption c = new Caption();
			c.text(msg);
			c.type(theType);
			displayList.add(c);
		}
	}
	
	private void checkBuffer() {
		if(displayList.size() > 0) {
			Caption c = displayList.get(0);
			if(c != null) {
				
				String theBuffer = c.text();
				

				// Caption.text ends every caption with a space, so its last word is pushed too.
				int next = theBuffer.indexOf(" ");
				// push the next word (including its trailing space) and keep the rest
				if(next > -1) {
					String theWord = theBuffer.substring(0, next+1);
					mWriter.pushText(theWord, c.type());
					theBuffer = theBuffer.substring(next+1);

					if(theBuffer.length() == 0 ) {
						if(displayList.size() > 0)
							displayList.remove(0);
					} else {
						c.text(theBuffer);
					}	
				}
			}
		}

	}

	
	public void run() {
		while(bGo) {
			try {
					sleep(100);
			} catch(Exception e) {
				SyteRio.getInstance().logExceptionToAA(e, "Exception StreamWriter.run()");
			}
			// each word is written on the thread that made this writer, the one that flushes it,
			// so that no word handed over before a flush shows after the words the flush writes;
			// that thread is woken only when there is a word to write
			if (hasData())
				mHandler.post(mNextWord);
		}
	}
	
	
	/**
	 * Stops the loop, then drains on the caller's thread.
	 */
	public void flush() {
		bGo = false;
		while(displayList.size() > 0)
			checkBuffer();
	}
	public boolean hasData() {
		return displayList.size() > 0;
	}
}
