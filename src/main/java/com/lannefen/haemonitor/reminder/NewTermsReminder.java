package com.lannefen.haemonitor.reminder;

import android.app.Activity;

import com.lannefen.haemonitor.AcceptOtherTermsActivity;
import com.lannefen.haemonitor.R;

/**
 * Dialog leading to the new terms. AcceptOtherTermsActivity stores "NewTermsAccepted"; until then
 * the host queues this dialog again. Back finishes the host, as with AcceptTermsReminder.
 */
public class NewTermsReminder extends AcceptTermsReminder {

	public NewTermsReminder(Activity activity, String title, String msg) {
		super(activity, title, msg, R.string.new_terms_i_agree, AcceptOtherTermsActivity.class);
	}
}
