/*
 * Lets the user record or edit an attack: start and end times, one of three severity levels, a
 * location and a note. It then stores the attack through EntityStorage and returns it to the
 * caller. onCreate fills the screen from the current time or from a "logEntity" extra. Taps go
 * through onClick either to managed dialogs, built in onCreateDialog and refreshed in
 * onPrepareDialog, or to the location screen, whose answer arrives in onActivityResult. The done
 * button checks the level and then the location before saveLogEntity writes the shared fields into
 * an entity. An attack with no end time shows one more dialog before the activity finishes.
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
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.gui.DateTimePickerDialog;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One listener serves every tappable view in the layout, and onClick tells them apart by view id.
 */
public class LogAttackActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "LogAttackActivity";
	/**
	 * Severity chosen by the user: 0 mild, 5 moderate, 10 severe. It is null until a button is
	 * pressed or a log is loaded, and saving is refused while it is null.
	 */
	private Integer level = null;

	private TextView txtStart;
	private TextView txtEnd;
	private Button btnMild;
	private Button btnModerate;
	private Button btnSevere;
	private TextView txtLocation;
	private EditText edtNote;
	private Button btnLogNow;
	/**
	 * Note editor layout, inflated once in onCreate and shared by onCreateDialog and
	 * onPrepareDialog, so its field keeps the last typed text until onPrepareDialog resets it.
	 */
	private View textEntryView;
	/**
	 * Ids for the managed dialogs: showDialog passes an id to onCreateDialog on its first use and
	 * to onPrepareDialog on every show.
	 */
	private static final int START_DATE_DIALOG = 1;
	private static final int END_DATE_DIALOG = 2;
	private static final int GREATER_END_DATE_DIALOG = 3;
	private static final int SELECT_LOCATION_ALERT_DIALOG = 4;
	private static final int NOTE_DIALOG = 5;
	private static final int REQUIRED_LEVEL_DIALOG = 6;
	private static final int ATTACK_ENDED_DIALOG = 7;

	/**
	 * The start defaults to the moment the screen opens. The end stays null while the attack has
	 * no end time, and a null end on save leads to the attack-ended dialog.
	 */
	private Calendar startedDateCal;
	private Calendar endedDateCal;
	/**
	 * Location entity key as a string. It is null until it is loaded or returned by the location
	 * screen, and saving is refused while it is null.
	 */
	private String location;
	private String note = "";
	private SimpleDateFormat dateFormat;
	private LayoutInflater factory;

	/**
	 * Log passed in for editing, or null for a new log; after saving it holds the stored entity
	 * that is returned to the caller.
	 */
	private AttackLogEntity logEntity;

	@Override
	public void onStart() {
		super.onStart();
		// Opened here and closed in onStop, so the logState calls in onResume and onPrepareDialog
		// fall between the two.
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		setContentView(R.layout.log_attack);
		// A null extra means a new attack; otherwise the block at the end of onCreate overwrites
		// the defaults set below.
		this.logEntity = (AttackLogEntity) getIntent().getSerializableExtra("logEntity");
		this.factory = LayoutInflater.from(this);
		this.startedDateCal = Calendar.getInstance();
		this.endedDateCal = null;
		this.dateFormat = DateManagement.getLogDateTimeFormatter();
		this.txtStart = (TextView) findViewById(R.id.log_attack_started_txv);
		this.txtStart.setOnClickListener(this);
		this.txtEnd = (TextView) findViewById(R.id.log_attack_ended_txv);
		this.txtEnd.setOnClickListener(this);
		this.btnMild = (Button) findViewById(R.id.log_attack_mild_btn);
		this.btnMild.setOnClickListener(this);
		this.btnModerate = (Button) findViewById(R.id.log_attack_moderate_btn);
		this.btnModerate.setOnClickListener(this);
		this.btnSevere = (Button) findViewById(R.id.log_attack_severe_btn);
		this.btnSevere.setOnClickListener(this);
		this.txtLocation = (TextView) findViewById(R.id.log_attack_location_txv);
		this.txtLocation.setOnClickListener(this);
		this.edtNote = (EditText) findViewById(R.id.edt_add_note);
		this.edtNote.setOnClickListener(this);
		this.textEntryView = factory.inflate(R.layout.note_dialog, null);
		this.btnLogNow = (Button) findViewById(R.id.log_attack_done_btn);
		this.btnLogNow.setOnClickListener(this);

		// Default labels: the start shows the current time, and the end is blank until an end time
		// is chosen.
		this.txtStart.setText(getResources().getString(R.string.log_attack_start_label,
				dateFormat.format(startedDateCal.getTime())));
		this.txtEnd.setText(getResources().getString(R.string.log_attack_end_label, ""));

		if (logEntity != null) {
			// Entity for load
			this.level = logEntity.getLevel();
			// Highlights the stored severity button; only a level of 0, 5 or 10 changes any
			// button.
			setButtonBackgroundImage();
			if (logEntity.getStart() != null) {
				startedDateCal = Calendar.getInstance();
				startedDateCal.setTime(logEntity.getStart());
				this.txtStart.setText(getResources().getString(R.string.log_attack_start_label,
						dateFormat.format(startedDateCal.getTime())));
			}

			if (logEntity.getEnd() != null) {
				endedDateCal = Calendar.getInstance();
				endedDateCal.setTime(logEntity.getEnd());
				this.txtEnd.setText(getResources().getString(R.string.log_attack_end_label,
						dateFormat.format(endedDateCal.getTime())));
			}

			// The key string is kept for saving, while the visible label is looked up from storage
			// with the same key.
			this.location = logEntity.getLocation().asString();
			this.txtLocation.setText(EntityStorage.getInstance(this)
					.getAttackLocation(logEntity.getLocation()));
			this.note = logEntity.getNote();
			this.edtNote.setText(note);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		CanOne.logState("log_attack_page");
	}

	/**
	 * Severity buttons set level and repaint all three buttons, the location label opens
	 * AttackLocationActivity for a result, and the other views open dialogs or save.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_attack_started_txv:
			showDialog(START_DATE_DIALOG);
			break;
		case R.id.log_attack_mild_btn:
			level = 0;
			setButtonBackgroundImage();
			break;
		case R.id.log_attack_moderate_btn:
			level = 5;
			setButtonBackgroundImage();
			break;
		case R.id.log_attack_severe_btn:
			level = 10;
			setButtonBackgroundImage();
			break;
		case R.id.log_attack_location_txv:
			Intent attackLocationPage = new Intent(this, AttackLocationActivity.class);
			startActivityForResult(attackLocationPage, ACTIVITY_RESULT_LOCATION);
			break;
		case R.id.edt_add_note:
			showDialog(NOTE_DIALOG);
			break;
		case R.id.log_attack_ended_txv:
			showDialog(END_DATE_DIALOG);
			break;
		case R.id.log_attack_done_btn:
			// Level is checked before location, so with neither set only the level warning
			// appears, and the user must press done again after fixing it.
			if (level == null) {
				showDialog(REQUIRED_LEVEL_DIALOG);
				break;
			}

			if (location == null) {
				showDialog(SELECT_LOCATION_ALERT_DIALOG);
				break;
			}

			// Save and exit
			saveLogEntity();
			break;
		}
	}

	/**
	 * Runs before every show of a managed dialog; the note field is reloaded from note, so text
	 * typed and then cancelled is discarded.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case START_DATE_DIALOG:
		case END_DATE_DIALOG:
			CanOne.logState("set_date_page");
			break;
		case NOTE_DIALOG:
			CanOne.logState("add_note_page");
			final EditText note_field = (EditText) textEntryView.findViewById(R.id.note_edit);
			note_field.setText(note);
			((AlertDialog) dialog).setView(textEntryView);
			break;
		}
	}

	/**
	 * Runs only the first time each id is shown, and later shows reuse that dialog, so each date
	 * picker starts from the value current at its first show.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case NOTE_DIALOG:
			final EditText note_field = (EditText) textEntryView.findViewById(R.id.note_edit);
			dialog = new AlertDialog.Builder(LogAttackActivity.this).setIcon(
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
		case START_DATE_DIALOG:
			// The picker starts from the current start time, or from now if there is none.
			Calendar dateStartCal = startedDateCal != null ? startedDateCal : Calendar
					.getInstance();
			dialog = new DateTimePickerDialog(LogAttackActivity.this,
					new DateTimePickerDialog.OnDateTimeSetListener() {

						public void onDateTimeSet(DatePicker datePickerView,
								TimePicker timePickerView, int year, int monthOfYear,
								int dayOfMonth, int hourOfDay, int minute) {
							if (startedDateCal == null)
								startedDateCal = Calendar.getInstance();
							// Example: with an end of 10:00 and a new start of 11:00 the
							// comparison is positive, so the end is cleared and the warning shown;
							// the start label is updated in either case.
							startedDateCal.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
							if (endedDateCal != null
									&& startedDateCal.compareTo(endedDateCal) > 0) {
								// the start date is greater than the end date
								showDialog(GREATER_END_DATE_DIALOG);
								endedDateCal = null;
								txtEnd.setText(getResources().getString(
										R.string.log_attack_end_label, ""));
							}
							txtStart.setText(getResources().getString(
									R.string.log_attack_start_label,
									dateFormat.format(startedDateCal.getTime())));
						}
					}, new Date(dateStartCal.getTimeInMillis()), false);
			break;
		case END_DATE_DIALOG:
			Calendar dateEndCal = endedDateCal != null ? endedDateCal : Calendar.getInstance();
			dialog = new DateTimePickerDialog(LogAttackActivity.this,
					new DateTimePickerDialog.OnDateTimeSetListener() {
						public void onDateTimeSet(DatePicker datePickerView,
								TimePicker timePickerView, int year, int monthOfYear,
								int dayOfMonth, int hourOfDay, int minute) {
							if (endedDateCal == null)
								endedDateCal = Calendar.getInstance();
							endedDateCal.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
							// An end before the start is rejected: the end goes back to null and
							// its label to blank, so the attack counts as not ended.
							if (startedDateCal.compareTo(endedDateCal) > 0) {
								// the start date is greater than the end date
								showDialog(GREATER_END_DATE_DIALOG);
								endedDateCal = null;
								txtEnd.setText(getResources().getString(
										R.string.log_attack_end_label, ""));
							} else
								txtEnd.setText(getResources().getString(
										R.string.log_attack_end_label,
										dateFormat.format(endedDateCal.getTime())));

						}
					}, new Date(dateEndCal.getTimeInMillis()), false);
			break;
		case GREATER_END_DATE_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(R.string.greater_end_date)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			break;
		case SELECT_LOCATION_ALERT_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(R.string.log_attack_you_must_select_location)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			break;
		case REQUIRED_LEVEL_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(R.string.log_attack_required_level_dialog)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			break;
		// Not cancelable, so the only way out is OK, which returns the already saved entity under
		// the "attack" extra and finishes.
		case ATTACK_ENDED_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.app_name)
					.setMessage(R.string.log_attack_attack_ended_dialog)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = getIntent().putExtra("attack", logEntity);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}).setCancelable(false).create();

			break;
		}
		return dialog;
	}

	/**
	 * Request code for the location screen, matched in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_LOCATION = 31;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_RESULT_LOCATION:
			if (resultCode == Activity.RESULT_OK) {
				// A missing id keeps the previous location, but the label is still replaced.
				String _location = data.getStringExtra("location_id");
				if (_location != null)
					this.location = _location;
				// location_name is read as a string resource id; when it is absent, the default
				// location label resource is shown.
				this.txtLocation.setText(data.getIntExtra("location_name",
						R.string.log_attack_location_label));
			}
			break;
		}
	}

	/**
	 * Writes the screen state into the loaded entity, or into a new one with a fresh key, and
	 * saves it. With an end time it finishes at once with the entity in the "attack" extra;
	 * without one it shows the attack-ended dialog, which finishes on OK.
	 */
	private void saveLogEntity() {
		AttackLogEntity attackLog;
		if (logEntity != null)
			attackLog = logEntity;
		else
			attackLog = new AttackLogEntity(new EntityKey());

		// Null calendars are stored as null dates.
		attackLog.setStart(startedDateCal != null ? startedDateCal.getTime() : null);
		attackLog.setEnd(endedDateCal != null ? endedDateCal.getTime() : null);
		attackLog.setLevel(level);
		// location is non-null here, because onClick checks it before calling this method.
		attackLog.setLocation(new EntityKey(location));
		attackLog.setNote(note);

		// Save the entity in the db
		EntityStorage.getInstance(getApplicationContext()).save(attackLog);

		// Update the logEntity returned to the caller
		this.logEntity = attackLog;
		if (this.endedDateCal == null) {
			// Attack is started but isn't ended
			showDialog(ATTACK_ENDED_DIALOG);
		} else {
			// EXIT
			Intent intent = getIntent().putExtra("attack", attackLog);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Marks exactly one of the three buttons as selected to match level, and other values leave
	 * the backgrounds unchanged. level must be non-null, because equals is called on it.
	 */
	private void setButtonBackgroundImage() {
		if (level.equals(0)) {
			this.btnMild.setBackgroundResource(R.drawable.green_button_selected);
			this.btnModerate.setBackgroundResource(R.drawable.yellow_btn);
			this.btnSevere.setBackgroundResource(R.drawable.red_btn);
		} else if (level.equals(5)) {
			this.btnMild.setBackgroundResource(R.drawable.green_btn);
			this.btnModerate.setBackgroundResource(R.drawable.yellow_button_selected);
			this.btnSevere.setBackgroundResource(R.drawable.red_btn);
		} else if (level.equals(10)) {
			this.btnMild.setBackgroundResource(R.drawable.green_btn);
			this.btnModerate.setBackgroundResource(R.drawable.yellow_btn);
			this.btnSevere.setBackgroundResource(R.drawable.red_button_selected);
		}
	}

}
