/*
 * Shows the main layout for one second, then starts HAEMonitor and finishes itself, so Back does
 * not return to this screen.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torvifen.canone.CanOne;

public class SplashScreen extends Activity {
	
	static final String TAG = "SplashScreen";
	
	/**
	 * Created on the main thread with the activity, so the posted runnable runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onStart()
	{
		super.onStart();
		CanOne.open();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		CanOne.close();
	}
	
	@Override
	public void onDestroy()
	{
		// Back during the delay leaves the app: the main screen is then not started.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        
		// The delay is in milliseconds, 1000 ms here.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				
				Intent i = new Intent(getApplicationContext(), HAEMonitor.class);
				startActivity(i);
				finish();
			}
		}, 1000);
        
    }
}
