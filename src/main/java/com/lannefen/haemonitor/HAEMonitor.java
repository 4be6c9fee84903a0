/*
 * Launcher screen that decides how the user enters the app. It starts a BugSense session,
 * registers or unregisters for C2DM push depending on a preference, and offers register and log-in
 * buttons that open other activities for a result. On each resume it either asks for the stored
 * password or runs checkUserLogin. That check opens the tabbed home page for a registered user, or
 * goes to showRequiredConnectionDialog when an unregistered user has no connection. A successful
 * register or login starts a first sync on a worker thread behind a progress dialog, and that
 * thread then opens the home page.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bugsense.trace.BugSenseHandler;
import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.server.Synchronizer;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HAEMonitor extends Activity {

	static final String TAG = "haemonitorAndroid";
	
	/**
	 * Selects the BugSense key here and the CanOne dev or prod configuration in
	 * HAEMonitorApplication.
	 */
	public static boolean TEST = false;
	
	/**
	 * Resolved once when the class initialises, so changing TEST later at runtime does not change
	 * the key.
	 */
	private static final String BUGSENSE_KEY = TEST?"YOUR_BUGSENSE_DEV_KEY":"YOUR_BUGSENSE_PROD_KEY";
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must stay distinct or the
	 * wrong dialog is built.
	 */
	private static final int CONNECTION_REQUIRED_DIALOG = 5;
	private static final int NO_CONNECTION_DAYS_DIALOG = 4;
	private static final int PROGRESS_DIALOG = 2;
    protected static final int DIALOG_REGISTER_REQUIRED = 3;
    
    private static final int DIALOG_PASSWORD_PROTECTION = 6;
    protected static final int DIALOG_WRONG_PASSWORD = 7;
	
	/**
	 * Set by showRequiredConnectionDialog; once true, checkUserLogin does nothing, so the
	 * connection dialog remains the only way forward for this activity instance.
	 */
	private boolean requiredConnection = false;
	/**
	 * Set by performFirstSync so the onResume that follows a successful register or login does not
	 * open the home page before the sync thread does.
	 */
	private boolean isFirstSync = false;
	
    @Override
    public void onStart() {
    	super.onStart();
        // Paired with CanOne.close in onStop, giving one open and one close for each period this
        // screen is visible.
        CanOne.open();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	CanOne.close();
    }
    
    /**
     * Assigned in onCreate, which runs before onResume, so it is set before any of the readers
     * below use it.
     */
    private SharedPreferences pref;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        BugSenseHandler.initAndStartSession(this, BUGSENSE_KEY);
        
        setContentView(R.layout.register_login_dialog);
        
        pref = getSharedPreferences("general_pref", MODE_PRIVATE);
        
        // Tags crash reports with the stored user id, reported as 0 until a "uid" value has been
        // saved.
        BugSenseHandler.addCrashExtraData("userid", String.valueOf(pref.getInt("uid", 0)));
        
        // REGISTERING FOR C2DM MESSAGES
        if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.FROYO){	
	        boolean c2mdPushEnabled = pref.getBoolean("c2dm_push_enabled", true);
	        
			if(c2mdPushEnabled){
				String c2mdRegistrationId = pref.getString("c2dm_registration_id", null);
		        // With push enabled (the default) and no stored registration id, the device has
		        // not registered yet, so a REGISTER request is sent to the Google services
		        // framework package.
		        if(c2mdRegistrationId==null) {
		        	final Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		        	// The broadcast PendingIntent goes in the "app" extra, which C2DM uses to
		        	// identify the requesting app.
		        	registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0,new Intent(), 0));
		        	registrationIntent.putExtra("sender", "help@support.example");
		        	
		        	registrationIntent.setPackage("com.google.android.gsf");
		        	startService(registrationIntent);
		        }
			}else{
				String c2mdRegistrationId = pref.getString("c2dm_registration_id", null);
				// With push turned off, an UNREGISTER request is sent only when an id is still
				// stored.
				if(c2mdRegistrationId!=null){
					Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		        	unregIntent.putExtra("app",PendingIntent.getBroadcast(this, 0,new Intent(), 0));
					
					unregIntent.setPackage("com.google.android.gsf");
					startService(unregIntent);
				}
				
			}
        }
        
        // Both buttons start a child activity for a result; the outcome is handled in
        // onActivityResult.
        Button btn_register_now = (Button)findViewById(R.id.btn_register_now);
        Button btn_log_in = (Button)findViewById(R.id.btn_log_in);
        
        btn_register_now.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(HAEMonitor.this, RegistrationActivity.class);
				startActivityForResult(i, ActivityConstants.REGISTRATION_ACTIVITY);
			}
		});
        
        btn_log_in.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(HAEMonitor.this, LoginActivity.class);
				startActivityForResult(i, ActivityConstants.LOGIN_ACTIVITY);
			}
		});
        
        Log.i(TAG, "END");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
        
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// With password protection on, the login check waits until the password dialog's OK
    	// handler accepts the entry.
    	if (pref.getBoolean("password_enabled", false)) {
            showDialog(DIALOG_PASSWORD_PROTECTION);
    	} else {
    		checkUserLogin();
    	}
    }
    
    private void checkUserLogin() {
    	if (!requiredConnection) {
            // An unregistered user who has a connection gets no dialog and is left on the
            // register/login layout.
            if(!userIsRegistered()) {
            	if (!ConnectionUtil.isConnectionAvailable(this, "sync.example")) {
            		showRequiredConnectionDialog();
            	}
            } else {
            	// While a first sync runs, the sync thread opens the home page instead, so it is
            	// not opened twice.
            	if (!isFirstSync) {
                	openHomePage();
               	}
            }
    	}
    }
    
    /**
     * Sync runs off the UI thread behind a non-cancelable progress dialog; the Synchronize
     * runnable opens the home page, which finishes this activity.
     */
    private void performFirstSync() {
    	isFirstSync = true;
    	showDialog(PROGRESS_DIALOG);
        Synchronize s = new Synchronize();
        Thread t = new Thread(s);
        t.start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// showDialog calls this only the first time each id is shown and then reuses the built
    	// dialog, so values used here, such as days in the no-connection message, are those at
    	// first creation.
    	Dialog dialog = null;
    	ProgressDialog progressDialog;
    	switch(id) {
    		case PROGRESS_DIALOG:
    			progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setTitle(getResources().getString(R.string.loading));
    			progressDialog.setMessage(getResources().getString(R.string.synch_data_with_lannefen));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setCancelable(false);
    			break;
            case DIALOG_REGISTER_REQUIRED:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.registration_required)
                        .setPositiveButton(R.string.register_now, new DialogInterface.OnClickListener() {
                            // Reopens registration, whose result comes back through
                            // onActivityResult like the register button's.
                            public void onClick(DialogInterface dialog, int whichButton) {	
                				Intent i = new Intent(HAEMonitor.this, RegistrationActivity.class);
                				startActivityForResult(i, ActivityConstants.REGISTRATION_ACTIVITY);
                            }
                        })
                        .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .create();
                break;
            case NO_CONNECTION_DAYS_DIALOG:
	            dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.ic_dialog_alert)
	            .setTitle(R.string.attention)
	            .setMessage(String.format(getResources().getString(R.string.no_connection_days_msg), 
	           			String.valueOf(days)))
	             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// During the grace period the user may continue to the home page without a
	                	// connection.
	                	openHomePage();
	                }})
	            .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {	 
	                	  // The dialog is non-cancelable, so Back is handled here and closes the
	                	  // activity.
	                	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	                		  finish();
	                		  return true;
	                	  }
	                	  return false;
	                }})
            	.setCancelable(false)
	            .create();
            	break;
            case CONNECTION_REQUIRED_DIALOG:
	            dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.ic_dialog_alert)
	            .setTitle(R.string.attention)
	            .setMessage(R.string.connection_required_msg)
	             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// After the grace period OK only closes the activity; this dialog has no
	                	// path to the home page.
	                	finish();
	                }})
	            .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {	 
	                	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	                		  finish();
	                		  return true;
	                	  }
	                	  return false;
	                }})
            	.setCancelable(false)
	            .create();
            	break;
            case DIALOG_PASSWORD_PROTECTION:
				// Inflated without a parent because the AlertDialog supplies the container through
				// setView.
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.password_protection_dialog, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.password_protection)
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }})
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	EditText edtPassword = (EditText) dialogView.findViewById(R.id.edt_password_protection);
                        	String password = edtPassword.getText().toString();
                        	
                        	// Entered text must match the stored "password" preference exactly; a
                        	// match resumes the normal login check, anything else shows the
                        	// wrong-password dialog.
                        	if (password.equals(pref.getString("password", "")))
                        		checkUserLogin();
                        	else 
                        		showDialog(DIALOG_WRONG_PASSWORD);
                        }
                    })
                    // swallow the back key so the dialog cannot be dismissed
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {	 
		                	return keyCode == KeyEvent.KEYCODE_BACK;
		                }
                    })
	            	.setCancelable(false)
		            .create();
	            break;
            case DIALOG_WRONG_PASSWORD:
	            dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.ic_dialog_alert)
	            .setTitle(R.string.attention)
	            .setMessage(R.string.wrong_password)
	             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Both OK and Back return to the password prompt, so leaving this loop
	                	// takes either the right password or Cancel.
	                	showDialog(DIALOG_PASSWORD_PROTECTION);
                	}})
	            .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {	 
	                	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	                		  showDialog(DIALOG_PASSWORD_PROTECTION);
	                		  return true;
	                	  }
	                	  return false;
	                }})
            	.setCancelable(false)
	            .create();
            	break;
    	}
    	return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Runs before the onResume that follows the child's return, so performFirstSync sets
    	// isFirstSync before checkUserLogin runs again.
    	switch (requestCode) {
    		case ActivityConstants.REGISTRATION_ACTIVITY: //register
    			switch (resultCode) {
					case ActivityConstants.RESULT_SUCCESS:
						performFirstSync();
						break;
					case ActivityConstants.RESULT_NO_CONNECTION:
						showRequiredConnectionDialog();
						break;
					case ActivityConstants.RESULT_QUIT:
		    			// Quitting registration closes this screen, while quitting login below
		    			// leaves the register/login layout showing.
		    			finish();
		    			
		    			break;
				}
    			break;
    		case ActivityConstants.LOGIN_ACTIVITY: //login
    			switch (resultCode) {
					case ActivityConstants.RESULT_SUCCESS:
						performFirstSync();
						break;
					case ActivityConstants.RESULT_NO_CONNECTION:
						showRequiredConnectionDialog();
						break;
					case ActivityConstants.RESULT_QUIT:
		    			break;
				}
    			break;
    	}
    }
	
	public boolean userIsRegistered() {
		// Absent flag reads as false, so a fresh install counts as unregistered.
		return pref.getBoolean("user_registered", false);
	}
	
    /**
     * Runs on the worker thread from performFirstSync; the home page opens whether or not the sync
     * worked, since synchronize catches every exception.
     */
    private final class Synchronize implements Runnable {
		public void run() {
			synchronize();
			openHomePage();
		}
    }
    
    private void synchronize() {
		Synchronizer synchronizer = Synchronizer.getInstance(getApplicationContext());
		try {
			synchronizer.synchronizeDatabaseWithServer();
			Log.i(TAG, "SINCRONIZZAZIONE ANDATA A BUON FINE");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "ERRORE DI SINCRONIZZAZIONE");
		}	
    }
    
    private void openHomePage() {
    	Intent i = new Intent(HAEMonitor.this, TabApplicationActivity.class);
    	startActivity(i);
    	// Finishing removes this screen from the back stack, so Back from the home page does not
    	// return here.
    	finish();
    }
    
    /**
     * Grace days left, written by showRequiredConnectionDialog and read when
     * NO_CONNECTION_DAYS_DIALOG is built.
     */
    private long days;
    /**
     * Shows the dialog telling the user that a connection is required.
     * While fewer than 7 days have passed since the first time no connection was found,
     * NO_CONNECTION_DAYS_DIALOG is shown and the application can still be used.
     * Afterwards CONNECTION_REQUIRED_DIALOG is shown and the application must be closed.
     */
    public void showRequiredConnectionDialog() {
    	final String key = "first_no_connection";
        // Only the first call stores a timestamp; later calls keep measuring from that same
        // moment, and nothing here removes it.
        if (!pref.contains(key)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, System.currentTimeMillis());
            editor.commit();
        }
    	long firstNoConnection = pref.getLong(key, 0);
        // Integer division counts whole days elapsed, e.g. 2.5 days (216000000 ms) gives 2, so
        // days is 5 and the grace dialog shows; from 7 whole days on, days is 0 or less and the
        // connection-required dialog shows.
        days = 7 - ((System.currentTimeMillis() - firstNoConnection) / 86400000L);
		Log.d(TAG, "*********** days: " + days);
    	if (days > 0) {
    		showDialog(NO_CONNECTION_DAYS_DIALOG);
    	} else {
    		showDialog(CONNECTION_REQUIRED_DIALOG);
    	}
    	// Set after choosing the dialog so later resumes skip checkUserLogin and leave the dialog
    	// in control.
    	requiredConnection = true;
    }
    
    /**
     * Copies a file or directory tree recursively; each directory is created with mkdir, which is
     * enough because the recursion has already created its parent, and existing target files are
     * overwritten.
     */
    public void copyDirectory(File sourceLocation , File targetLocation) throws IOException {
        
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            
            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = null;
            try {
                out = new FileOutputStream(targetLocation);
                
                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The input is closed even when opening or writing the output throws; the output
                // is closed only if it was opened.
                in.close();
                if (out != null)
                    out.close();
            }
        }
    }

}
