/*
 * Turns push broadcasts from Google's C2DM service into local state or status-bar notifications.
 * onReceive routes by action. Registration results go to handleRegistration, which keeps the
 * registration id in the "general_pref" preferences. Messages go to handleMessage, which posts one
 * notification. The message's "landing" extra chooses which screen the notification opens and
 * which notification ID it uses.
 */
package com.lannefen.haemonitor.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lannefen.haemonitor.CommunityActivity;
import com.lannefen.haemonitor.CustomSymptomListActivity;
import com.lannefen.haemonitor.GraphsActivity;
import com.lannefen.haemonitor.LogStressActivity;
import com.lannefen.haemonitor.MedicationsActivity;
import com.lannefen.haemonitor.MyStatusActivity;
import com.lannefen.haemonitor.PhotoTherapyActivity;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.SettingsActivity;
import com.lannefen.haemonitor.TabApplicationActivity;

public class C2DMReceiver extends BroadcastReceiver {
    /**
     * Each landing has its own ID. It serves both as the notification ID and as the PendingIntent
     * request code, so a new message replaces only the notification already shown for the same
     * landing.
     */
    private static final int NOTIFICATION_ID_HOME = 0;
    private static final int NOTIFICATION_ID_BM = 1;
    private static final String TAG = C2DMReceiver.class.getSimpleName();
    
    public static final int NOTIFICATION_ID_MEAL = 2;
    public static final int NOTIFICATION_ID_STRESS_LEVEL = 3;
    public static final int NOTIFICATION_ID_MISSED_MEDS = 4;
    public static final int NOTIFICATION_ID_PAIN_LEVEL = 5;
    public static final int NOTIFICATION_ID_CUSTOM_SYMPTOM = 6;
    public static final int NOTIFICATION_ID_MY_STATUS = 7;
    public static final int NOTIFICATION_ID_MEDICATIONS = 8;
    public static final int NOTIFICATION_ID_SOCIALIZE = 9;
    public static final int NOTIFICATION_ID_PHOTO_THERAPY = 10;
    public static final int NOTIFICATION_ID_MY_CHARTS = 11;
    public static final int NOTIFICATION_ID_SETTING = 12;

    /**
     * Any action other than the two C2DM actions is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    	// Registration and unregistration results arrive as separate intents and are received in the same manner.
    	
        // Registration result from the C2DM server
        if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {

        	// The registration intent carries exactly what handleRegistration reads: an error, an
        	// unregistered flag, or a new registration_id.
        	handleRegistration(context, intent);

        // A message from the C2DM servers; its payload carries the message, title and landing extras.
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        	
        	handleMessage(context, intent);
        }
    }

	/**
	 * Checks the extras in a fixed order: "error", then "unregistered", then "registration_id",
	 * and acts only on the first one present. For example, an intent holding both "error" and
	 * "registration_id" is only logged as a failed registration, and nothing is stored.
	 */
	private void handleRegistration(Context context, Intent intent) {

        // The same local is reused for each extra in turn, and only its null or non-null state
        // decides the branch.
        String registration = intent.getStringExtra("error");
        if(registration != null) {
            Log.d(TAG, "Registration failed: " + registration);
            
        } else {
        	
            registration = intent.getStringExtra("unregistered");
            if (registration != null) {

                Log.d(TAG, "unregistration done");
                
            	// Unregistering removes both the id and its sent flag, so no stale id remains in
            	// the preferences.
            	SharedPreferences prefs = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.remove("c2dm_registration_id");
        		editor.remove("c2dm_registration_id_sended");
        		editor.commit();
        		
            } else {
            
	            registration = intent.getStringExtra("registration_id");
	            if(registration != null){
	            	Log.d(TAG, "registration id received");
	            	
	        		SharedPreferences prefs = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
	        		SharedPreferences.Editor editor = prefs.edit();
	        		// Reads the extra again. It is the same value that was just null-checked.
	        		editor.putString("c2dm_registration_id", intent.getStringExtra("registration_id"));
	        		// A newly received id is stored with its sent flag cleared to false, so it is
	        		// marked as not yet sent even if an earlier id had been.
	        		editor.putBoolean("c2dm_registration_id_sended", false);
	        		editor.commit();
	            }
            }
        }
	}

