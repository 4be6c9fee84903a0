package com.lannefen.haemonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannefen.haemonitor.LannefenReminderService;

/**
 * When the alarm fires or the device starts, this only starts LannefenReminderService. The incoming intent's action and
 * extras are neither checked nor passed on.
 */
public class LannefenAlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = "LannefenAlarmReceiver";
	public static final String ACTION_LANNEFEN_ALARM = "com.lannefen.haemonitor.ACTION_HAE_MONITOR_ALARM";

	// Starts the reminder service when the scheduled alarm fires.
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent reminderService = new Intent(context, LannefenReminderService.class);
        context.startService(reminderService);
	}	
}
