/*
 * Hosts the app's five tabs (Home, My Status, Medications, Community and Settings), each backed by
 * its own activity. Every onResume starts a SynchronizeAsyncTask and a task that fetches the
 * community notification count, whose result swaps the Community tab icon. On resume and on each
 * tab change it reads a one-time message and an exit flag from the "general_pref" preferences,
 * clears them, and either shows the message or finishes. Running tasks are cancelled when instance
 * state is saved.
 */
package com.lannefen.haemonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.server.CommunityService;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;

import org.apache.http.HttpStatus;

public class TabApplicationActivity extends TabActivity implements TabHost.OnTabChangeListener{

	private static final String TAB_ID_COMMUNITY = "tab_community";

	private static final String TAB_ID_SETTINGS = "tab_settings";

	private static final String TAB_ID_MEDICATIONS = "tab_medications";

	private static final String TAB_ID_MYSTATUS = "tab_mystatus";

	private static final String TAB_ID_HOME = "tab_home";

	/**
	 * Id of the one-time message dialog built in onCreateDialog.
	 */
	private static final int DIALOG_DISPLAY_MESSAGE = 1;

	static final String TAG = "TabApplicationActivity";
	
	protected Context ctx;
	/**
	 * Set by checkDisplayMessageAndExitForcibly; the message dialog shows this text.
	 */
	private String message;
	/**
	 * Read by the dialog's OK button, which finishes the activity when the flag was set.
	 */
	private boolean exit;
	/**
	 * Kept so the next onResume can close this task's login dialog and onSaveInstanceState can
	 * cancel it.
	 */
	private SynchronizeAsyncTask synchronizeAsyncTask;
	private GetCommunityNotificationsCountAsyncTask getCommunityNotificationsCountAsyncTask;
	
	protected static final int PROGRESS_DIALOG = 2;
	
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

		Log.i(TAG, "onResume");
		
		// Turns on the title-bar progress indicator, which is available because
		// requestWindowFeature was called in onCreate.
		setProgressBarIndeterminateVisibility(true);
		
		// A task from an earlier resume may still hold a login dialog; it is dismissed before a
		// new task replaces it.
		if (synchronizeAsyncTask != null) {
			synchronizeAsyncTask.dismissLoginDialog();
		}
		synchronizeAsyncTask = new SynchronizeAsyncTask();
		synchronizeAsyncTask.execute(this);
		checkDisplayMessageAndExitForcibly();
		
