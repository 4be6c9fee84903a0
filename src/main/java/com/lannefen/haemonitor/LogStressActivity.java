/*
 * Lets the user create or edit a stress entry made of a slider level, a date and a note, and saves
 * it through EntityStorage. The slider's touch listener holds the chosen level. The date is picked
 * in DateTimeActivity and returned through onActivityResult, and the note is edited in a managed
 * alert dialog that reuses one inflated view every time it is shown. The log button saves the
 * entry, opens a sharing screen when the "socialize_ask_to_share" preference is on (true by
 * default), then returns RESULT_OK.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.listeners.LogLevelSliderOnTouchListener;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogStressActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LogStressActivity";

    private static final int NOTE_DIALOG = 1;

    /**
     * Inflated once in onCreate and reused as the note dialog's content; onPrepareDialog refills
     * its text field with the current note on each showing.
     */
    private View textEntryView;
    private String note = "";

    private LogLevelSliderOnTouchListener logLevelSliderListener;
    private StressLogEntity logEntity;
    private Button btnSlider;
    private Button btnLogNow;
    private TextView textDate;
    private EditText edtNote;
    private SimpleDateFormat dateFormat;
    /**
     * Defaults to now; it is replaced by the edited entity's date or by a date returned from
     * DateTimeActivity.
     */
    private Date date;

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

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate");
        // Shares the symptom page layout; the label set further down is what makes it a stress
        // page.
        setContentView(R.layout.log_symptom_page);

        logEntity = (StressLogEntity) getIntent().getSerializableExtra("logEntity");

        LayoutInflater factory = LayoutInflater.from(this);
        LinearLayout logLevelLayout = (LinearLayout) this.findViewById(R.id.log_level_container);
        logLevelLayout.addView(factory.inflate(R.layout.log_level_scale, null));
        textEntryView = factory.inflate(R.layout.note_dialog, null);
        textDate = (TextView) findViewById(R.id.edt_set_log_time);
        textDate.setOnClickListener(this);

        // The listener both handles slider touches and holds the selected level, which
        // saveLogEntity and oneButtonSharing read later.
        logLevelSliderListener = new LogLevelSliderOnTouchListener(this);
        btnSlider = (Button) findViewById(R.id.slider_btn);
        btnSlider.setOnTouchListener(logLevelSliderListener);
        btnLogNow = (Button) findViewById(R.id.btn_log_now);
        btnLogNow.setOnClickListener(this);
        edtNote = (EditText) findViewById(R.id.edt_add_note);
        edtNote.setOnClickListener(this);

        dateFormat = DateManagement.getLogDateTimeFormatter();
        date = new Date();

        ((TextView) findViewById(R.id.txt_log_type)).setText(getResources().getString(R.string.stress_level));

        if(logEntity!=null)
        {
            // When editing, the slider, date label and note field are preset from the entity;
            // otherwise the level keeps the listener's default.
            logLevelSliderListener.setLevel(logEntity.getLevel().intValue());
            date = logEntity.getDate();
            textDate.setText(dateFormat.format(date));
            note = logEntity.getNote();
            edtNote.setText(note);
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
        CanOne.logState("log_stress_page");
        // The date label is reformatted on every resume, so it always shows the current date
        // field.
        textDate.setText(dateFormat.format(date));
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

    public void onClick(View v) {
        Intent i;
        Bundle b;

        switch (v.getId()) {
            case R.id.edt_add_note:
                showDialog(NOTE_DIALOG);
                break;
            case R.id.edt_set_log_time:
                i = new Intent(LogStressActivity.this, DateTimeActivity.class);
                b = new Bundle();
                // The current date is passed under "date" so the picker opens on it; the chosen
                // value returns under the same key.
                b.putSerializable("date", date);
                i.putExtras(b);
                startActivityForResult(i, ActivityConstants.DATE_TIME_ACTIVITY);
                break;
            case R.id.btn_log_now:
                // Saving comes first; sharing then reads the same level and date that were just
                // stored.
                saveLogEntity();
                oneButtonSharing();
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    private void saveLogEntity()
    {
        // Reusing the passed entity keeps its key, so an edit updates the existing entry.
        StressLogEntity stressEntity = logEntity!=null ? logEntity : new StressLogEntity(new EntityKey());
        stressEntity.setDate(date);
        stressEntity.setLevel(logLevelSliderListener.getSelectedLevel());
        stressEntity.setNote(note);
        EntityStorage.getInstance(getApplicationContext()).save(stressEntity);
    }

    private void oneButtonSharing()
    {
        //offer sharing only if the user wants to be asked
        SharedPreferences generalPref = getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        // Defaults to true, so a device that has never set this preference is offered sharing.
        boolean askToShare = generalPref.getBoolean("socialize_ask_to_share", true);
        if (askToShare) {
            Intent oneButtonIntent = new Intent(this, OneButtonShareActivity.class);
            oneButtonIntent.putExtra("share_type", "stress");
            // The level is sent as a double and the date as epoch milliseconds from Date.getTime.
            oneButtonIntent.putExtra("share_value", logLevelSliderListener.getSelectedLevel().doubleValue());
            oneButtonIntent.putExtra("share_date", date.getTime());
            startActivity(oneButtonIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivityConstants.DATE_TIME_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // A missing date keeps the current one; the label is redrawn either way.
                    Date d = (Date) data.getSerializableExtra("date");
                    if(d!=null) date = d;
                    textDate.setText(dateFormat.format(date));
                }
                break;
        }
    }

    /**
     * Runs on every showing, after the single onCreateDialog call, so the field is reset to the
     * saved note. Example: the user types text and presses cancel; note is unchanged, and the next
     * opening shows the old text again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case NOTE_DIALOG:
                CanOne.logState("add_note_page");
                final EditText note_field = (EditText) textEntryView.findViewById(R.id.note_edit);
                note_field.setText(note);
                AlertDialog alert = (AlertDialog) dialog;
                alert.setView(textEntryView);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case NOTE_DIALOG:
                // Captured by the save handler below; it is the same field that onPrepareDialog
                // refills, because both come from textEntryView.
                final EditText note_field = (EditText) textEntryView.findViewById(R.id.note_edit);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_menu_edit)
                        .setTitle(R.string.note)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.save,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only save copies the text into note and mirrors it into
                                        // the visible note field; cancel leaves both as they were.
                                        note = note_field.getText().toString();
                                        edtNote.setText(note);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                return dialog;
            default:
                return null;
        }
    }

}
