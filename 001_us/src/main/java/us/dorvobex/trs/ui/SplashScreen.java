package us.dorvobex.trs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

import us.dorvobex.cc.R;

/**
 * Splash activity that closes itself with result code 1 after a timer has ticked enough times; the
 * static flag reports whether an instance is alive.
 */
public class SplashScreen extends Activity
{
	static boolean active = false;
	Timer mTimer;
	int mCount = 0;

	private Runnable Timer_Tick = new Runnable() {
		public void run() {

			// The timer fires at once and then every 5000 ms, so this passes on the third tick
			// (counts 0, 1, 2), about 10 seconds after start.
			if (mCount++ >= 2) {
				// Cancel first so no later tick posts another finish after the activity is gone.
				mTimer.cancel();
				setResult(1,null);
				finish();
			}
		}
	};

	public static boolean isActive() {
		return SplashScreen.active;
	}

	private static void setActive(boolean value) {
		Log.d("SyteRio", "SplashScreen.setActive() setting active=" + value);
		SplashScreen.active = value;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d("SyteRio", "SplashScreen (onCreate) activity START");
		setActive(true);
		// Must come before requestWindowFeature and setContentView, which fix the window decor.
		setTheme(android.R.style.Theme_NoTitleBar); // important that this is before requestWindowFeature
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Removes title bar
        setContentView(R.layout.iprelaysplash);

		mTimer = new Timer();
		// Timer runs on its own thread, so each tick is posted to the UI thread through
		// TimerMethod.
		mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 5000);
    }

	public void onDestroy() {
		super.onDestroy();
		Log.d("SyteRio", "SplashScreen (onDestroy) activity END");
		mTimer.cancel();
		setActive(false);
	}
	
	private void TimerMethod()
    {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }
}
