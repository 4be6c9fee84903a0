/*
 * Builds the queue of reminders shown on the home screen, using stored entities and "general_pref"
 * values. createReminders clears the queue and fills it in a fixed order: accept terms, age limit,
 * new terms, data gap, then refill. Because Reminders.next takes from the front, this order
 * decides which reminder appears first.
 */
package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.SettingsActivity;
import com.lannefen.haemonitor.TermsManager;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.util.DateManagement;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HomeReminderGenerator extends ReminderGenerator {

	private Activity activity;
	private Resources res; 
	private EntityStorage storage;
	private SharedPreferences pref;
	
	public HomeReminderGenerator(Activity activity) {
		super();
		this.activity = activity;
		
		res = activity.getResources();		
		storage = EntityStorage.getInstance(activity.getApplicationContext());
        pref = activity.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
	}
	
	@Override
	public void createReminders() {
		// Clearing first stops repeated calls from queuing duplicates.
		reminders.clear();
		createAcceptTermsReminder();
		createAgeLimitReminder();
		createNewTermsReminder();
		
		createDataGapReminder();  // low priority
		createRefillReminder();	   // low priority
 	}


	/**
	 * On the first call "WhenShowNewTerms" is 0, so the method only stores a time 5 seconds ahead
	 * and adds nothing. Later calls add the reminder once that time has passed, as long as
	 * "NewTermsAccepted" is still false.
	 */
	private void createNewTermsReminder() {
		boolean termsAccepted = pref.getBoolean("NewTermsAccepted", false);
		long whenShowNewTerms = pref.getLong("WhenShowNewTerms", 0);
		if (whenShowNewTerms > 0) {
			if (!termsAccepted && whenShowNewTerms < System.currentTimeMillis()) {
				reminders.put(new NewTermsReminder(activity, res.getString(R.string.app_name), res.getString(R.string.new_terms_dialog_msg)));
			}
		} else {
			// This local shadows the field but opens the same "general_pref" file.
			SharedPreferences pref = activity.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putLong("WhenShowNewTerms", System.currentTimeMillis()+ (1000 * 5));
			edit.commit();
		}
	}

	/**
	 * Adds a reminder only when no doctor is stored and the required settings are already
	 * complete.
	 */
	private void createDoctorReminder() {		
		if (storage.getDoctorEntities().isEmpty() && !SettingsActivity.needRequiredSettings(activity)) {	
			reminders.put(new DoctorReminder(activity, res.getString(R.string.app_name), res.getString(R.string.doctor_reminder_msg)));
		}
	}

	private void createAcceptTermsReminder() {
		if (!TermsManager.isAccepted()) {
			reminders.put(new AcceptTermsReminder(activity, res.getString(R.string.app_name), res.getString(R.string.terms_dialog_msg)));				
		}
	}

	/**
	 * Flags users younger than 13. For example, a birthdate one day before the end of the day
	 * exactly 13 years ago is not later than it, so no reminder is added. A birthdate one day
	 * after that boundary adds the reminder.
	 */
	private void createAgeLimitReminder() {
		UserInfoEntity userInfo = storage.getUserInfoEntity();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.YEAR, -13);
		// A null birthdate never adds the reminder.
		Date birthdate = userInfo.getBirthdate();
		if ((birthdate != null) && (birthdate.compareTo(DateManagement.getEndOfDay(cal.getTime())) > 0)) {
			reminders.put(new AgeLimitReminder(activity, res.getString(R.string.app_name), res.getString(R.string.age_limit_reminder_msg)));				
		}		
	}

	/**
	 * Queues one RefillReminder for each medication that storage reports as having an expired
	 * refill reminder. The medication's name is appended to the shared message text.
	 */
	private void createRefillReminder() {
		List<Entity> currentMedWithReminder = storage.loadMedicationsWithRefillReminderExpired();
		for (Iterator<Entity> iterator = currentMedWithReminder.iterator(); iterator.hasNext();) {
			// The cast requires every returned entity to be a CurrentMedLogEntity.
			CurrentMedLogEntity curMedEntity = (CurrentMedLogEntity) iterator.next();
			reminders.put(new RefillReminder(activity, res.getString(R.string.refill_reminder), 
					                         res.getString(R.string.refill_reminder_msg) + " " + storage.getMedName(curMedEntity), 
					                         curMedEntity));
		}
	}
	
	/**
	 * Measures the gap from whichever is later: the latest attack log or the last time the
	 * data-gap dialog was answered. If there is no attack log, nothing is queued. A missing
	 * "last_dgw" reads as 0, the epoch, which never wins the comparison.
	 */
	private void createDataGapReminder() {
		
		Date latestLogDate = storage.getLatestAttackLogDate();				
		Date lastDGW = new Date(pref.getLong("last_dgw", 0));
		
		if (latestLogDate != null) {
			
			if (lastDGW.compareTo(latestLogDate) > 0) {			
				latestLogDate = lastDGW;
			}
			latestLogDate = DateManagement.getEndOfDay(latestLogDate);
			// 2,592,000,000 ms, or 30 days, is larger than int allows, so the 60L forces long
			// arithmetic.
			Date thirtyDaysAgo = new Date(System.currentTimeMillis() - 60L * 60 * 24 * 1000 * 30);
			if (latestLogDate.compareTo(thirtyDaysAgo) < 0) {
				reminders.put(new DataGapReminder(activity, res.getString(R.string.app_name), res.getString(R.string.hae_data_gap_dialog_msg), latestLogDate));
			}
		}	
	}
}
