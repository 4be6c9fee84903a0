/*
 * Runs one background pass each time the service is created. It synchronizes the local database
 * with the server, reads the date of the latest log, and then either schedules an alarm broadcast
 * for the next due reminder or, if that moment has passed, posts the reminder at once. The service
 * stops itself when the pass ends, whatever the outcome.
 */
package com.lannefen.haemonitor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.lannefen.haemonitor.server.Synchronizer;
import com.lannefen.haemonitor.util.DateManagement;

import java.util.Calendar;
import java.util.Date;

/**
 * LannefenReminderService
 * This service synchronizes with the server and then calls the
 * checkLatestLogAndLaunchNotification method
 *  
 */
public class LannefenReminderService extends Service {

	/** Used for LOG output */
	protected static final String TAG = "LannefenReminderService";

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {		
		// Returning null means the service cannot be bound and works only when started.
		return null;
	}

	
	@Override
	public void onCreate() {		
		final LannefenReminderService service = this;		
		// The work runs on a separate thread because network and database calls must not block the
		// main thread that runs onCreate.
		Thread t = new Thread(new Runnable() {
	        public void run() {	  
	        	Synchronizer synchronizer = Synchronizer.getInstance(service.getApplicationContext());
	        	try {
					// Synchronization comes first so the latest log date read next includes logs
					// fetched from the server. If it throws, no reminder is checked.
					synchronizer.synchronizeDatabaseWithServer();
					checkLatestLogAndLaunchNotification(service);
					Log.i(TAG, "SINCRONIZZAZIONE ANDATA A BUON FINE");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "ERRORE DI SINCRONIZZAZIONE");
				} finally {
					// The service has done its one job, whatever the outcome, so it stops itself.
					service.stopSelf();
				}
	        	
	        }
	    });
		t.start();
	}
	
	
	
	/**
	 * Checks the latest log and launchs the notification alarm if appropriate.
	 */
	private void checkLatestLogAndLaunchNotification(Context context) {		
		
		// Try to find the date of the latest log			
		Date latestLogDate = EntityStorage.getInstance(context.getApplicationContext()).getLatestLogDate();
		latestLogDate = DateManagement.getEndOfDay(latestLogDate);
		
		SharedPreferences pref = getSharedPreferences("general_pref", 
                Context.MODE_PRIVATE);

        // A frequency of 0 turns reminders off. With no stored value it defaults to 1 day.
        int reminderFreqDays = pref.getInt("reminder_frequency_days", 1);
        if (reminderFreqDays !=0) {					
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(latestLogDate != null ? latestLogDate : new Date());
			// Example: frequency 3 and the default hour 8 give a due time 3 days and 8 hours after
			// the end-of-day time of the latest log. With no log, the count starts from now.
			calendar.add(Calendar.DATE, reminderFreqDays);
			calendar.add(Calendar.HOUR, pref.getInt("reminder_hour", 8));
			// A due time still in the future goes to the alarm. One already reached means the
			// reminder is overdue and is shown now.
			if (calendar.getTime().compareTo(new Date()) > 0) {
				// Launch the appropriate alarm.
				Intent intent = new Intent("com.lannefen.haemonitor.ACTION_HAE_MONITOR_ALARM");
		        // Request code 0 and the same action give the same PendingIntent on every pass, so
		        // the alarm set below replaces any earlier one instead of adding another.
		        PendingIntent sender = PendingIntent.getBroadcast(context,
		                0, intent, 0);
		        // Schedule the alarm!
		        AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
			} else {
				// Here is simply launch the notification.
				NotificationManager mNM = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
				String text = "";
				
				// Only frequencies 1, 3 and 7 have a wording. Any other value leaves the text
				// empty before it goes into the message.
				switch (reminderFreqDays) {
				case 1:
					text = context.getResources().getString(R.string.reminder_freq_24_hours);
					break;
				case 3:
					text = context.getResources().getString(R.string.reminder_freq_3_days);
					break;
				case 7:
					text = context.getResources().getString(R.string.reminder_freq_week);
					break;
				}
		    	
				text = String.format(context.getResources().getString(R.string.notification_msg), text); 
		        
				int icon = R.drawable.status_bar_icon;				
		    	Notification notification = new Notification(icon, text, System.currentTimeMillis());

		    	notification.defaults = Notification.DEFAULT_ALL;
		        notification.flags = Notification.FLAG_SHOW_LIGHTS;
		        
		        // The PendingIntent to launch our activity if the user selects this notification.
		        Intent notificationLaunchIntent = new Intent(context, ReminderPopUpActivity.class);
		        notificationLaunchIntent.putExtra("com.lannefen.haemonitor.NotificationMsg", text);
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationLaunchIntent, 0);
		        notification.setLatestEventInfo(context, context.getResources().getString(R.string.notification_title), 
		        		text, contentIntent);
		        // The fixed id 1 makes a new reminder replace one still on screen.
		        mNM.notify(1, notification);

			}
        }
	}
}
