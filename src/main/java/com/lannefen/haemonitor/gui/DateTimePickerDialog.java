package com.lannefen.haemonitor.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lannefen.haemonitor.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date picker and a time picker (layout date_time_picker), both set to the initial
 * date. The set_time button hands the picked values to the listener; month is 0-based, as
 * Calendar has it.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateTimeSetListener {
		void onDateTimeSet(DatePicker datePickerView, TimePicker timePickerView, int year, int monthOfYear,
				int dayOfMonth, int hourOfDay, int minute);
	}

	private final OnDateTimeSetListener callBack;
	private final DatePicker datePicker;
	private final TimePicker timePicker;

	public DateTimePickerDialog(Context context, OnDateTimeSetListener callBack, Date initial, boolean is24HourView) {
		super(context);
		this.callBack = callBack;

		View view = LayoutInflater.from(context).inflate(R.layout.date_time_picker, null);
		setView(view);
		datePicker = (DatePicker) view.findViewById(R.id.DatePicker);
		timePicker = (TimePicker) view.findViewById(R.id.TimePicker);

		Calendar c = Calendar.getInstance();
		c.setTime(initial);
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(is24HourView);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

		setButton(BUTTON_POSITIVE, context.getText(R.string.set_time), this);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void onClick(DialogInterface dialog, int which) {
		// Clearing focus commits a value still being typed into a picker field.
		datePicker.clearFocus();
		timePicker.clearFocus();
		callBack.onDateTimeSet(datePicker, timePicker, datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
	}
}
