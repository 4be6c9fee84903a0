/*
 * Shows the date-and-time dialog over a bare activity, changes the date and the hour, presses the
 * positive button, and checks the five values the listener receives.
 */
package com.lannefen.haemonitor.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lannefen.haemonitor.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerDialogTest {

	@Test
	public void setButtonHandsThePickedDateAndTimeToTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Holds the year, month, day, hour and minute, in that order, as the listener receives
		// them.
		final int[] got = new int[5];
		Calendar initial = Calendar.getInstance();
		// Calendar months start at 0, so this is 15 January 2020 at 9:30.
		initial.set(2020, 0, 15, 9, 30);
		DateTimePickerDialog dialog = new DateTimePickerDialog(activity, new DateTimePickerDialog.OnDateTimeSetListener() {
			public void onDateTimeSet(DatePicker d, TimePicker t, int year, int month, int day, int hour, int minute) {
				got[0] = year; got[1] = month; got[2] = day; got[3] = hour; got[4] = minute;
			}
		}, initial.getTime(), false);
		dialog.show();

		((DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(2021, 4, 3);
		((TimePicker) dialog.findViewById(R.id.TimePicker)).setCurrentHour(17);
		// Before this click the pickers hold 2021, month 4 (May, counted from 0 as in Calendar),
		// day 3, and hour 17.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted, so the listener has run before
		// the values are checked.
		shadowOf(Looper.getMainLooper()).idle();

		// The minute was not touched, so it is still the initial one.
		assertArrayEquals(new int[] {2021, 4, 3, 17, 30}, got);
	}
}
