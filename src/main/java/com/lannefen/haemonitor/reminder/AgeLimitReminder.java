package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.lannefen.haemonitor.HomeActivity;
import com.lannefen.haemonitor.R;

/**
 * The age-limit message, as SettingsActivity's AGE_LIMIT_DIALOG shows it. OK only closes it; the
 * host queues it again on its next resume while the stored birthdate is under 13 years ago.
 */
public class AgeLimitReminder extends Reminder {

	private Dialog dialog;
	private Activity activity;

	public AgeLimitReminder(final Activity activity, String title, String msg) {

		super(title, msg);

		this.activity = activity;

		dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	deleteHomeReminder();
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
			    // Back behaves like OK.
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        if (keyCode == KeyEvent.KEYCODE_BACK) {
			        	dismiss();
			        	deleteHomeReminder();
			            return true;
			        }
			        return false;
			    }
			})
            .setCancelable(false)
            .create();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	private void deleteHomeReminder() {
		if (activity.getClass().equals(HomeActivity.class)) {
			((HomeActivity) activity).deleteReminder();
		}
	}
}
