/*
 * Adds a new doctor, or edits one passed in through the intent, then saves it to EntityStorage and
 * closes. onCreate fills the fields from the passed entity if there is one. The save click
 * requires a last name and shows a warning dialog when it is empty. Otherwise it copies all four
 * fields into the entity before saving.
 */
package com.lannefen.haemonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.EntityKey;

public class AddDoctorActivity extends HAEMonitorBaseActivity implements View.OnClickListener {

    /**
     * Null while adding a new doctor until the save click creates one; set from the intent extra
     * when editing.
     */
    private DoctorEntity doctorEntity;

    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtEmail;
    private EditText edtPhone;

    protected String errorMessage;

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int REQUIRED_FIELDS_DIALOG = 1;

    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState("add_doctor_page");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_doctor);

        errorMessage = "Verification failed";

        Button btnSave = (Button) findViewById(R.id.add_doctor_save_btn);
        btnSave.setOnClickListener(this);

        edtFirstName = (EditText) findViewById(R.id.add_doctor_first_name_edt);
        edtLastName = (EditText) findViewById(R.id.add_doctor_last_name_edt);
        edtEmail = (EditText) findViewById(R.id.add_doctor_email_edt);
        edtPhone = (EditText) findViewById(R.id.add_doctor_phone_edt);

        // getSerializableExtra returns null when the key is absent, which selects add mode;
        // otherwise the fields start with the stored values.
        doctorEntity = (DoctorEntity) getIntent().getSerializableExtra("doctorEntity");
        if (doctorEntity != null) {
            edtFirstName.setText(doctorEntity.getFirstName());
            edtLastName.setText(doctorEntity.getLastName());
            edtEmail.setText(doctorEntity.getEmail());
            edtPhone.setText(doctorEntity.getPhone());
        }
    }

    /**
     * Save button clicked
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_doctor_save_btn:
                // Only the last name is required; first name, email and phone may be empty. Text
                // made only of spaces passes, since only length 0 is rejected.
                if (edtLastName.getText() == null || edtLastName.getText().length() == 0) {
                    showDialog(REQUIRED_FIELDS_DIALOG);
                } else {
                    // A new doctor gets "" as state and NPI number; an edited one keeps its own.
                    if (doctorEntity == null) {
                        doctorEntity = new DoctorEntity(new EntityKey());
                        doctorEntity.setState("");
                        doctorEntity.setNpiNumber("");
                    }
                    doctorEntity.setFirstName(edtFirstName.getText().toString());
                    doctorEntity.setLastName(edtLastName.getText().toString());
                    doctorEntity.setEmail(edtEmail.getText().toString());
                    doctorEntity.setPhone(edtPhone.getText().toString());
                    // The same call covers both adding and editing; a new doctor gets a fresh
                    // EntityKey above.
                    EntityStorage.getInstance(this.getApplicationContext()).save(doctorEntity);
                    finish();
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case REQUIRED_FIELDS_DIALOG:
                // showDialog builds each id once through this method and reuses that dialog
                // afterwards. The OK listener does nothing itself, and pressing the button still
                // dismisses the dialog.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.add_doctor_required_fields_dialog)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                break;
            default:
                // Unknown ids yield null, and showDialog then shows nothing.
                dialog = null;
        }
        return dialog;
    }

}
