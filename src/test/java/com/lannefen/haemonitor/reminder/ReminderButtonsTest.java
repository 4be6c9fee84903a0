/*
 * Shows each kind of reminder dialog over a bare activity, presses its positive button, and checks
 * which activity was started, if any. The test also checks that the age-limit reminder starts
 * nothing and only closes its dialog.
 */
package com.lannefen.haemonitor.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lannefen.haemonitor.AcceptOtherTermsActivity;
import com.lannefen.haemonitor.SearchDoctorActivity;
import com.lannefen.haemonitor.TermsOfServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderButtonsTest {

	/**
	 * A fresh bare activity for each test. Each reminder shows its dialog on it, and the
	 * activities the reminders start are read from its shadow.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The latest dialog is whatever the second show() leaves, so its button is the one pressed.
	 * The click's posted work then runs on the main looper.
	 */
	private AlertDialog press(IReminder reminder, int button) {
		reminder.show();
		// show() runs again on every focus regain.
		reminder.show();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Each call takes the intent off the shadow's queue, so every later check sees only what the
	 * latest press started. It gives null when nothing was started.
	 */
	private String started() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void eachReminderButtonLeadsWhereItSays() {
		press(new AcceptTermsReminder(activity, "t", "m"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(TermsOfServiceActivity.class.getName(), started());
		// Started without a result, so the terms page has no calling activity and records the acceptance.
		assertEquals(-1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		press(new NewTermsReminder(activity, "t", "m"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(AcceptOtherTermsActivity.class.getName(), started());

		// No state stored: the doctor is searched for.
		press(new DoctorReminder(activity, "t", "m"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SearchDoctorActivity.class.getName(), started());

		// The age-limit reminder displays the message it was given. Its positive button closes the
		// dialog without starting an activity.
		AlertDialog age = press(new AgeLimitReminder(activity, "t", "age msg"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("age msg", shadowOf(age).getMessage().toString());
		assertFalse(age.isShowing());
		// Null here also shows that nothing was left over from the earlier presses, since each
		// earlier started() call took its intent off the queue.
		assertNull(started());
	}
}
