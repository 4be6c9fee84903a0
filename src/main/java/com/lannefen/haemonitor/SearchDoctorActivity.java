/*
 * Lets the user search for a doctor by first name, last name and state, and hands any matches to
 * DoctorSearchResultsActivity. onCreate fills the form from an optional DoctorEntity extra.
 * onClick checks the required fields, copies the form into that entity and calls
 * callDoctorVerification. That method runs DoctorVerificationService off the main thread and turns
 * its response map into the results screen, a no-match dialog or an error dialog. The doctorEntity
 * field is shared by the click handler, the background task and the save button of the no-match
 * dialog.
 */
package com.lannefen.haemonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.server.DoctorVerificationService;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;

public class SearchDoctorActivity extends HAEMonitorBaseActivity implements
		View.OnClickListener {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they must stay distinct from each
	 * other and from NO_MATCH_DIALOG.
	 */
	private static final int REQUIRED_FIELDS_DIALOG = 1;
	private static final int SERVICE_ERROR_DIALOG = 2;

	private EditText edtFirstName;
	private EditText edtLastName;
	private Spinner sprState;

	/**
	 * Text of the service error dialog: it starts as a fixed message and is replaced by the
	 * server's "msg" value when the response code is "KO".
	 */
	protected String errorMessage;

	protected static final int NO_MATCH_DIALOG = 4;
	
	private ProgressDialog progressDialog;

	private String[] states_array;
	
	private DoctorEntity doctorEntity;
	
	/**
	 * Match array from the last "OK" response; it is passed on to the results screen as a
	 * Serializable extra.
	 */
	private Object[] matches;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState("search_doctor_page");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_doctor);
		errorMessage = "Verification failed";
		
		Button searchButton = (Button) findViewById(R.id.search_doctor_search_btn);
		searchButton.setOnClickListener(this);
		
		edtFirstName = (EditText)findViewById(R.id.search_doctor_first_name_edt);
		edtLastName = (EditText)findViewById(R.id.search_doctor_last_name_edt);
		sprState = (Spinner)findViewById(R.id.search_doctor_state_spr);
		
		states_array = getResources().getStringArray(R.array.us_states_doctor);
		
		Intent intent = getIntent();
		// The extra is optional; when present, the form is prefilled from it and the same entity,
		// with its key, is reused on search.
		doctorEntity = (DoctorEntity)intent.getSerializableExtra("doctorEntity");
		
		
		if (doctorEntity != null) {
			// The spinner lists the entries of us_states_doctor, so the stored state goes through
			// EncoderDecoder.getLocalizedString before its position is looked up in that array.
			int selectedStateIndex = 	ArrayUtils.indexOf(states_array, EncoderDecoder.getLocalizedString(doctorEntity.getState(), getApplicationContext()));
		
			edtFirstName.setText(doctorEntity.getFirstName());
			edtLastName.setText(doctorEntity.getLastName());
			sprState.setSelection(selectedStateIndex);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.loading));
		progressDialog.setMessage(getResources().getString(
		R.string.loading_dialog_msg));
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays until one of the branches of the task's
		// onPostExecute dismisses it.
		progressDialog.setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.search_doctor_search_btn:
			
			// Last name and a state are required; spinner position 0 counts as no state chosen and
			// shows the required-fields dialog. First name may stay empty.
			if (edtLastName.getText() == null || edtLastName.getText().length() == 0 || sprState.getSelectedItemPosition() == 0)
			{
				showDialog(REQUIRED_FIELDS_DIALOG);
			} else
			{
				if (doctorEntity == null)
				{
					// No entity came with the intent, so a new one with a fresh EntityKey is made
					// and kept in the field, and a later search reuses it.
					doctorEntity = new DoctorEntity(new EntityKey());
				}
				doctorEntity.setFirstName(edtFirstName.getText().toString());
				doctorEntity.setLastName(edtLastName.getText().toString());
				// The selected display name goes back through getOriginalString before being
				// stored, the reverse of the lookup done in onCreate.
				doctorEntity.setState(EncoderDecoder.getOriginalString((String)sprState.getSelectedItem(), getApplicationContext()));
				// Any NPI number carried by a reused entity is cleared before the search.
				doctorEntity.setNpiNumber("");
				
				callDoctorVerification();	
			}
				
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case REQUIRED_FIELDS_DIALOG:
			dialog = new AlertDialog.Builder(SearchDoctorActivity.this)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.attention)
			.setMessage(R.string.search_doctor_required_fields_dialog)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
						}
					}).create();
			break;
		
		// Its OK button finishes the activity, so a service error ends the search screen instead
		// of returning to the form.
		case SERVICE_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(SearchDoctorActivity.this)
			.setTitle(R.string.attention)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(errorMessage)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dismissDialog(SERVICE_ERROR_DIALOG);
					finish();
				}
			})
			.setCancelable(false)
			.create();
			break;
			
		// Shown when the server answers "OK" with no matches. The positive button saves the entity
		// as typed and returns RESULT_OK. The negative button only closes the dialog, so the user
		// can change the fields and search again.
		case NO_MATCH_DIALOG:
			dialog = new AlertDialog.Builder(SearchDoctorActivity.this)
			.setTitle(R.string.attention)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.search_doctor_delete_dialog_msg)
			.setPositiveButton(R.string.search_doctor_delete_dialog_save_btn,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					EntityStorage.getInstance(getApplicationContext()).save(doctorEntity);
					setResult(RESULT_OK);
					finish();
					
				}
			})
			.setNegativeButton(R.string.search_doctor_delete_dialog_retry_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setCancelable(false)
			.create();
			break;
			
		}

		return dialog;
	}

	/**
	 * Sends doctorEntity to DoctorVerificationService. Without a connection it returns
	 * RESULT_NO_CONNECTION to the caller and finishes at once. Otherwise it shows the progress
	 * dialog and runs the request in an AsyncTask, whose onPostExecute picks the next step on the
	 * main thread.
	 */
	public void callDoctorVerification() {
		// Check internet availability.
		if (!ConnectionUtil.isConnectionAvailable(SearchDoctorActivity.this,
				"service.example")) {
			setResult(ActivityConstants.RESULT_NO_CONNECTION);
			finish();
		} else {
			progressDialog.show();

			AsyncTask<Void, Void, HashMap<Object, Object>> fillDoctorInfoTask = new AsyncTask<Void, Void, HashMap<Object, Object>>() {
				@Override
				protected HashMap<Object, Object> doInBackground(Void... params) {
					DoctorVerificationService doctorVerificationService = new DoctorVerificationService(
							SearchDoctorActivity.this);
					return doctorVerificationService.verifyDoctor(doctorEntity);
				}

				@Override
				protected void onPostExecute(
						HashMap<Object, Object> responseHashMap) {

					// A null map is handled like a missing connection: the caller gets
					// RESULT_NO_CONNECTION.
					if (responseHashMap == null) {
						setResult(ActivityConstants.RESULT_NO_CONNECTION);
						finish();

					} else {
						try {
							// If the map has no "code" entry, get returns null and equals throws;
							// the catch below then shows the service error dialog.
							if (responseHashMap.get("code").equals("OK")) 
							{
								matches = (Object[])responseHashMap.get("matches");
								// Example: code "OK" with a three-element matches array opens the
								// results screen; "OK" with an empty array or no "matches" entry
								// shows NO_MATCH_DIALOG.
								if (matches != null && matches.length > 0)
								{
									
									progressDialog.dismiss();
									Intent i = new Intent(
											getApplicationContext(),
											DoctorSearchResultsActivity.class);
									i.putExtra("DoctorEntity", doctorEntity);
									i.putExtra("DoctorSearchResults", (Serializable)matches);
									startActivityForResult(i, ActivityConstants.DOCTOR_SEARCH_RESULTS_ACTIVITY);
								}else
								{
									progressDialog.dismiss();
									showDialog(NO_MATCH_DIALOG);
								}
								
							} else if (responseHashMap.get("code").equals("KO")) 
							{
								progressDialog.dismiss();
								// The response can arrive after the activity has started closing,
								// so showDialog is skipped in that case.
								if(!isFinishing()){
									// Show dialog with message.
									errorMessage = (String) responseHashMap.get("msg");
									showDialog(SERVICE_ERROR_DIALOG);
								}
							}
						} catch (Exception e) {
							// Any failure while reading the response, such as a failed cast of
							// "matches", ends in the service error dialog with the current
							// errorMessage.
							e.printStackTrace();
							progressDialog.dismiss();
							// Display error dialog
							if(!isFinishing()){
								showDialog(SERVICE_ERROR_DIALOG);
							}
						}
					}
				}
			};
			fillDoctorInfoTask.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) {
			
			case ActivityConstants.DOCTOR_SEARCH_RESULTS_ACTIVITY:
				// RESULT_OK from the results screen closes this screen as well; any other result
				// keeps it open for a new search.
				if (resultCode == RESULT_OK)
				{
					finish();
				}
			break;
		 }
		
	   super.onActivityResult(requestCode, resultCode, data);   
	}
	
	
}
