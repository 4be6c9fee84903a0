/*
 * Shows a dialog inviting the user to fill in missing logs. The gap starts the day after the given
 * latest log date, but the start is moved to about a week ago when the gap is older than that. Yes
 * opens DataGapStep1Activity, and No removes the reminder from HomeActivity. Both buttons store
 * the current time as "last_dgw", which HomeReminderGenerator treats as the latest log date. Back
 * finishes the host activity.
 */
package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import com.lannefen.haemonitor.DataGapStep1Activity;
import com.lannefen.haemonitor.HomeActivity;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.util.DateManagement;

import java.util.Calendar;
import java.util.Date;

public class DataGapReminder extends Reminder {

    /**
     * The first day the dialog asks about. It is set once in the constructor and then formatted
     * into the message.
     */
    private Date gapStartDate;
    private Dialog dialog;

	public DataGapReminder(final Activity activity, String title, String msg, Date latestLogDate) {

		super(title, msg);
		
		// Adds 86,400,000 ms, which is one day, to the latest log time.
		gapStartDate = new Date(latestLogDate.getTime() + 1000 * 60 * 60 * 24 /*+ 1 day*/);
		
		// Limit data gap recovery window to the last 7 days
    	Calendar gapPlus7Days = Calendar.getInstance();
    	gapPlus7Days.setTime(gapStartDate);
    	gapPlus7Days.add(Calendar.DAY_OF_MONTH, 7);
    	// Moves the start only when the gap start plus 7 days ends before the end of yesterday.
    	// For example, a log 40 days old gives a start 39 days ago, and adding 7 days gives 32
    	// days ago, which is before yesterday. The start then becomes the end of the day 7 days
    	// ago. The 604,800,000 ms product still fits in an int.
    	if (DateManagement.getEndOfDay(gapPlus7Days.getTime()).compareTo(DateManagement.getEndOfDay(new Date(System.currentTimeMillis()-(1000*60*60*24)))) < 0) {
    		gapStartDate = DateManagement.getEndOfDay(new Date(System.currentTimeMillis()-(7*1000*60*60*24)/*now - 7 days*/));
    	}
		
        // Formats the date as weekday, abbreviated month and day. The msg resource must hold a
        // format specifier to receive it.
        String locStartDate = DateFormat.format("EEEE, MMM d", gapStartDate).toString();
        this.message = String.format(msg, locStartDate);
		dialog = new AlertDialog.Builder(activity)
	        .setTitle(title)
	        .setMessage(this.message) 
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {	            	
	        		Intent step1 = new Intent(activity, DataGapStep1Activity.class);
	        		activity.startActivity(step1);
	        		
	        		// Stores "last_dgw" after starting the next screen, so the generator uses this
	        		// time as the new latest date.
	        		saveLastDGW(activity.getApplicationContext());
	            }
	        })
	        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {	            	
	            	deleteHomeReminder(activity);
	            	// Declining also stores "last_dgw", so the 30-day wait starts again whichever
	            	// button is pressed.
	            	saveLastDGW(activity);
	            }
	        })
	        .setOnKeyListener(new DialogInterface.OnKeyListener() {
				// The dialog is not cancelable, so Back is handled here. It finishes the host
				// activity and consumes the key, and every other key is passed on.
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK)
			        {	        	
						activity.finish();
						return true;
			        }
					return false;
				}
			})
	        .setCancelable(false)
	        .create();
	}	

	/**
	 * Writes the current time to "general_pref" under "last_dgw". commit writes synchronously
	 * before returning.
	 */
	protected void saveLastDGW(Context context) {
		SharedPreferences pref = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("last_dgw", System.currentTimeMillis());
		editor.commit();		
	}

	public void show() {		
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * Uses an exact class match, so a subclass of HomeActivity is not notified.
	 */
	private void deleteHomeReminder(Activity activity) {
		if (activity.getClass().equals(HomeActivity.class)) {
			((HomeActivity) activity).deleteReminder();
		}
	}
}
