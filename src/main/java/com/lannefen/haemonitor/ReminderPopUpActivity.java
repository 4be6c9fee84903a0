/*
 * Shows a reminder dialog over an invisible activity, using the message from the launching
 * intent's extra. On creation it clears the reminder notification, then shows one non-cancelable
 * dialog. The dialog either opens HAEMonitor or schedules the reminder broadcast again one day
 * later, and both buttons finish the activity.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torvifen.canone.CanOne;

import java.util.Calendar;
import java.util.Date;

/**
 * Activity model used to show the notification for updating the information
 * 
 */
public class ReminderPopUpActivity extends Activity {
    
	private static final int REMINDER_DIALOG = 1;
    protected Context ctx;
    /**
     * Read in onCreate before showDialog, so it is set when onCreateDialog builds the dialog. If
     * the extra is missing, it stays null.
     */
    private String notificationMsg;
    
	@Override
	public void onStart() {
		super.onStart();
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;
		// Notification id 1 is cancelled first, so the status bar entry disappears once the popup
		// opens.
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// id of the reminder notification
		mNM.cancel(1);

		// Hides the activity's own window, so only the dialog is seen.
		setVisible(false);
		
		notificationMsg = getIntent().getStringExtra("com.lannefen.haemonitor.NotificationMsg") ;
		showDialog(REMINDER_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case REMINDER_DIALOG:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.notification_title)
			.setMessage(notificationMsg)
			.setPositiveButton(R.string.notification_btn_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {
					startActivity(new Intent(ctx, HAEMonitor.class));
					finish();
				}
			})
			.setNegativeButton(R.string.notification_btn_remind, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {
					//remind after 1 day
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					// Adds one calendar day to the current time: 10:00 today becomes 10:00
					// tomorrow, also across month ends.
					calendar.add(Calendar.DATE, 1);
					
					Intent i = new Intent("com.lannefen.haemonitor.ACTION_HAE_MONITOR_ALARM");
					// Request code 0 with no flags reuses an equal PendingIntent. AlarmManager.set
					// then replaces that intent's earlier alarm, so repeated taps leave one
					// pending reminder.
					PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, i, 0);

					// Schedule the alarm!
					AlarmManager am = (AlarmManager)ctx.getSystemService(ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is consumed and the dialog is not cancelable, so the user must pick one
					// of the two buttons.
					if (keyCode == KeyEvent.KEYCODE_BACK) return true;
					return false;
				}
			}).setCancelable(false).create();
			break;
		}
		return alertDialog;
	}
}
