/*
 * Lets the user log a level for a user-defined symptom with a date and a note, either creating a
 * new log or editing one passed in, and saves it through EntityStorage. onCreate resolves the
 * symptom from the bundle and then, if a "logEntity" extra is present, from that log's reference,
 * which takes precedence. The date comes back from DateTimeActivity in onActivityResult, and the
 * level is read from the slider's touch listener at save time. The note comes from a managed
 * dialog that the options menu can also open. Pressing the log button saves and finishes with
 * RESULT_OK.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.listeners.LogLevelSliderOnTouchListener;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen for creating or editing a custom symptom log. The symptom comes from the
 * "com.lannefen.haemonitor.CustomSymptom" bundle or from the "logEntity" extra.
 */
public class LogCustomSymptomActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "LogCustomSymptomActivity";
	private Button btnSlider;
	/**
	 * Log time: it defaults to when the screen is created and is replaced by the loaded log's date
	 * or by DateTimeActivity's result.
	 */
	private Date date;

	private EditText edtNote;
	private String note = "";
	private View textEntryView;
	private SimpleDateFormat dateFormat;
	private Button btnLogNow;
	/**
	 * Symptom being logged. It stays null when neither the bundle nor a loaded log supplies one,
	 * and then nothing is saved.
	 */
	private CustomSymptomEntity customSymptomEntity = null;
	/**
	 * Holds the slider state; the saved level is whatever it holds when the log button is pressed.
	 */
	private LogLevelSliderOnTouchListener logLevelSliderListener;

	private Bundle customSymptomBundle;

	private CustomSymptomLogEntity logEntity;
	private TextView textDate;

	private static final int NOTE_DIALOG = 1;

	@Override
	public void onStart() {
		super.onStart();
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		setContentView(R.layout.log_symptom_page);

		LayoutInflater factory = LayoutInflater.from(this);
		// Level slider
		LinearLayout logLevelLayout = (LinearLayout) findViewById(R.id.log_level_container);
		logLevelLayout.addView(factory.inflate(R.layout.log_level_scale, null));
		// Note Dialog
		textEntryView = factory.inflate(R.layout.note_dialog, null);
		// get custom symptom bundle
		customSymptomBundle = this.getIntent().getExtras()
				.getBundle("com.lannefen.haemonitor.CustomSymptom");

		// If the bundle is not null I link the entity with the view
		if (customSymptomBundle != null) {
			// The bundle carries the symptom's key under "key", which is looked up in storage to
			// get the name shown as the log type.
			String customSymptomSelectedUniqID = customSymptomBundle.getString("key");
			customSymptomEntity = EntityStorage.getInstance(getApplicationContext())
					.getCustomSymptomEntity(customSymptomSelectedUniqID);
			((TextView) findViewById(R.id.txt_log_type)).setText(customSymptomEntity.getName());
		}

		// Load entity if it is sent
		logEntity = (CustomSymptomLogEntity) getIntent()
				.getSerializableExtra("logEntity");

		textDate = (TextView) findViewById(R.id.edt_set_log_time);
		textDate.setOnClickListener(this);

		this.logLevelSliderListener = new LogLevelSliderOnTouchListener(this);
		btnSlider = (Button) findViewById(R.id.slider_btn);
		btnSlider.setOnTouchListener(logLevelSliderListener);

		btnLogNow = (Button) findViewById(R.id.btn_log_now);
		btnLogNow.setOnClickListener(this);

		edtNote = (EditText) findViewById(R.id.edt_add_note);
		edtNote.setOnClickListener(this);

		this.dateFormat = DateManagement.getLogDateTimeFormatter();
		date = new Date();
		// set text label into level slider
		((TextView) findViewById(R.id.lbl_level_high)).setText(R.string.bad);
		((TextView) findViewById(R.id.lbl_level_medium)).setText(R.string.medium);
		((TextView) findViewById(R.id.lbl_level_low)).setText(R.string.good);

		// Editing: the loaded log's level, date, note and symptom override the defaults and any
		// symptom taken from the bundle.
		if (logEntity != null) {
			this.logLevelSliderListener
					.setLevel(Integer.valueOf(logEntity.getLevel().intValue()));
			this.date = logEntity.getDate();
			textDate.setText(dateFormat.format(this.date));
			this.note = logEntity.getNote();
			edtNote.setText(note);
			String customSymptomSelectedUniqID = logEntity.getRefCustomSymptom().asString();
			customSymptomEntity = EntityStorage.getInstance(getApplicationContext())
					.getCustomSymptomEntity(customSymptomSelectedUniqID);
			((TextView) findViewById(R.id.txt_log_type)).setText(customSymptomEntity.getName());
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		CanOne.logState("log_custom_symptoms_page");
		// Refreshes the date label on every resume, so it matches date, including right after
		// onCreate.
		textDate.setText(dateFormat.format(this.date));
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Updates the loaded log or builds one with a fresh key. With no symptom the method does
	 * nothing, yet onClick still finishes with RESULT_OK.
	 */
	private void saveLogCustomSymptomEntity() {

		if (customSymptomEntity != null) {
			CustomSymptomLogEntity customSymptomLogEntity;
			if (logEntity != null)
				customSymptomLogEntity = logEntity;
			else
				customSymptomLogEntity = new CustomSymptomLogEntity(new EntityKey());

			customSymptomLogEntity.setDate(date);
			customSymptomLogEntity.setRefCustomSymptom(customSymptomEntity.getEntityKey());
			customSymptomLogEntity.setLevel(logLevelSliderListener.getSelectedLevel());
			customSymptomLogEntity.setNote(note);
			// Save the entity in the db
			EntityStorage.getInstance(getApplicationContext()).save(customSymptomLogEntity);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edt_add_note:
			showDialog(NOTE_DIALOG);
			break;
		case R.id.edt_set_log_time:
			Intent i = new Intent(this, DateTimeActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("date", date);
			i.putExtras(b);
			// The current date is sent in a bundle so DateTimeActivity can start from it; the
			// answer comes back under ACTIVITY_RESULT_DATE.
			startActivityForResult(i, ACTIVITY_RESULT_DATE);
			break;
		case R.id.btn_log_now:
			saveLogCustomSymptomEntity();
			// Returns the incoming intent as it is; the saved entity is not attached to the
			// result.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
			break;
		}

	}

	private static final int ACTIVITY_RESULT_DATE = 10;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_RESULT_DATE:
			if (resultCode == Activity.RESULT_OK) {
				// A missing date keeps the previous value, and the label is refreshed either way.
				Date _date = (Date) data.getSerializableExtra("date");
				if (_date != null)
					this.date = _date;
				textDate.setText(dateFormat.format(this.date));
			}
			break;
		}
	}

	/**
	 * Called before each show; it reloads the field from note so that cancelled edits are dropped.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case NOTE_DIALOG:
			CanOne.logState("add_note_page");
			final EditText note_field = (EditText) textEntryView.findViewById(R.id.note_edit);
			note_field.setText(note);
			((AlertDialog) dialog).setView(textEntryView);
			break;
		}
	}

	/**
	 * Built once per id. Save copies the field into note and the note box, and Cancel leaves note
	 * untouched.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case NOTE_DIALOG:
			final EditText note_field = (EditText) textEntryView.findViewById(R.id.note_edit);
			dialog = new AlertDialog.Builder(LogCustomSymptomActivity.this).setIcon(
					R.drawable.ic_menu_edit).setTitle(R.string.note).setView(textEntryView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							note = note_field.getText().toString();
							edtNote.setText(note);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.log_custom_symptom_menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * The add-note item opens the same note dialog as tapping the note box, and other items get
	 * the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selection = true;
		switch (item.getItemId()) {
		case R.id.log_custom_symptom_menu_add_note:
			Log.d(TAG, "add note");
			showDialog(NOTE_DIALOG);
			break;
		default:
			selection = super.onOptionsItemSelected(item);
		}
		return selection;
	}

}
