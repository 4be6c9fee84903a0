/*
 * Runs a database synchronization in the background for an activity and, if it fails with error
 * code 401, logs in again to get a new session. doInBackground either sends an unregistered user
 * who has a connection to the HAEMonitor activity or calls the shared Synchronizer. onPostExecute
 * then checks the synchronizer's error code. callLoginProcedure logs in on a plain thread. Back on
 * the UI thread it either stores the new session and synchronizes again behind a progress dialog,
 * or shows a login dialog whose save button retries the login. The activity and synchronizer
 * fields are set in doInBackground and read by every later step.
 */
package com.lannefen.haemonitor.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.HAEMonitor;
import com.lannefen.haemonitor.HomeActivity;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.TabApplicationActivity;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.util.HashMap;

public class SynchronizeAsyncTask extends AsyncTask<Activity, Void, Boolean> {

	private Activity activity;
	private Synchronizer synchronizer;
	private Dialog loginDialog;

	@Override
	protected Boolean doInBackground(Activity... activities) {
		// Stays null when the task is cancelled or no activity was passed.
		Boolean isSynchOk = null;
		activity = activities[0];
		if (!isCancelled() && activity != null) {
			SharedPreferences pref = activity.getSharedPreferences("general_pref", Activity.MODE_PRIVATE);
			Boolean isRegistered = pref.getBoolean("user_registered", false);
			// Only an unregistered user with a reachable server is redirected. Without a
			// connection, synchronization is attempted even for an unregistered user.
			if (!isRegistered && ConnectionUtil.isConnectionAvailable(activity, AddressConstants.SERVER_HOST_NAME)) {
				activity.startActivity(new Intent(activity, HAEMonitor.class));
				// Finishing here makes onPostExecute skip its work, so the synchronizer field,
				// which stays null on this path, is never read there.
				activity.finish();
				isSynchOk = false;
			} else {
				synchronizer = Synchronizer.getInstance(activity.getApplicationContext());
				try {
					isSynchOk = synchronizer.synchronizeDatabaseWithServer();
				} catch (Exception e) {
					e.printStackTrace();
					isSynchOk = false;
				}
			}
		}
		return isSynchOk;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (activity != null && !activity.isFinishing()) {
			activity.setProgressBarIndeterminateVisibility(false);
			// 401: session expired, log in again
			if (!result && synchronizer.getErrorCode() == 401) {
				// Fills auth_pref from the stored user info and general_pref only where a value is
				// missing, so the reads below find credentials.
				SharedPreferences authPrefs = activity.getSharedPreferences("auth_pref", Activity.MODE_PRIVATE);
				if (authPrefs.getString("email", null) == null) {
					SharedPreferences.Editor authEditor = authPrefs.edit();
					authEditor.putString("email", EntityStorage.getInstance(activity.getApplicationContext()).getUserInfoEntity().getEmail());
					authEditor.commit();
				}
				if (authPrefs.getString("password", null) == null) {
					SharedPreferences.Editor authEditor = authPrefs.edit();
					authEditor.putString("password", activity.getSharedPreferences("general_pref", Activity.MODE_PRIVATE).getString("password", ""));
					authEditor.commit();
				}
				String email = authPrefs.getString("email", "");
				String password = authPrefs.getString("password", "");

				// Reuses the synchronizer's own facade, so the login and the resynchronization go
				// through the same client.
				final RestClientFacade restClientFacade = synchronizer.getRestClientFacade();
				callLoginProcedure(email, password, restClientFacade);
			}
		}
	}

