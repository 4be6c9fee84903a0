package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.lannefen.haemonitor.AddDoctorActivity;
import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.HomeActivity;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.SearchDoctorActivity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;

/**
 * Dialog for a user with no doctor. Its button leads to adding one, as the Settings doctor button
 * does when no doctor is stored.
 */
public class DoctorReminder extends Reminder {

	private Dialog dialog;
	private Activity activity;

	public DoctorReminder(final Activity activity, String title, String msg) {

		super(title, msg);

		this.activity = activity;

		dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.doctor_reminder_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// A state of "--" (a user outside the US) adds the doctor by hand; any other
                	// state, including null, searches for one.
                	UserInfoEntity userInfo = EntityStorage.getInstance(activity.getApplicationContext()).getUserInfoEntity();
                	if (userInfo.getState() != null && userInfo.getState().equals("--"))
                		activity.startActivity(new Intent(activity, AddDoctorActivity.class));
                	else
                		activity.startActivity(new Intent(activity, SearchDoctorActivity.class));
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	deleteHomeReminder();
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
			    // Back behaves like Cancel.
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
