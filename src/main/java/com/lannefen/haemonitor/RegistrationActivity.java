/*
 * Collects an email, a confirmed email and a password, checks them locally, then enrols the user
 * on the server and logs in at once with the same credentials. performRegistration validates the
 * form and hands off to callRegistrationProcedure, which chains two AsyncTasks: enrolment first,
 * and the login only after an "OK" code. A successful login writes the user id, session values and
 * credentials to preferences and to the local user table. Each outcome ends in a managed dialog
 * from onCreateDialog, or in an activity result code set before finishing. errorMsg carries server
 * or exception text into onPrepareDialog.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.database.SqliteTransaction;
import com.lannefen.haemonitor.server.AddressConstants;
import com.lannefen.haemonitor.server.RestClientFacade;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.util.HashMap;

public class RegistrationActivity extends Activity {

	private RestClientFacade restClientFacade;
	private Context context;
	/**
	 * Holds the last server or exception message. The network callbacks write it just before
	 * showDialog, so onPrepareDialog can put it into the two failure dialogs.
	 */
	protected String errorMsg;
	protected int counter;
	/**
	 * Ids passed to showDialog. onCreateDialog builds one AlertDialog per id, and onPrepareDialog
	 * refreshes the two failure dialogs.
	 */
	private final static int DIALOG_REGISTER_REQUIRED = 1;
	private final static int DIALOG_COMPLETE_ALL_FIELDS = 2;
	private final static int DIALOG_EMAIL_MISMATCH = 3;
	private final static int DIALOG_CHECK_TERMS_CHECBOX = 4;
	private final static int DIALOG_INSERT_CORRECT_EMAIL = 5;
	private final static int DIALOG_THANKS_FOR_REGISTER = 6;
	private final static int DIALOG_REGISTRATION_FAILED = 7;
	private final static int DIALOG_LOGIN_FAILED = 8;
	private static final int DIALOG_CHECK_AGREE_CHECBOX = 9;
	/**
	 * Indeterminate spinner shown for the whole enrolment-plus-login chain. Each way out of that
	 * chain dismisses it.
	 */
	private ProgressDialog progressDialog;
	private ImageButton btnTerms;

	
	@Override
	public void onStart() {
		super.onStart();
		// CanOne is opened here and closed in onStop, so it is open only while the activity is
		// started.
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logs the state name each time the screen comes back to the foreground, not only when it
		// is first created.
		CanOne.logState("registration_page");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		// Application context, used later by the local database update in the login callback.
		context = getApplicationContext();
		restClientFacade	= new RestClientFacade(AddressConstants.SERVER_URL, this);
		counter = 0;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.loading));
		progressDialog.setMessage(getResources().getString(R.string.loading_dialog_msg));
		progressDialog.setIndeterminate(true);
		// Not cancelable, so Back does not close the spinner while the requests are running.
		progressDialog.setCancelable(false);

		Button btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//hide virtual keyboard
				InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				performRegistration();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelRegistration();
			}
		});
		
		btnTerms = (ImageButton) findViewById(R.id.btn_terms);
		// Stays disabled until the background task below returns from updateTermsFiles, so the
		// terms screen can be opened only after that update.
		btnTerms.setEnabled(false);
		btnTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(RegistrationActivity.this, TermsOfServiceActivity.class) , ActivityConstants.TERMS_OF_SERVICE_ACTIVITY);
			}
		});
		
		// Runs the terms-file update off the UI thread. onPostExecute runs back on the UI thread
		// and is the only place the terms button is enabled.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				TermsManager termsManager = new TermsManager(RegistrationActivity.this);
				termsManager.updateTermsFiles();
				return null;
			}
			
			protected void onPostExecute(Void result) {
				btnTerms.setEnabled(true);
			};
		}.execute();
		
	}

	/**
	 * The order of the checks decides which single dialog appears: empty fields first, then email
	 * mismatch, then the unchecked terms box, then email format. For example, if all fields are
	 * filled, the emails differ and the box is unchecked, only the mismatch dialog shows. Terms
	 * are marked accepted and the network call starts only when every check passes.
	 */
	private void performRegistration() {
		EditText email = (EditText) findViewById(R.id.email_edit);
		EditText password = (EditText) findViewById(R.id.password_edit);
		EditText confirm_email = (EditText) findViewById(R.id.confirm_email_edit);
		CheckBox termsCheckBox = (CheckBox) findViewById(R.id.cbx_tu_pp);
		// The confirm-email field is required, so leaving it blank gives the complete-fields
		// dialog rather than a mismatch.
		if (email.getText().toString().length() != 0 && password.getText().toString().length() != 0 && confirm_email.getText().toString().length() != 0) {
			if (!email.getText().toString().equals(confirm_email.getText().toString())){
				showDialog(DIALOG_EMAIL_MISMATCH);
			} else if (!termsCheckBox.isChecked()) {
				showDialog(DIALOG_CHECK_TERMS_CHECBOX);
			} else if (!isValidEmail(email.getText().toString())) {
				showDialog(DIALOG_INSERT_CORRECT_EMAIL);
			} else {
				// Acceptance is recorded before any network call, so it stays set even if
				// enrolment later fails.
				TermsManager.setAccepted();
				SharedPreferences pref = getSharedPreferences("general_pref", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("NewTermsAccepted", true);
				edit.commit();
				callRegistrationProcedure(email.getText().toString(), password.getText().toString());
			}
		} else {
			showDialog(DIALOG_COMPLETE_ALL_FIELDS);
		}
	}

	/**
	 * Both requests use the same final email and password, so the login always uses exactly what
	 * was just enrolled. A failed reachability check, or a null response from either request, sets
	 * RESULT_NO_CONNECTION and finishes without a dialog.
	 */
	public void callRegistrationProcedure(final String email, final String password) {
		if(!ConnectionUtil.isConnectionAvailable(this, "server.example")) {
			// result: internet unreachable
			setResult(ActivityConstants.RESULT_NO_CONNECTION);
			finish();
		} else {
		progressDialog.show();
		// First request is the enrolment. Its onPostExecute starts the login task only after the
		// server returns code OK, so the two calls never overlap.
		new AsyncTask<Void, Void, HashMap<Object, Object>>(){

			@Override
			protected HashMap<Object, Object> doInBackground(Void... voids) {
				return restClientFacade.enrolmentNew(email, password);
			}

			@Override
			protected void onPostExecute(HashMap<Object, Object> registerReturnParams) {
				// A null map from enrolmentNew is treated as no connection.
				if(registerReturnParams == null) {
					progressDialog.dismiss();
					setResult(ActivityConstants.RESULT_NO_CONNECTION);
					finish();
				} else {
					if (registerReturnParams.get("code").equals("OK")) { // if registration went ok
						new AsyncTask<Void, Void, HashMap<Object, Object>>(){

							@Override
							protected HashMap<Object, Object> doInBackground(Void... params) {
								return restClientFacade.enrolmentLogin(email, password);
							}

							@Override
							protected void onPostExecute(HashMap<Object, Object> loginReturnParams) {
								// A null login map is treated as a lost connection even though
								// enrolment has already succeeded.
								if(loginReturnParams==null){
									progressDialog.dismiss();
									setResult(ActivityConstants.RESULT_NO_CONNECTION);
									finish();
								} else {
									try {
										// The whole success branch sits inside the try. So a
										// missing code, a missing or non-numeric remote_uid, or an
										// exception from the database update all end in the
										// login-failed dialog with the exception message.
										if (loginReturnParams.get("code").equals("OK")) { // if login went ok
											SharedPreferences prefs = getSharedPreferences("general_pref",MODE_PRIVATE);
											SharedPreferences.Editor editor = prefs.edit();
											// remote_uid arrives as a String, such as "42". It is
											// parsed to 42 for both the preference and the table
											// update.
											int uid = Integer.valueOf((String) loginReturnParams.get("remote_uid"));
											editor.putInt("uid", uid);
											editor.putBoolean("user_registered", true);
											editor.putString("password", password);
											editor.putString("session_name", (String) loginReturnParams.get("session_name"));
											editor.putString("session_id", (String) loginReturnParams.get("session_id"));

											//set the uid in the table
											SqliteTransaction.doQuery("UPDATE hae_user_info SET uid=" + uid, context);

											//enable the how-to-use video popup
											editor.putBoolean("show_how_to_use_video_popup", true);

											// One commit stores the uid, the registered flag, the
											// password, the session values and the video popup
											// flag together in general_pref.
											editor.commit();

											//save email and password in the auth preferences
											SharedPreferences sharedPreferences = getSharedPreferences("auth_pref", MODE_PRIVATE);
											// The credentials are written again to a separate
											// auth_pref file, under the keys email and password.
											SharedPreferences.Editor authEditor = sharedPreferences.edit();
											authEditor.putString("email", email);
											authEditor.putString("password", password);
											authEditor.commit();
											// result: registration finished
											setResult(ActivityConstants.RESULT_SUCCESS);
											// The success result is set before the dialog, so it
											// is already in place when the thanks dialog's OK
											// button finishes the activity.
											progressDialog.dismiss();
											// showDialog is skipped if the activity is already
											// finishing, since this callback can arrive after
											// finish.
											if(!isFinishing()) {
												showDialog(DIALOG_THANKS_FOR_REGISTER);
											}
										} else {
											// if login went badly
											progressDialog.dismiss();
											// Server message for the failed login, which
											// onPrepareDialog shows.
											errorMsg = (String) loginReturnParams.get("msg");
											if(!isFinishing()) {
												showDialog(DIALOG_LOGIN_FAILED);
											}
										}
									} catch (Exception e) {
										// The exception text replaces the server message in the
										// login-failed dialog.
										errorMsg = e.getMessage();
										progressDialog.dismiss();
										if(!isFinishing()) {
											showDialog(DIALOG_LOGIN_FAILED);
										}
										e.printStackTrace();
									}
								}
							}
						}.execute();
					}
					else {
						// If registration went badly
						progressDialog.dismiss();
						// A failed enrolment keeps the user on the form. The dialog's only button
						// just closes it, so another email can be tried.
						errorMsg = (String) registerReturnParams.get("msg");
						showDialog(DIALOG_REGISTRATION_FAILED);
					}
				}
			}
		}.execute();
		}
	}

	/**
	 * Cancel does not leave directly but asks first. Only the dialog's quit button sets
	 * RESULT_QUIT and finishes.
	 */
	private void cancelRegistration() {
		showDialog(DIALOG_REGISTER_REQUIRED);
	}

	/**
	 * Managed dialogs are built once per id and then reused. So the two failure dialogs get the
	 * current errorMsg here each time they are shown, not only the one from when they were
	 * created.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_REGISTRATION_FAILED:
			case DIALOG_LOGIN_FAILED:
				((AlertDialog) dialog).setMessage(errorMsg);
				break;
		}
	}

	/**
	 * Builds the dialog for an id the first time showDialog asks for it. An id with no case
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case DIALOG_REGISTER_REQUIRED:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(R.string.registration_required)
			.setPositiveButton(R.string.register_now, new DialogInterface.OnClickListener() {
				// Empty handler: register now only closes the dialog and leaves the form open.
				public void onClick(DialogInterface dialog,
						int whichButton) {}
			})
			.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
						// result: registration cancelled
						setResult(ActivityConstants.RESULT_QUIT);
						RegistrationActivity.this.finish();
				}
			})
			.create();
			break;
		case DIALOG_COMPLETE_ALL_FIELDS:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(R.string.complete_fields)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {}
			}).create();
			break;
		case DIALOG_EMAIL_MISMATCH:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(R.string.email_mismatch)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {}
			}).create();
			break;
		case DIALOG_CHECK_TERMS_CHECBOX:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(R.string.check_terms_check_box)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {}
			}).create();
			break;
		case DIALOG_INSERT_CORRECT_EMAIL:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(R.string.insert_correct_email)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {}
			}).create();
			break;	
		case DIALOG_THANKS_FOR_REGISTER:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.thanks_for_register)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {
					RegistrationActivity.this.finish();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is swallowed and the dialog is not cancelable. The OK button, which
					// finishes the activity with the result already set, is the only way out.
					if (keyCode == KeyEvent.KEYCODE_BACK) return true; // close dialog only with button
					return false;
				}
			})
			.setCancelable(false)
			.create();
			break;
		case DIALOG_REGISTRATION_FAILED:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(errorMsg)
			.setPositiveButton(R.string.enter_new_email, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			}).create();
			break;
		case DIALOG_LOGIN_FAILED:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(errorMsg)
			.setPositiveButton(R.string.return_to_login, new DialogInterface.OnClickListener() {
				// Login failure sends the user to LoginActivity and closes this screen. Back is
				// blocked below, so this button is the only exit.
				public void onClick(DialogInterface dialog, int whichButton) {
					startActivity(new Intent(RegistrationActivity.this, LoginActivity.class));
					RegistrationActivity.this.finish();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) return true; 
					return false;
				}
			})
			.setCancelable(false)
			.create();
			break;
		case DIALOG_CHECK_AGREE_CHECBOX:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.attention)
			.setMessage(R.string.registration_i_agree_cbx_dialog_msg)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {}
			}).create();
			break;	
		}
		return alertDialog;
	}
	
	/**
	 * Checks only the shape of the address. It needs exactly one @ with a non-empty part before
	 * it. After the @ it needs at least two dot-separated parts, and the first two must be
	 * non-empty.
	 */
	private boolean isValidEmail(String email) {
		boolean emailIsValid = false;
		
		// split drops trailing empty strings, so "a@" gives one part and fails. "a@@b.c" gives
		// three parts and also fails.
		String[] emailComponetns = email.split("@");
		if (emailComponetns.length == 2 && !emailComponetns[0].equals("")) {
			String [] emailComponentsAfterAT = emailComponetns[1].split("\\.");
			if (emailComponentsAfterAT.length >= 2 && !emailComponentsAfterAT[0].equals("") && !emailComponentsAfterAT[1].equals("")) {
				emailIsValid = true;
			} else {
				emailIsValid = false;
			}
		} else {
			emailIsValid = false;
		}
		
		return emailIsValid;
	}
	
}
