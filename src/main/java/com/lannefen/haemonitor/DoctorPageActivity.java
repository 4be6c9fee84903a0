/*
 * Shows the details of one doctor passed in the "doctorEntity" extra and offers edit, delete,
 * email and phone actions. Edit hands the same entity to EditDoctorActivity and closes this page.
 * Delete goes through a managed yes/no dialog that removes the entity through EntityStorage and
 * then closes the page. The underlined email and phone texts act as links that open a mail chooser
 * or the dialer.
 */
package com.lannefen.haemonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;

public class DoctorPageActivity extends HAEMonitorBaseActivity implements View.OnClickListener {
	
	/**
	 * Dialog ID passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DELETE_DIALOG = 1;
	private DoctorEntity doctorEntity;
	private TextView txtFirstName;
	private TextView txtLastName;
	private TextView txtState;
	private TextView txtEmail;
	private TextView txtPhone;
	
    @Override
    protected void onResume() {
    	super.onResume();
    	CanOne.logState("doctor_detail_page");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_page);
		
		ImageButton btnEdit = (ImageButton)findViewById(R.id.doctor_page_edit_btn);
		btnEdit.setOnClickListener(this);

		ImageButton btnDelete = (ImageButton)findViewById(R.id.doctor_page_delete_btn);
		btnDelete.setOnClickListener(this);
		
		txtFirstName = (TextView) findViewById(R.id.doctor_page_first_name_txt);
		txtLastName = (TextView) findViewById(R.id.doctor_page_last_name_txt);
		txtState = (TextView) findViewById(R.id.doctor_page_state_txt);
		txtEmail = (TextView) findViewById(R.id.doctor_page_email_txt);
		txtPhone = (TextView) findViewById(R.id.doctor_page_phone_txt);
		
		txtEmail.setOnClickListener(this);
		txtPhone.setOnClickListener(this);
		
		// Underlining marks the two fields as tappable; their clicks go to onClick just like the
		// buttons.
		txtEmail.setPaintFlags(txtEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtPhone.setPaintFlags(txtPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		doctorEntity = (DoctorEntity) getIntent().getSerializableExtra("doctorEntity");
		// With no entity in the extra, the fields keep the layout's text.
		if (doctorEntity != null) {
			txtFirstName.setText(doctorEntity.getFirstName());
			txtLastName.setText(doctorEntity.getLastName());
			txtState.setText(EncoderDecoder.getLocalizedString(doctorEntity.getState(), getApplicationContext()));
			txtEmail.setText(doctorEntity.getEmail());
			txtPhone.setText(doctorEntity.getPhone());
		}
	}
	
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.doctor_page_edit_btn:
				intent = new Intent(getApplicationContext(), EditDoctorActivity.class);
				intent.putExtra("doctorEntity", doctorEntity);
				startActivity(intent);
				// The page finishes right after starting the editor, so going back from the editor
				// does not return to this page.
				finish();
				break;
			case R.id.doctor_page_delete_btn:
				showDialog(DoctorPageActivity.DELETE_DIALOG);
				break;
			case R.id.doctor_page_email_txt:
				CanOne.logAction("doctor_email_button");
		    	CanOne.logState("doctor_detail_page");

				// Empty text does nothing; otherwise the address is put after "mailto:" and sent
				// as ACTION_SENDTO through a chooser titled "Send mail...".
				String doctorEmail = (String) txtEmail.getText();
				if (doctorEmail!=null && doctorEmail.length() >0){
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					String uriString = "mailto:" + doctorEmail;
				    Uri uri = Uri.parse(uriString);
				    emailIntent.setData(uri);
					startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				}
				break;
			case R.id.doctor_page_phone_txt:
				CanOne.logAction("doctor_phone_button");
		    	CanOne.logState("doctor_detail_page");

				String number = (String) txtPhone.getText();
				String uri;
				if (number!=null && number.length() >0){
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					uri = "tel:" + number;
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The framework calls this on the first showDialog for an ID and reuses the dialog afterwards;
	 * unknown IDs return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DELETE_DIALOG:
			dialog = new AlertDialog.Builder(DoctorPageActivity.this)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.doctor_page_delete_dialog_title)
			.setMessage(R.string.doctor_page_delete_dialog_msg)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deletion runs only on the positive button; the page then closes because the
					// doctor it shows has been deleted.
					EntityStorage.getInstance(getApplicationContext()).delete(doctorEntity);
					finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked cancel so do nothing */
				}	
			})
			.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
