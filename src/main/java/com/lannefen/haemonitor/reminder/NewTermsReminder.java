package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.lannefen.haemonitor.AcceptOtherTermsActivity;
import com.lannefen.haemonitor.R;

/**
 * Dialog leading to the new terms. AcceptOtherTermsActivity stores "NewTermsAccepted"; until then
 * the host queues this dialog again.
 */
public class NewTermsReminder extends Reminder {

	private Dialog dialog;

	public NewTermsReminder(final Activity activity, String title, String msg) {

		super(title, msg);

		dialog = new AlertDialog.Builder(activity)
	        .setTitle(title)
	        .setMessage(msg)
	        .setPositiveButton(R.string.new_terms_i_agree, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	activity.startActivity(new Intent(activity, AcceptOtherTermsActivity.class));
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