		checkCommunityNotifications();
	}

	private void checkCommunityNotifications() {
		getCommunityNotificationsCountAsyncTask = new GetCommunityNotificationsCountAsyncTask();
		getCommunityNotificationsCountAsyncTask.execute();
	}

	/**
	 * Reads the stored message and exit flag, then clears both before acting, so each is handled
	 * once. A non-empty message shows the dialog and leaves any exit to its OK button; with no
	 * message, a true exit flag finishes at once. Example: message "" with exit true finishes;
	 * message "x" with exit true shows "x" and finishes on OK.
	 */
	private void checkDisplayMessageAndExitForcibly() {
		SharedPreferences pref = getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		message = pref.getString("display_message", "");
		exit = pref.getBoolean("exit_forcibly", false);

		SharedPreferences.Editor editor = pref.edit();
		editor.putString("display_message", "");
		editor.putBoolean("exit_forcibly", false);
		editor.commit();
		
		if (message.length() > 0) {
			showDialog(DIALOG_DISPLAY_MESSAGE);
		} else if (exit) {
			finish();
			return;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The platform only accepts window features requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.tabapplication);
		ctx=this;
    	
		// Resource object to get Drawables
		Resources res = getResources();
		// The activity TabHost
		TabHost tabHost = getTabHost();
		// Reusable TabSpec for each tab
		TabHost.TabSpec spec;
		// Reusable Intent for each tab
		Intent intent;

        // The order of addTab sets the indices used below: Home 0, My Status 1, Medications 2,
        // Community 3, Settings 4.
        intent = new Intent().setClass(this, HomeActivity.class);
        spec = tabHost.newTabSpec(TAB_ID_HOME).setIndicator(
        		res.getString(R.string.str_tab_home), 
        		res.getDrawable(R.drawable.home_tab)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, MyStatusActivity.class);
        spec = tabHost.newTabSpec(TAB_ID_MYSTATUS).setIndicator(
        		res.getString(R.string.str_tab_mystatus),
            	res.getDrawable(R.drawable.mystatus_tab)).setContent(intent);    	
        tabHost.addTab(spec);
 
        intent = new Intent().setClass(this, MedicationsActivity.class);
        spec = tabHost.newTabSpec(TAB_ID_MEDICATIONS).setIndicator(
        		res.getString(R.string.str_tab_medications), 
        		res.getDrawable(R.drawable.medication_tab)).setContent(intent);
        tabHost.addTab(spec);
 
		intent = new Intent().setClass(this, CommunityActivity.class);
		spec = tabHost.newTabSpec(TAB_ID_COMMUNITY).setIndicator(
				res.getString(R.string.community),
				res.getDrawable(R.drawable.socialize_tab)).setContent(intent);
		tabHost.addTab(spec);

        intent = new Intent().setClass(this, SettingsActivity.class);
        spec = tabHost.newTabSpec(TAB_ID_SETTINGS).setIndicator(
        		res.getString(R.string.settings),
            	res.getDrawable(R.drawable.settings_tab)).setContent(intent);    	
        tabHost.addTab(spec);

        // Tab title text size and color
        LinearLayout ll = (LinearLayout)tabHost.getChildAt(0);
        // The casts rely on the TabHost's first child being a LinearLayout whose first child is
        // the TabWidget.
        TabWidget tw = (TabWidget)ll.getChildAt(0);
        int i=0;
	    int tabCount = tw.getChildCount();
	    // Each tab indicator's title view gets 10sp text and the platform's tab text colour list.
	    while(i<tabCount)
	    {
	    	TextView tv = (TextView)tw.getChildAt(i).findViewById(android.R.id.title);
	    	tv.setTextSize(10f);
        	tv.setTextColor(getResources().getColorStateList(android.R.color.tab_indicator_text));
        	i++;
            
	    }
	    
	    // The caller may choose the starting tab by passing an activity class name; a missing or
	    // unknown name opens Home.
	    String selectedActivity = getIntent().getStringExtra("selected_activity");
	    if (selectedActivity != null && selectedActivity.equals(MedicationsActivity.class.getName()))
		{
	    	tabHost.setCurrentTab(2);
		}
	    else if (selectedActivity != null && selectedActivity.equals(MyStatusActivity.class.getName()))
	    {
	    	tabHost.setCurrentTab(1);
	    }
	    else if (selectedActivity != null && selectedActivity.equals(CommunityActivity.class.getName()))
	    {
	    	tabHost.setCurrentTab(3);
	    }
	    else 
		{
	    	tabHost.setCurrentTab(0);
		}
	    
	    // Registered after setCurrentTab, so the initial selection does not trigger onTabChanged.
	    tabHost.setOnTabChangedListener(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DISPLAY_MESSAGE:
			dialog = new AlertDialog.Builder(TabApplicationActivity.this)
			.setTitle(R.string.attention)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					if (exit) {
						finish();
					}
				}
			}).setCancelable(false).create();
			break;
		
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is built once; each showing takes the message stored last.
		if (id == DIALOG_DISPLAY_MESSAGE) {
			((AlertDialog) dialog).setMessage(message);
		}
	}
	
	@Override
	public void onTabChanged(String tabId) 
	{
		 // Only Community may rotate with the sensor; every other tab is locked to portrait.
		 if (tabId.equals(TAB_ID_COMMUNITY))
		 {
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		 } else
		 {
		 	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }
		 
		 // A tab change also picks up a message or exit flag stored since the last check.
		 checkDisplayMessageAndExitForcibly();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (synchronizeAsyncTask != null) {
			// Cancelled with interruption; both tasks are started again by the next onResume.
			synchronizeAsyncTask.cancel(true);
		}
		if (getCommunityNotificationsCountAsyncTask != null) {
			getCommunityNotificationsCountAsyncTask.cancel(true);
		}
	}
	
	/**
	 * Community is the fourth of five tabs, so with five indicators childCount - 2 = 3 selects it,
	 * and its child 0 is taken as the icon. Adding a tab after Settings would shift this.
	 */
	private ImageView getCommunityTabImageView() {
		TabWidget tabWidget = getTabWidget();
		return (ImageView) ((ViewGroup) tabWidget.getChildAt(tabWidget.getChildCount() - 2)).getChildAt(0);
	}
	
	private class GetCommunityNotificationsCountAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * A new service is created with each task, so the response code read in onPostExecute
		 * belongs to this task's request.
		 */
		CommunityService communityService = new CommunityService(TabApplicationActivity.this);

		@Override
		protected Integer doInBackground(Void... params) {
			return communityService.getCommunityNotificationsCount();
		}

		@Override
		protected void onPostExecute(Integer count) {
			ImageView v = getCommunityTabImageView();
			// The notification icon appears only for a non-null count above zero with HTTP 200.
			// Any other outcome, such as a count of 0 or a 500 response, restores the plain icon.
			if (count != null && communityService.getResponseCode() == HttpStatus.SC_OK && count > 0) {
				v.setImageResource(R.drawable.socialize_notifications_tab);
			} else {
				v.setImageResource(R.drawable.socialize_tab);
			}
		}
		
	}

}
