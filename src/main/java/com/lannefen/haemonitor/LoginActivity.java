/*
 * Signs the user in to the server. When save is pressed it checks for a connection, then runs the
 * login call in an AsyncTask while a progress dialog that cannot be cancelled is on screen. On
 * success it stores the returned uid and session values and the credentials in the "general_pref"
 * and "auth_pref" preferences, sets the uid in the local hae_user_info table, and finishes with
 * RESULT_SUCCESS. No connection or a null reply finishes with RESULT_NO_CONNECTION. A rejected
 * login, or any exception while reading the reply, keeps the activity open and shows a dialog with
 * errorMsg.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.database.SqliteTransaction;
import com.lannefen.haemonitor.server.AddressConstants;
import com.lannefen.haemonitor.server.RestClientFacade;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.util.HashMap;

public class LoginActivity extends Activity {

    private static final int DIALOG_LOGIN_FAILED = 2;

    private RestClientFacade restClientFacade;
    private Context context;

    /**
     * Set just before DIALOG_LOGIN_FAILED is shown, and read both when that dialog is built and
     * each time it is prepared.
     */
    protected String errorMsg;

    private ProgressDialog progressDialog;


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

    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState("login_page");
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.login);


        final Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoginActivity.this.callLoginProcedure();
            }
        });


        final Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = getApplicationContext();
        restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setMessage(getResources().getString(R.string.loading_dialog_msg));
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss it. Each outcome path in onPostExecute dismisses it before
        // finishing or showing the error dialog.
        progressDialog.setCancelable(false);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // The dialog is built once per id, so the message is reset here on each showing; otherwise
        // a second failure would show the first failure's text.
        switch (id) {
            case DIALOG_LOGIN_FAILED:
                AlertDialog alert = (AlertDialog) dialog;
                alert.setMessage(errorMsg);
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOGIN_FAILED:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.return_to_login,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dismissDialog(DIALOG_LOGIN_FAILED);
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

    public void callLoginProcedure()
    {
        // Without a connection the activity finishes at once, and no request or progress dialog is
        // started.
        if(!ConnectionUtil.isConnectionAvailable(this, "server.example")) {
            setResult(ActivityConstants.RESULT_NO_CONNECTION);
            finish();
        } else {
            progressDialog.show();
            new AsyncTask<Void, Void, HashMap<Object, Object>>() {

                String email;
                String password;

                // Runs on a worker thread. email and password are kept on the task so
                // onPostExecute can store the exact values that were sent.
                @Override
                protected HashMap<Object, Object> doInBackground(Void... nothing) {
                    final EditText email_text_field = (EditText) findViewById(R.id.email_edit);
                    final EditText password_text_field = (EditText) findViewById(R.id.password_edit);

                    email = email_text_field.getText().toString();
                    password = password_text_field.getText().toString();

                    return restClientFacade.enrolmentLogin(email, password);
                }

                @Override
                protected void onPostExecute(HashMap<Object, Object> loginReturnParams) {

                    // A null reply is reported to the caller the same way as having no connection.
                    if(loginReturnParams==null)
                    {
                        progressDialog.dismiss();
                        setResult(ActivityConstants.RESULT_NO_CONNECTION);
                        finish();
                    } else {
                        try {
                            // If "code" is missing, get returns null and equals throws; the catch
                            // below then shows the exception message in the failure dialog.
                            if (loginReturnParams.get("code").equals("OK")) {
                                SharedPreferences prefs = getSharedPreferences("general_pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // remote_uid must be a numeric string; anything else throws
                                // NumberFormatException before any preference is committed.
                                int uid = Integer.valueOf((String)loginReturnParams.get("remote_uid"));
                                editor.putInt("uid", uid);
                                editor.putBoolean("user_registered", true);
                                editor.putString("password", password);
                                editor.putString("session_name", (String)loginReturnParams.get("session_name"));
                                editor.putString("session_id", (String)loginReturnParams.get("session_id"));
                                // uid is an int, so the concatenated SQL holds only a numeric
                                // literal. The table is updated before the general preferences are
                                // committed.
                                SqliteTransaction.doQuery("UPDATE hae_user_info SET uid=" + uid, context);
                                editor.commit();

                                //update auth prefs
                                SharedPreferences authPrefs = getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor authEditor = authPrefs.edit();
                                authEditor.putString("email", email);
                                authEditor.putString("password", password);
                                authEditor.commit();

                                progressDialog.dismiss();
                                setResult(ActivityConstants.RESULT_SUCCESS);
                                finish();

                            } else {
                                progressDialog.dismiss();
                                errorMsg = (String) loginReturnParams.get("msg");
                                // showDialog is skipped once the activity is finishing, because a
                                // dialog cannot be shown for an activity that is going away.
                                if(!isFinishing()) {
                                    showDialog(DIALOG_LOGIN_FAILED);
                                }


                            }
                        } catch (Exception e) {
                            // Any failure while reading a successful reply, including a bad cast
                            // or number parse, ends in the same failure dialog with the
                            // exception's message.
                            e.printStackTrace();
                            errorMsg = e.getMessage();
                            progressDialog.dismiss();
                            if(!isFinishing()) {
                                showDialog(DIALOG_LOGIN_FAILED);
                            }
                        }
                    }

                }
            }.execute();
        }
    }

}
