package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.TermsOfServiceActivity;

/**
 * Dialog asking the user to accept the terms of service. It cannot be declined: the host queues
 * it again until TermsManager reports the terms accepted.
 */
public class AcceptTermsReminder extends Reminder {

	private Dialog dialog;

	public AcceptTermsReminder(final Activity activity, String title, String msg) {

		super(title, msg);

		dialog = new AlertDialog.Builder(activity)
	        .setTitle(title)
	        .setMessage(msg)
	        .setPositiveButton(R.string.terms_dialog_btn, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Started without asking for a result, so TermsOfServiceActivity sees no calling
	            	// activity and its accept button records the acceptance.
	            	activity.startActivity(new Intent(activity, TermsOfServiceActivity.class));
	            }
	        })
	        .setOnKeyListener(new DialogInterface.OnKeyListener() {
				// Back finishes the host activity instead of answering the dialog.
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						activity.finish();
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
}
