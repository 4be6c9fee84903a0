/*
 * Home screen of the app: a two-page ViewPager of icon buttons that open the logging, tracking and
 * help screens, a summary line for the most recent log entry, and a reminder. Every resume reloads
 * the last log off the UI thread, replaces the held reminder with the first one the generator
 * produces, and may show a one-time video prompt driven by a shared preference flag. onStart opens
 * CanOne and onStop closes it, so the logAction and logState calls made while the screen is
 * visible fall between that pair. onClick dispatches on both the current pager page and the button
 * id, because both pages reuse one layout with the same ids.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.AttackLogLevel;
import com.lannefen.haemonitor.datamodel.CustomLogLevel;
import com.lannefen.haemonitor.datamodel.LogLevel;
import com.lannefen.haemonitor.datamodel.Serialization;
import com.lannefen.haemonitor.datamodel.StressLogLevel;
import com.lannefen.haemonitor.gui.CustomTextView;
import com.lannefen.haemonitor.reminder.HomeReminderGenerator;
import com.lannefen.haemonitor.reminder.IReminder;
import com.lannefen.haemonitor.reminder.ReminderGenerator;
import com.lannefen.haemonitor.reminder.Reminders;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HomeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "HomeActivity";
	
	/**
	 * Static, so it is shared by every instance; onCreate reassigns it from DateManagement each
	 * time, and the last-log task reads it when formatting the entry date.
	 */
	private static SimpleDateFormat dateFormat;
	private TextView txtLastLog;
	private TextView txtLastLogDate;
	private ImageView imgLastLogDotColor;
	private ReminderGenerator reminderGenerator;

	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	private ImageView pageIndicator1;
	private ImageView pageIndicator2;
	/**
	 * Read by AwesomePagerAdapter for the page count and for the view at each position; onCreate
	 * fills it with the two inflated button tables.
	 */
	private TableLayout[] pages;
	
	private Reminders reminders;
	/**
	 * The reminder currently held, or null; onWindowFocusChanged shows it again when focus
	 * returns, and onResume dismisses and clears it before choosing a new one.
	 */
	private IReminder reminder;
	/**
	 * Kept only so onSaveInstanceState can cancel a sync that is still running.
	 */
	private SynchronizeAsyncTask synchronizeAsyncTask;
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the video prompt only for this id.
	 */
	private static final int DIALOG_HOW_TO_USE_VIDEO = 2;
	
	public static final int NOTIFICATION_ID_REMINDER = 1;

	@Override
	public void onStart(){
		super.onStart();
		CanOne.open();
		
		// update terms files
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				TermsManager termsManager = new TermsManager(HomeActivity.this);
				termsManager.updateTermsFiles();
				return null;
			}
		};
		task.execute();

	}
	
	@Override
	public void onStop(){
		super.onStop();
		CanOne.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, since Android throws if they
		// are requested after content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.home);
		
		reminderGenerator = new HomeReminderGenerator(this);

		dateFormat = DateManagement.getLogDateTimeFormatter();

		txtLastLog = (TextView)findViewById(R.id.txt_last_log);
		txtLastLogDate = (TextView)findViewById(R.id.latest_update_date);
		imgLastLogDotColor = (ImageView)findViewById(R.id.latest_update_img);

		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);

		// Swaps the two indicator drawables so the dot for the shown page is the selected one; any
		// position other than 0 lights the second dot.
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(position == 0){
					pageIndicator1.setImageResource(R.drawable.page_indicator_selected);
					pageIndicator2.setImageResource(R.drawable.page_indicator);
				}else{
					pageIndicator1.setImageResource(R.drawable.page_indicator);
					pageIndicator2.setImageResource(R.drawable.page_indicator_selected);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// These are assigned after the listener is registered; the listener reads them only when a
		// page is selected, by which time they are set.
		pageIndicator1 = (ImageView) findViewById(R.id.page_indicator_1);
		pageIndicator2 = (ImageView) findViewById(R.id.page_indicator_2);

		// first page
		TableLayout page1 = (TableLayout) getLayoutInflater().inflate(R.layout.home_btn_table, null);
		
		ImageButton btn1b1 = (ImageButton) page1.findViewById(R.id.btn_feature_1);
		btn1b1.setImageResource(R.drawable.log_attack_icon);
		btn1b1.setOnClickListener(this);
		TextView txb1b1 = (TextView) page1.findViewById(R.id.txv_feature_1);
		txb1b1.setText(R.string.log_attack_btn);
		
		ImageButton btn1b2 = (ImageButton) page1.findViewById(R.id.btn_feature_2);
		btn1b2.setImageResource(R.drawable.attack_ended);
		btn1b2.setOnClickListener(this);
		TextView txb1b2 = (TextView) page1.findViewById(R.id.txv_feature_2);
		txb1b2.setText(R.string.attack_ended_btn);

		ImageButton btn1b3 = (ImageButton) page1.findViewById(R.id.btn_feature_3);
		btn1b3.setImageResource(R.drawable.stress_level);
		btn1b3.setOnClickListener(this);
		TextView txb1b3 = (TextView) page1.findViewById(R.id.txv_feature_3);
		txb1b3.setText(R.string.stress_level_btn);

		
		ImageButton btn1b4 = (ImageButton) page1.findViewById(R.id.btn_feature_4);
		btn1b4.setImageResource(R.drawable.hospitalization_icon);
		btn1b4.setOnClickListener(this);
		TextView txb1b4 = (TextView) page1.findViewById(R.id.txv_feature_4);
		txb1b4.setText(R.string.hospitalization_btn);

		
		ImageButton btn1b5 = (ImageButton) page1.findViewById(R.id.btn_feature_5);
		btn1b5.setImageResource(R.drawable.custom_symptom);
		btn1b5.setOnClickListener(this);
		TextView txb1b5 = (TextView) page1.findViewById(R.id.txv_feature_5);
		txb1b5.setText(R.string.custom_symptom_btn);

		
		ImageButton btn1b6 = (ImageButton) page1.findViewById(R.id.btn_feature_6);
		btn1b6.setImageResource(R.drawable.questions_for_doc);
		btn1b6.setOnClickListener(this);
		TextView txb1b6 = (TextView) page1.findViewById(R.id.txv_feature_6);
		txb1b6.setText(R.string.question_for_doctor);
		
		ImageButton btn1b7 = (ImageButton) page1.findViewById(R.id.btn_feature_7);
		btn1b7.setImageResource(R.drawable.phototherapy);
		btn1b7.setOnClickListener(this);
		TextView txb1b7 = (TextView) page1.findViewById(R.id.txv_feature_7);
		txb1b7.setText(R.string.photo_therapy);

		ImageButton btn1b8 = (ImageButton) page1.findViewById(R.id.btn_feature_8);
		btn1b8.setImageResource(R.drawable.daily_log);
		btn1b8.setOnClickListener(this);
		TextView txb1b8 = (TextView) page1.findViewById(R.id.txv_feature_8);
		txb1b8.setText(R.string.str_tab_dailylogs);
		
		ImageButton btn1b9 = (ImageButton) page1.findViewById(R.id.btn_feature_9);
		btn1b9.setImageResource(R.drawable.how_to_use);
		btn1b9.setOnClickListener(this);
		// Cast to CustomTextView rather than TextView, so the layout must declare that class for
		// this id or the cast fails.
		CustomTextView txb1b9 = (CustomTextView) page1.findViewById(R.id.txv_feature_9);
		txb1b9.setText(R.string.tutorial_how_to_use_haemonitor_title);
		
		// second page
		TableLayout page2 = (TableLayout) getLayoutInflater().inflate(R.layout.home_btn_table, null);
		
		ImageButton btn2b1 = (ImageButton) page2.findViewById(R.id.btn_feature_1);
		btn2b1.setImageResource(R.drawable.help);
		btn2b1.setOnClickListener(this);
		TextView txb2b1 = (TextView) page2.findViewById(R.id.txv_feature_1);
		txb2b1.setText(R.string.help);
		
		ImageButton btn2b2 = (ImageButton) page2.findViewById(R.id.btn_feature_2);
		btn2b2.setImageResource(R.drawable.my_doctors);
		btn2b2.setOnClickListener(this);
		TextView txb2b2 = (TextView) page2.findViewById(R.id.txv_feature_2);
		txb2b2.setText(R.string.my_doctors);
		
		// pages
		TableLayout[] pages = {page1, page2};
		this.pages = pages;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		
		CanOne.logState("home_page");
		
		// Reloaded on every resume rather than once in onCreate, so the summary matches storage
		// each time the screen comes back to the front.
		updateLastLog();
		
		//reminder
		dismissReminder();
		deleteReminder();
		reminderGenerator.createReminders();
		reminders = reminderGenerator.getReminders();
		reminder = reminders.next();
		if(reminder != null){
			reminder.show();
		}
		
		checkWatchHowToUseVideo();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	/**
	 * Loads the latest entry from EntityStorage on a background thread and fills the summary on
	 * the UI thread. The map's tablename picks the label and dot: hospitalization hides the dot
	 * and uses a fixed label, stress uses a fixed label, and custom symptom and attack use the
	 * entry's name. The level string becomes a LogLevel whose color picks the dot. Example:
	 * tablename hae_log_stress with a level whose getColor() is 2 shows a yellow dot and the
	 * logged string, a space, then the stress string. A null map shows the nothing-logged text
	 * instead.
	 */
	private void updateLastLog(){
		AsyncTask<EntityStorage, Void, HashMap<String, Object>> loadLastLog = new AsyncTask<EntityStorage, Void, HashMap<String, Object>>() {
			@Override
			protected HashMap<String, Object> doInBackground(EntityStorage... storage) {
				return storage[0].loadLastLog();
			}
			
			@Override
			protected void onPostExecute(HashMap<String, Object> lastLog){
				if(lastLog != null){
					Resources res = getResources();
					
					String logName = (String)lastLog.get("name");
					String logTableName = (String)lastLog.get("tablename");
					// Ends with a space because the type label or entry name is appended to it
					// below.
					String lastLogText = res.getString(R.string.logged) + " ";
					
					//set last log date
					Date logDate = Serialization.getDate(lastLog.get("date"));
					txtLastLogDate.setText(dateFormat.format(logDate));
					
					LogLevel logLevel = null;
					
					// The level is not read for hospitalization entries, so the dot is hidden and
					// its image left as it was.
					if(logTableName.equals("hae_log_hospitalization") ){
						imgLastLogDotColor.setVisibility(ImageView.INVISIBLE);
						lastLogText += res.getString(R.string.hospitalization);
					}else{
						imgLastLogDotColor.setVisibility(ImageView.VISIBLE);
						
						String level = (String)lastLog.get("level");
						
						if(logTableName.equals("hae_log_stress")){
							logLevel = new StressLogLevel(level);
							lastLogText += res.getString(R.string.stress);
						}else if(logTableName.equals("hae_log_custom_symptom")){
							logLevel = new CustomLogLevel(level);
							lastLogText += logName;
						}else if(logTableName.equals("hae_log_attack")){
							logLevel = new AttackLogLevel(level);
							lastLogText += logName;
						}
						
						// Color 1 maps to red, 2 to yellow and 3 to green; any other value leaves
						// the previous dot image in place.
						switch (logLevel.getColor()) {
						case 1:
							imgLastLogDotColor.setImageDrawable(res.getDrawable(R.drawable.red_dot));
							break;
						case 2:
							imgLastLogDotColor.setImageDrawable(res.getDrawable(R.drawable.yellow_dot));
							break;
						case 3:
							imgLastLogDotColor.setImageDrawable(res.getDrawable(R.drawable.green_dot));
							break;
						}
						
					}
					
					txtLastLog.setText(lastLogText);
				}else{
					txtLastLog.setText(getString(R.string.nothing_logged_yet));
				}
			}
		};
		
		// The storage instance is the task's only parameter and is read back as storage[0] in
		// doInBackground.
		loadLastLog.execute(EntityStorage.getInstance(getApplicationContext()));
	}

	@Override
	public void onClick(View v) {

		// first check that the required settings are filled in
		if(SettingsActivity.needRequiredSettings(this) && awesomePager.getCurrentItem() == 0 && (v.getId() == R.id.btn_feature_1 || v.getId() == R.id.btn_feature_2 || v.getId() == R.id.btn_feature_3 || v.getId() == R.id.btn_feature_4 || v.getId() == R.id.btn_feature_5 || v.getId() == R.id.btn_feature_6 || v.getId() == R.id.btn_feature_8)){
			SettingsActivity.getRequiredSettingsDialog(this).show();
		}else{
			
			//start activity
			switch (awesomePager.getCurrentItem()) {
			
			case 0:
				//first page
				switch (v.getId()) {
				case R.id.btn_feature_1:
					CanOne.logAction("springboard_button_log_attack");
					startActivityForResult(new Intent(this,LogAttackActivity.class), ActivityConstants.LOG_ATTACK_ACTIVITY);
					
					break;
				case R.id.btn_feature_2:
					CanOne.logAction("springboard_button_attack_ended");
					startActivityForResult(new Intent(this,AttackEndedActivity.class), ActivityConstants.ATTACK_ENDED_ACTIVITY);
					break;
				case R.id.btn_feature_3:
					CanOne.logAction("springboard_button_stress_level");
					startActivityForResult(new Intent(this,LogStressActivity.class), ActivityConstants.LOG_STRESS_ACTIVITY);
					break;
				case R.id.btn_feature_4:
					CanOne.logAction("springboard_button_hospitalization");
					startActivityForResult(new Intent(this,LogHospitalizationActivity.class), ActivityConstants.LOG_HOSPITALIZATION_ACTIVITY);
					break;

				case R.id.btn_feature_5:
					CanOne.logAction("springboard_button_custom_symptom");
					startActivityForResult(new Intent(this,CustomSymptomListActivity.class), ActivityConstants.CUSTOM_SYMPTOMS_LIST_ACTIVITY);
					break;
					
				case R.id.btn_feature_6:
					CanOne.logAction("springboard_button_questions_for_doctor");
					startActivityForResult(new Intent(this,QuestionActivity.class), ActivityConstants.QUESTIONS_FOR_DOC_ACTIVITY);
					break;
					
				case R.id.btn_feature_7:
					CanOne.logAction("springboard_button_photo_therapy");
					startActivityForResult(new Intent(this,PhotoTherapyActivity.class), ActivityConstants.PHOTOTHERAPY_ACTIVITY);
					break;
					
				case R.id.btn_feature_8:
					CanOne.logAction("springboard_button_daily_logs");
					startActivityForResult(new Intent(this,DailyLogsActivity.class), ActivityConstants.DAILY_LOGS_ACTIVITY);
					break;
					
				case R.id.btn_feature_9:
					CanOne.logAction("springboard_button_how_to_use_hae");
					CanOne.logState("how_to_use_hae_page");
					// Opens the tutorial video link in whatever app handles ACTION_VIEW, using
					// plain startActivity because no result is expected.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?feature=player_embedded&v=BKo2G5670qA"));
					startActivity(i);
					break;
				}
				break;
			case 1:
				// second page
				switch (v.getId()) {
				case R.id.btn_feature_1:
					CanOne.logAction("springboard_button_help");
					startActivityForResult(new Intent(this,HelpActivity.class), ActivityConstants.HELP_ACTIVITY);
					break;
					
				case R.id.btn_feature_2:
					CanOne.logAction("my_doctors_button");
					startActivityForResult(new Intent(this,MyDoctorsActivity.class), ActivityConstants.MY_DOCTORS_ACTIVITY);
					break;

				default:
					break;
				}
			default:
				break;
			}
		}
	}

	/**
	 * Hides the current reminder but keeps the reference; deleteReminder drops it, and onResume
	 * calls the two in that order.
	 */
	public void dismissReminder() {
		if(reminder != null) reminder.dismiss();
	}

	public void deleteReminder() {
		reminder = null;
	}
	
	/**
	 * Re-shows the held reminder each time the window regains focus, such as when a dialog over it
	 * closes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus && reminder != null)
			reminder.show();
		
		Log.d(TAG, "onWindowFocusChanged: " + hasFocus);
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Starts a SynchronizeAsyncTask with this activity as its only parameter and keeps the task in
	 * the field.
	 */
	public void synchronizeData() {
		synchronizeAsyncTask = new SynchronizeAsyncTask();
		synchronizeAsyncTask.execute(new Activity[] { this });
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Cancels with interruption when state is saved; a null field means synchronizeData was
		// never called.
		if(synchronizeAsyncTask != null){
			synchronizeAsyncTask.cancel(true);
		}
	}
	
	/**
	 * Serves the two prebuilt tables from pages without creating views: each position's table is
	 * added to the pager and removed on destroy. The object returned as the page key is the view
	 * itself, which is why isViewFromObject compares by identity. saveState returns null and
	 * restoreState does nothing, so the adapter keeps no state of its own.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(pages[position], 0);
			return pages[position];
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
		
		@Override
		public void finishUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {return null;}

		@Override
		public void startUpdate(View container) {}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}
	}
	
	/**
	 * Builds the non-cancelable video prompt for DIALOG_HOW_TO_USE_VIDEO and null for any other
	 * id; as a managed dialog it is created once per activity instance and reused by later
	 * showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_HOW_TO_USE_VIDEO:
			dialog = new AlertDialog.Builder(this).
				setTitle(R.string.info).
				setIcon(android.R.drawable.ic_dialog_info).
				setMessage(R.string.watch_how_to_use_dialog_msg).
				setNegativeButton(R.string.watch_how_to_use_dialog_watch_later_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CanOne.logAction("watch_later_button");
						CanOne.logState("home_page");
					}
				}).
				setPositiveButton(R.string.watch_how_to_use_dialog_watch_now_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						CanOne.logAction("watch_now_button");
						CanOne.logState("how_to_use_hae_page");
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?feature=player_embedded&v=BKo2G5670qA"));
						startActivity(i);
					}
				}).
				setCancelable(false).
				create();
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * Reads show_how_to_use_video_popup, defaulting to false so an absent key never shows the
	 * prompt. The flag is cleared with a synchronous commit before the dialog is shown, so later
	 * resumes skip it and the prompt appears at most once per time the flag is set.
	 */
	private void checkWatchHowToUseVideo() {
		SharedPreferences pref = getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		boolean show = pref.getBoolean("show_how_to_use_video_popup", false);
		
		if(show){
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("show_how_to_use_video_popup", false);
			editor.commit();
			
			showDialog(DIALOG_HOW_TO_USE_VIDEO);
		}
	}
}
