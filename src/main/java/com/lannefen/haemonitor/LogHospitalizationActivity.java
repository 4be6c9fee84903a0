/*
 * Lets the user create or edit one hospitalization record, with a start and end date-time, an ICU
 * toggle and a free-text note, then saves it through EntityStorage and returns RESULT_OK. onCreate
 * fills the two Calendar fields from an optional entity sent in the launching intent. The two
 * managed date-time dialogs write back into those Calendars through their listeners, which also
 * keep the start from falling after the end. The note is edited in HospitalizationDetailsActivity
 * and comes back through onActivityResult. saveLogEntity reads all of these fields at the moment
 * the done button is pressed.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.HospitalizationLogEntity;
import com.lannefen.haemonitor.gui.DateTimePickerDialog;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogHospitalizationActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LogHospitalizationActivity";

    private static final int START_DATE_DIALOG = 1;
    private static final int END_DATE_DIALOG = 2;
    private static final int GREATER_END_DATE_DIALOG = 3;

    private Button btnLogNow;
    private TextView txtStart;
    private TextView txtEnd;
    private TextView txtWhy;
    private ToggleButton btnIcu;

    /**
     * Entity sent as the "logEntity" extra when an existing record is edited; null for a new
     * record, in which case saveLogEntity builds a fresh one with a new EntityKey.
     */
    private HospitalizationLogEntity logEntity;
    private SimpleDateFormat dateFormat;
    /**
     * Starts as now and is never set back to null in this class, which is why the end listener can
     * compare against it without a null check.
     */
    private Calendar startedDateCal;
    /**
     * Null means no end chosen; it starts null, is reset to null whenever a chosen end would fall
     * before the start, and saveLogEntity then stores a null end.
     */
    private Calendar endedDateCal;
    private String note = "";

    @Override
    public void onStart()
    {
        super.onStart();
        // CanOne.open and CanOne.close are paired with onStart and onStop, so each visible period
        // of the activity gets exactly one open and one close.
        CanOne.open();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CanOne.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.log_hospitalization);

        // getSerializableExtra returns null when the extra is absent, which is how a new record is
        // told apart from an edit.
        logEntity = (HospitalizationLogEntity) getIntent().getSerializableExtra("logEntity");

        startedDateCal = Calendar.getInstance();
        endedDateCal = null;

        dateFormat = DateManagement.getLogDateTimeFormatter();

        txtStart = (TextView) findViewById(R.id.log_hospitalization_started_txv);
        txtStart.setOnClickListener(this);
        txtEnd = (TextView) findViewById(R.id.log_hospitalization_ended_txv);
        txtEnd.setOnClickListener(this);
        txtWhy = (TextView) findViewById(R.id.log_hospitalization_why_txv);
        txtWhy.setOnClickListener(this);
        btnIcu = (ToggleButton) findViewById(R.id.log_hospitalization_icu_btn);
        btnLogNow = (Button) findViewById(R.id.log_hospitalization_done_btn);
        btnLogNow.setOnClickListener(this);

        // Labels are first filled for a new record: the start shows the current time and the end
        // label is formatted with an empty string.
        txtStart.setText(getResources().getString(R.string.log_hospitalization_start_label, dateFormat.format(startedDateCal.getTime())));
        txtEnd.setText(getResources().getString(R.string.log_hospitalization_end_label, ""));

        // When editing, only the fields the entity actually has replace the defaults. For example,
        // an entity with a start but a null end shows its start and leaves the end label blank.
        if(logEntity!=null)
        {
            if(logEntity.getStart()!=null)
            {
                startedDateCal = Calendar.getInstance();
                startedDateCal.setTime(logEntity.getStart());
                txtStart.setText(getResources().getString(R.string.log_hospitalization_start_label, dateFormat.format(startedDateCal.getTime())));
            }

            if(logEntity.getEnd()!=null)
            {
                endedDateCal = Calendar.getInstance();
                endedDateCal.setTime(logEntity.getEnd());
                txtEnd.setText(getResources().getString(R.string.log_hospitalization_end_label, dateFormat.format(endedDateCal.getTime())));
            }

            note = logEntity.getNote();

            // ICU is stored as an int: only 1 turns the toggle on and any other value leaves it
            // off. saveLogEntity writes it back as 1 or 0.
            if(logEntity.getIcu()==1)
                btnIcu.setChecked(true);
            else
                btnIcu.setChecked(false);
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
        CanOne.logState("log_hospitalization_page");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.log_hospitalization_started_txv:
                showDialog(START_DATE_DIALOG);
                break;
            case R.id.log_hospitalization_ended_txv:
                showDialog(END_DATE_DIALOG);
                break;
            case R.id.log_hospitalization_why_txv:
                // The current note is handed over under "note"; the edited text returns through
                // onActivityResult with the same request code.
                Intent hospitalizationDetailsPage = new Intent(LogHospitalizationActivity.this, HospitalizationDetailsActivity.class);
                hospitalizationDetailsPage.putExtra("note", note);
                startActivityForResult(hospitalizationDetailsPage, ActivityConstants.HOSPITALIZATION_DETAILS_ACTIVITY);
                break;
            case R.id.log_hospitalization_done_btn:
                // Saving happens before RESULT_OK is set, and the result carries the original
                // launching intent, so the caller gets back the extras it sent.
                saveLogEntity();
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    /**
     * Runs every time a managed dialog is shown, not only when it is first built, so the state is
     * logged on each opening of either picker. The warning dialog logs nothing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case START_DATE_DIALOG:
            case END_DATE_DIALOG:
                CanOne.logState("set_date_page");
        }
    }



    /**
     * Managed dialogs are built once per id and then reused, so the initial date given to each
     * picker here applies only the first time that picker opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case START_DATE_DIALOG:
                Calendar startDateCal = startedDateCal != null ? startedDateCal : Calendar.getInstance();
                dialog = new DateTimePickerDialog(this, mStartDateTimeSetListener, startDateCal.getTime(), false);
                break;
            case END_DATE_DIALOG:
                // With no end chosen yet, the end picker opens at the current time.
                Calendar endDateCal = endedDateCal != null ? endedDateCal : Calendar.getInstance();
                dialog = new DateTimePickerDialog(this, mEndDateTimeSetListener, endDateCal.getTime(), false);
                break;
            case GREATER_END_DATE_DIALOG:
                // Warning shown by either listener when the start would fall after the end.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.greater_end_date)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Empty handler: the positive button already closes the
                                    // dialog, and there is nothing else to do.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivityConstants.HOSPITALIZATION_DETAILS_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    String _note = data.getStringExtra("note");
                    // A null note in the result keeps the previous note rather than clearing it.
                    if(_note!=null) note = _note;
                }
                break;
        }
    }

    private void saveLogEntity()
    {
        // Reusing the entity that was passed in keeps its key, so an edit is saved as the same
        // record instead of a new one.
        HospitalizationLogEntity hospitalizationLog = logEntity!=null ? logEntity : new HospitalizationLogEntity(new EntityKey());
        hospitalizationLog.setStart(startedDateCal != null ? startedDateCal.getTime() : null);
        hospitalizationLog.setEnd(endedDateCal != null ? endedDateCal.getTime() : null);
        hospitalizationLog.setNote(note);
        hospitalizationLog.setIcu(btnIcu.isChecked() ? 1 : 0);
        EntityStorage.getInstance(getApplicationContext()).save(hospitalizationLog);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Called when the start picker is confirmed. If an end exists and the new start is after it,
     * the end is cleared instead of the start being rejected.
     */
    private DateTimePickerDialog.OnDateTimeSetListener mStartDateTimeSetListener = new DateTimePickerDialog.OnDateTimeSetListener() {

        public void onDateTimeSet(DatePicker datePickerView, TimePicker timePickerView, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
            if (startedDateCal == null) startedDateCal = Calendar.getInstance();
            // Calendar.set leaves seconds and milliseconds as they were, and monthOfYear is
            // zero-based, as the picker supplies it.
            startedDateCal.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);

            //check started date is greater than end date
            if (endedDateCal != null && (startedDateCal.compareTo(endedDateCal) > 0)) {
                // Example: the end is 10:00 and the user picks a start of 11:00. The warning
                // shows, the end label goes blank, and the start label shows 11:00.
                showDialog(GREATER_END_DATE_DIALOG);
                endedDateCal = null;
                txtEnd.setText(getResources().getString(R.string.log_hospitalization_end_label, ""));
                txtStart.setText(getResources().getString(R.string.log_hospitalization_start_label, dateFormat.format(startedDateCal.getTime())));
            } else {
                txtStart.setText(getResources().getString(R.string.log_hospitalization_start_label, dateFormat.format(startedDateCal.getTime())));
            }
        }
    };

    /**
     * Called when the end picker is confirmed. An end earlier than the start is discarded, so the
     * user must pick the end again.
     */
    private DateTimePickerDialog.OnDateTimeSetListener mEndDateTimeSetListener = new DateTimePickerDialog.OnDateTimeSetListener() {

        public void onDateTimeSet(DatePicker datePickerView, TimePicker timePickerView, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
            if (endedDateCal == null) endedDateCal = Calendar.getInstance();
            endedDateCal.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);

            //check started date is greater than end date
            if (startedDateCal.compareTo(endedDateCal) > 0) {
                showDialog(GREATER_END_DATE_DIALOG);
                endedDateCal = null;
                txtEnd.setText(getResources().getString(R.string.log_hospitalization_end_label, ""));
            } else {
                txtEnd.setText(getResources().getString(R.string.log_hospitalization_end_label, dateFormat.format(endedDateCal.getTime())));
            }
        }
    };



}
