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

	public AcceptTermsReminder(Activity activity, String title, String msg) {
		// Started without asking for a result, so TermsOfServiceActivity sees no calling activity
		// and its accept button records the acceptance.
		this(activity, title, msg, R.string.terms_dialog_btn, TermsOfServiceActivity.class);
	}

	/** The dialog whose button opens the given terms screen, for this reminder and NewTermsReminder. */
	protected AcceptTermsReminder(final Activity activity, String title, String msg, int button, final Class<? extends Activity> terms) {

		super(title, msg);

		dialog = new AlertDialog.Builder(activity)
	        .setTitle(title)
	        .setMessage(msg)
	        .setPositiveButton(button, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	activity.startActivity(new Intent(activity, terms));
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
