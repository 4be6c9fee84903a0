/*
 * Lets the user pick a date and time, starting from the "date" extra or the current moment, and
 * sends the choice back to the caller. The TimePicker listener edits the selected Date in place,
 * while the DatePicker listener rebuilds it through the shared Calendar c; both refresh the text
 * display. Save puts the result in the "date" extra of the launching intent and finishes with
 * RESULT_OK.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeActivity extends Activity
{
	private TextView dateTimeDisplay;
	private Button btnSave;

	private static final String TAG = "DateTimeActivity";
	private SimpleDateFormat dateFormat;
	private Date currentDateTimeSelected;
	
	/**
	 * Shared by onCreate, which seeds it from the starting date to fill both pickers, and by the
	 * date listener, which builds each new Date from it.
	 */
	final Calendar c = Calendar.getInstance();
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		CanOne.open();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		CanOne.close();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		setContentView(R.layout.date_time);
	
		Bundle bundle = this.getIntent().getExtras();
		// getExtras is used without a null check, so the activity must be started with at least
		// one extra; a missing or null "date" falls back to now.
		Date date = (Date) bundle.getSerializable("date");
		if (date == null)
			currentDateTimeSelected = new Date();//to get the current date and time
		else
			currentDateTimeSelected = date;
		c.setTime(currentDateTimeSelected);
		
		// capture our View elements
		dateFormat = DateManagement.getLogDateTimeFormatter();
		dateTimeDisplay = (TextView) findViewById(R.id.dateDisplay);
		btnSave = (Button) findViewById(R.id.btn_save_time);
		// add a click listener to the button
		btnSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The launching intent is reused as the result, so its other extras go back to the
				// caller alongside the new "date".
				Intent mIntent = DateTimeActivity.this.getIntent();
				mIntent.putExtra("date", currentDateTimeSelected);
				DateTimeActivity.this.setResult(Activity.RESULT_OK, mIntent);
				DateTimeActivity.this.finish();
				
			}
		});
	
		// Sort out the Time and TimePicker
		final TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker timeView, int hourOfDay, int minute){
				// Only the hour and minute of the held Date change here; the Calendar c is left as
				// it was, which is why the date listener copies them back from the Date.
				currentDateTimeSelected.setHours(hourOfDay);
				currentDateTimeSelected.setMinutes(minute);
				updateDisplay(currentDateTimeSelected);
			}
		});
		
		// Sort out the Date and DatePicker
		DatePicker dateView = (DatePicker) findViewById(R.id.datePicker);
		dateView.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), mDateSetListener);
		updateDisplay(currentDateTimeSelected);
		
	}
	
	
	private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			// Copying hour and minute first keeps a time chosen earlier; example: after picking
			// 14:30 the Calendar still holds the starting time, and without these lines a date
			// change would put that older time back.
			c.set(Calendar.HOUR_OF_DAY, currentDateTimeSelected.getHours());
			c.set(Calendar.MINUTE, currentDateTimeSelected.getMinutes());
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);	
			currentDateTimeSelected = c.getTime();
			updateDisplay(currentDateTimeSelected);
		}
	};

	/**
	 * The parameter shadows the field of the same name; it is formatted with the log date-time
	 * format from DateManagement.
	 */
	private void updateDisplay(Date currentDateTimeSelected) {
		dateTimeDisplay.setText(dateFormat.format(currentDateTimeSelected));
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.d(TAG, "onRestart");
	}
	
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		
		CanOne.logState("set_date_page");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
}