    /**
     * Reads the message, title and landing extras and maps landing to a target activity. If
     * landing is null or unknown, the final branch opens the home tab screen. Every branch builds
     * the same kind of notification and differs only in its intent and ID.
     */
    private void handleMessage(Context context, Intent intent) {
    	Log.d(TAG, "message received");
    	
    	String message = intent.getExtras().getString("message");
    	String title = intent.getExtras().getString("title");
    	String landing = intent.getExtras().getString("landing");
    	
    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note;
		PendingIntent launchIntent;
		Intent notificationIntent;
		
		// Determine the landing page
		int notifyId = NOTIFICATION_ID_HOME;
		// A null landing fails every guarded comparison, so it always falls through to the final
		// home branch.
		if ((landing != null) && landing.equals("GIMONITOR_HOME")) {
			notificationIntent = new Intent(context, TabApplicationActivity.class);
			// Only this home branch adds FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET. The default branch
			// opens the same activity without it.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);			
			// Each branch uses its notification ID as the request code, since PendingIntents that
			// differ only in extras are one and the same; no PendingIntent flags.
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			// The title also serves as the ticker text, and the current time is the time shown on
			// the notification.
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			// DEFAULT_ALL turns on the default sound, vibration and lights.
			note.defaults |= Notification.DEFAULT_ALL;
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			// Sets the expanded view's title, body text and the tap action built above.
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		}  else if ((landing != null) && landing.equals("GIMONITOR_CUSTOM_SYMPTOM")) {
			notifyId = NOTIFICATION_ID_CUSTOM_SYMPTOM;
			// Opens the custom symptom list directly, outside the tab host.
			notificationIntent = new Intent(context, CustomSymptomListActivity.class);
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		} else if ((landing != null) && landing.equals("GIMONITOR_MEDICATIONS")) {
			notifyId = NOTIFICATION_ID_MEDICATIONS;
			notificationIntent = new Intent(context, TabApplicationActivity.class);
			// Opens the tab host and names the tab's class in "selected_activity". The request
			// code differs from the other tab-host branches, so their PendingIntents stay separate
			// even though their intents differ only in extras.
			notificationIntent.putExtra("selected_activity", MedicationsActivity.class.getName());
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);

		} else if ((landing != null) && landing.equals("GIMONITOR_MY_CHARTS")) {
			notifyId = NOTIFICATION_ID_MY_CHARTS;
			// Opens the graphs screen directly.
			notificationIntent = new Intent(context, GraphsActivity.class);
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		} else if ((landing != null) && landing.equals("GIMONITOR_MY_STATUS")) {
			notifyId = NOTIFICATION_ID_MY_STATUS;
			notificationIntent = new Intent(context, TabApplicationActivity.class);
			// Same tab-host pattern, selecting the status tab.
			notificationIntent.putExtra("selected_activity", MyStatusActivity.class.getName());
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		} else if ((landing != null) && landing.equals("GIMONITOR_PHOTO_THERAPY")) {
			notifyId = NOTIFICATION_ID_PHOTO_THERAPY;
			// Opens the photo therapy screen directly.
			notificationIntent = new Intent(context, PhotoTherapyActivity.class);
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		} else if ((landing != null) && landing.equals("GIMONITOR_SETTINGS")) {
			notifyId = NOTIFICATION_ID_SETTING;
			// Opens the settings screen directly.
			notificationIntent = new Intent(context, SettingsActivity.class);
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		} else if ((landing != null) && landing.equals("GIMONITOR_SOCIALIZE")) {
			notifyId = NOTIFICATION_ID_SOCIALIZE;
			notificationIntent = new Intent(context, TabApplicationActivity.class);
			// Same tab-host pattern, selecting the community tab.
			notificationIntent.putExtra("selected_activity", CommunityActivity.class.getName());
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
			
		} else if ((landing != null) && landing.equals("GIMONITOR_STRESS_LEVEL")) {
			notifyId = NOTIFICATION_ID_STRESS_LEVEL;
			// Opens the stress logging screen directly.
			notificationIntent = new Intent(context, LogStressActivity.class);
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);
		} else { //Handling default: home page
			// Handles a missing or unrecognised landing. It shares ID 0 with GIMONITOR_HOME, so
			// either one replaces the other's notification.
			notifyId = NOTIFICATION_ID_HOME;
			notificationIntent = new Intent(context, TabApplicationActivity.class);
			launchIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
			note = new Notification(R.drawable.status_bar_icon, title, System.currentTimeMillis());
			note.defaults |= Notification.DEFAULT_ALL;
			note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;		
			note.setLatestEventInfo(context, title, message, launchIntent);			
		}
		// The tag plus the ID identify the notification. Two messages with the same landing
		// replace each other, while different landings stack.
		nm.notify(TAG, notifyId, note);	
    }

}
