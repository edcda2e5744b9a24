/*
 * Shows a timed splash animation or skips it, then opens the Settings activity. onCreate calls
 * connectAccounts, which reads the stored account statuses. If any account is not offline, it
 * starts Settings at once. Otherwise showSplashScreen starts a background LoadingSplash thread
 * that posts image ids to mHandler, and the handler swaps the layout background. The static
 * isRunning flag is set by onResume and cleared by onPause, and it is shared with that thread to
 * decide whether the thread may open Settings when it ends.
 */
package com.bririvan.android.imclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.StatusMode;

import java.util.concurrent.atomic.AtomicInteger;

public class Splash extends Activity {

	private static final String LOG_TAG = "Splash";
	RelativeLayout splashScreen;
	private static final int SCREEN_LOADING_DURATION=3000;
	/**
	 * Static so isRunning() can read it without an instance; the loader thread reads it too.
	 */
	private static boolean isRunning=true;
	AtomicInteger token;
	private Thread mLoader;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {             
        super.onCreate(savedInstanceState);                
        isRunning=true;
        setContentView(R.layout.splash_screen);
        // Must be created before connectAccounts runs, because that method locks on it.
        this.token= new AtomicInteger();
        connectAccounts();
    }

	@Override
	protected void onStart() 
    {    
          super.onStart(); 
    } 
	
	@Override
	protected void onResume()
	{
		isRunning=true;
		Log.v(LOG_TAG,"on resume called....**...");
		super.onResume();
		// The images ended while the splash was away, so they run again.
		if (mLoader != null && !mLoader.isAlive())
			showSplashScreen();
	}
	
	@Override
	protected void onPause()
	{
		isRunning=false;
		Log.v(LOG_TAG,"on Pause called....**...");
		super.onPause();
	}

	public static boolean isRunning() {
		return isRunning;
	}
	
	
	
	public void connectAccounts()
	{	
		synchronized(token)
		{
		this.token.set(this.checkForEnabledAccounts());
		Log.v(LOG_TAG, String.valueOf(this.token.get()));

		if(this.token.get()==1)
		{
			/** An account is enabled, so the settings page is opened right away **/

			Intent loginIntent=new Intent(Splash.this,Settings.class);  
			startActivity(loginIntent);
			isRunning=false;
			Splash.this.finish();
		}
		else if(this.token.get()==0)
		{
			/** No account is enabled, so the splash animation is shown before the settings page **/
			showSplashScreen();
		}
		}
	}
		

	public void showSplashScreen() {
		// Looked up before the thread starts so the handler has a view when the first message
		// arrives.
		splashScreen = (RelativeLayout) findViewById(R.id.bgSplash);

		LoadingSplash loading = new LoadingSplash();
		mLoader = new Thread(loading);
		mLoader.start();
	}

	/**
	 * Returns 0 only when both the Gtalk and Facebook statuses equal the offline ordinal; any
	 * other mix, such as Gtalk online with Facebook offline, returns 1.
	 */
	public int checkForEnabledAccounts() {

		int gtalkStatus = PreferenceHelper.getInstance(this).getGtalkStatus();
		int facebookStatus = PreferenceHelper.getInstance(this).getFacebookStatus();

		if (gtalkStatus == StatusMode.offline.ordinal() && facebookStatus == StatusMode.offline.ordinal()) {
			return 0;
		} else {
			return 1;
		}
	}
	
	
	// Cycles through the splash images, then opens the settings page
	public class LoadingSplash implements Runnable {
		int elapsedTime = 0;

		@Override
		public void run() {

			try {
				// Each pass shows three images for 500 ms each and adds 1500, so from 0 the loop
				// runs two passes (1500, then 3000), about three seconds in all.
				while (elapsedTime < SCREEN_LOADING_DURATION) {
					Message msg = mHandler
							.obtainMessage(R.drawable.splash_screen_1);
					mHandler.sendMessage(msg);
					elapsedTime = elapsedTime + 500;
					Thread.sleep(500);

					msg = mHandler.obtainMessage(R.drawable.splash_screen_2);
					mHandler.sendMessage(msg);
					elapsedTime = elapsedTime + 500;
					Thread.sleep(500);

					msg = mHandler.obtainMessage(R.drawable.splash_screen_3);
					mHandler.sendMessage(msg);
					elapsedTime = elapsedTime + 500;
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {

				// This is in the finally block, so the settings page opens even if the sleep is
				// interrupted, unless the splash was left meanwhile; onResume shows the images again.
				if (isRunning) {
					Intent loginIntent = new Intent(getBaseContext(), Settings.class);
					startActivity(loginIntent);
					isRunning=false;
					Splash.this.finish();
				}
			}
		}

	}

	/**
	 * Created with the activity, so its messages are handled on that thread and the view can be
	 * changed there; msg.what carries the drawable id to show.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.drawable.splash_screen_1:
				splashScreen
						.setBackgroundResource(R.drawable.splash_screen_1);
				break;
			case R.drawable.splash_screen_2:
				splashScreen
						.setBackgroundResource(R.drawable.splash_screen_2);
				break;
			case R.drawable.splash_screen_3:
				splashScreen
						.setBackgroundResource(R.drawable.splash_screen_3);
				break;
			}
		}
	};

}