	private void callLoginProcedure(final String email, final String password, final RestClientFacade restClientFacade) {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// The network login runs off the UI thread, and its result is handled on the UI
				// thread.
				final HashMap<Object, Object> loginReturnParams = restClientFacade.enrolmentLogin(email, password);

				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (loginReturnParams != null) {
							// The new session is accepted only if the code is OK and remote_uid
							// matches the stored uid. For example, remote_uid "42" against a
							// stored uid of 7 falls through to the login dialog.
							if (loginReturnParams.get("code").equals("OK")) {
								SharedPreferences prefs = activity.getSharedPreferences("general_pref", Activity.MODE_PRIVATE);
								int uid = Integer.valueOf((String) loginReturnParams.get("remote_uid"));
								if (uid == prefs.getInt("uid", -1)) {

									// Other services read session_name and session_id from
									// general_pref for their calls.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("session_name", (String) loginReturnParams.get("session_name"));
									editor.putString("session_id", (String) loginReturnParams.get("session_id"));
									editor.commit();

									SharedPreferences authPrefs = activity.getSharedPreferences("auth_pref", Activity.MODE_PRIVATE);

									// Stores the credentials that just succeeded, so a later 401
									// retries with them.
									SharedPreferences.Editor authEditor = authPrefs.edit();
									authEditor.putString("email", email);
									authEditor.putString("password", password);
									authEditor.commit();

									// The activity may have finished while the login was running.
									if (activity.isFinishing()) {
										return;
									}
									
									dismissHomeReminder();
									
									final ProgressDialog progressDialog = new ProgressDialog(activity);
									progressDialog.setTitle(activity.getResources().getString(R.string.loading));
									progressDialog.setMessage(activity.getResources().getString(R.string.synch_data_with_lannefen));
									progressDialog.setIndeterminate(true);
									progressDialog.setCancelable(false);
									progressDialog.show();

									// Synchronizes again off the UI thread and dismisses the
									// progress dialog on the UI thread when done.
									Thread t = new Thread(new Runnable() {
										public void run() {

											synchronizer.synchronizeDatabaseWithServer();
											activity.runOnUiThread(new Runnable() {
												public void run() {
													progressDialog.dismiss();
												}
											});

										}
									});
									t.start();

									// Returning here skips the login dialog below.
									return;
								}

							}
							// Reached when the code is not OK or the uid differs. A null login
							// result shows nothing.
							if (!activity.isFinishing()) {
								dismissHomeReminder();
								
								LayoutInflater factory = LayoutInflater.from(activity);
								final View loginView = factory.inflate(R.layout.login_dialog, null);
								final EditText edtEmail = (EditText) loginView.findViewById(R.id.email_edit);
								edtEmail.setText(email);
								final EditText edtPassword = (EditText) loginView.findViewById(R.id.password_edit);

								// The dialog cannot be cancelled and swallows the back key, so the
								// user must either save, which retries, or cancel, which finishes
								// the activity.
								loginDialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setView(loginView).setMessage(R.string.login_dialog_message)
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												activity.finish();
											}
										}).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Retries with the typed values. A failed retry
												// shows this dialog again.
												callLoginProcedure(edtEmail.getText().toString(), edtPassword.getText().toString(), restClientFacade);
											}
										}).setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
												if (keyCode == KeyEvent.KEYCODE_BACK) {
													return true;
												} else {
													return false;
												}
											}
										}).setCancelable(false).create();
								loginDialog.show();
							}
						}
					}
				});
			}
		})).start();
	}
	
	private void dismissHomeReminder() {
		// Acts only when the activity's class is exactly TabApplicationActivity and the home tab
		// is current. It then dismisses the reminder on the hosted HomeActivity.
		if(activity != null && activity.getClass().equals(TabApplicationActivity.class)) {
			TabApplicationActivity tabApplicationActivity = (TabApplicationActivity)activity;
			String tabTag = tabApplicationActivity.getTabHost().getCurrentTabTag();
			if(tabTag.equals("tab_home")) {
				HomeActivity home = (HomeActivity) tabApplicationActivity.getLocalActivityManager().getActivity(tabTag);
				home.dismissReminder();
			}
		}
	}
	
	public void dismissLoginDialog() {
		// Does nothing if no login dialog has been created yet.
		if(loginDialog != null) {
			loginDialog.dismiss();
		}
	}

}
