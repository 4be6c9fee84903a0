/*
 * Lets the user change the email and phone of a doctor passed in through the intent as a
 * serialized DoctorEntity under the key "doctorEntity". onCreate shows the name and state as
 * read-only text and the email and phone as editable fields. The save button writes the two edited
 * values back into the same entity, stores it through EntityStorage and closes the screen.
 */
package com.lannefen.haemonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;

import java.io.Serializable;

public class EditDoctorActivity extends HAEMonitorBaseActivity implements View.OnClickListener{
	private TextView txtFirstName;
	private TextView txtLastName;
	private TextView txtState;
	private EditText edtEmail;
	private EditText edtPhone;

	/**
	 * Stays null when the intent carries no such extra; the views then keep their layout defaults.
	 */
	private DoctorEntity doctorEntity = null;

	protected String errorMessage;

    @Override
    protected void onResume()
    {
        super.onResume();
        CanOne.logState("edit_doctor_page");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_doctor);
		errorMessage = "Verification failed";

		Button saveDoctorBtn = (Button)findViewById(R.id.edit_doctor_save_btn);
		saveDoctorBtn.setOnClickListener(this);

		txtFirstName = (TextView)findViewById(R.id.edit_doctor_first_name_txt);
		txtLastName = (TextView)findViewById(R.id.edit_doctor_last_name_txt);
		txtState = (TextView)findViewById(R.id.edit_doctor_state_txt);
		edtEmail = (EditText)findViewById(R.id.edit_doctor_email_edt);
		edtPhone = (EditText)findViewById(R.id.edit_doctor_phone_edt);

		Intent intent = getIntent();
		Serializable extra = intent.getSerializableExtra("doctorEntity");

		doctorEntity = (DoctorEntity)extra;
		if(doctorEntity != null)
		{
			txtFirstName.setText(doctorEntity.getFirstName());
			txtLastName.setText(doctorEntity.getLastName());
			// The stored state is passed through EncoderDecoder.getLocalizedString before display,
			// while the other fields are shown as stored.
			txtState.setText(EncoderDecoder.getLocalizedString(doctorEntity.getState(), getApplicationContext()));
			edtEmail.setText(doctorEntity.getEmail());
			edtPhone.setText(doctorEntity.getPhone());
		}
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.edit_doctor_save_btn:
			// Only email and phone are taken from the screen; name and state stay as received. No
			// result code is set before finishing.
			doctorEntity.setEmail(edtEmail.getText().toString());
			doctorEntity.setPhone(edtPhone.getText().toString());
			EntityStorage.getInstance(getApplicationContext()).save(doctorEntity);
			finish();
			break;
		}
	}
}
