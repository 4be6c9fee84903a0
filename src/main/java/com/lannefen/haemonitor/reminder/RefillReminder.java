/*
 * Shows a dialog for one medication whose refill reminder has expired. show() also moves that
 * medication's refill date forward, saves it, and starts data synchronization on HomeActivity. OK
 * and Back remove the reminder from HomeActivity. The edit button opens AddMedicationActivity,
 * passing the medication and the current entry as two Bundles.
 */
package com.lannefen.haemonitor.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lannefen.haemonitor.AddMedicationActivity;
import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.HomeActivity;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;

import java.util.Date;

public class RefillReminder extends Reminder {

	/**
	 * The entry this dialog is about. show() changes it and saves it.
	 */
	private CurrentMedLogEntity curMedEntity;
	private Dialog dialog;
	private Activity activity;

	public RefillReminder(final Activity activity, String title, String msg, 
						  final CurrentMedLogEntity curMedEntity) {

		super(title, msg);				
		
		this.activity = activity;
		this.curMedEntity = curMedEntity;
		
		dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(msg) 
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {	                	
                	deleteHomeReminder();
                }
            })
            .setNegativeButton(R.string.refill_reminder_edit_btn, new DialogInterface.OnClickListener() {
                // Packs the reference medication and every field of the existing entry, so
                // AddMedicationActivity can open in edit mode.
                public void onClick(DialogInterface dialog, int whichButton) {	 
            		Intent i = new Intent(activity, AddMedicationActivity.class);
            		
            		// Encode Medication info:
            		Bundle medication = new Bundle();
            		medication.putString("name", EntityStorage.getInstance(activity.getApplicationContext()).getMedName(curMedEntity));
            		medication.putString("key", curMedEntity.getRefMed().asString());
            		i.putExtra("com.lannefen.haemonitor.Medication", medication);
            		
            		// Encode Existing med info
            		Bundle existingMed = new Bundle();
            		existingMed.putString("key", curMedEntity.getEntityKey().asString());
            		existingMed.putDouble("amount", curMedEntity.getAmount());
            		existingMed.putString("unit", curMedEntity.getUnit());
            		existingMed.putString("frequency", curMedEntity.getFrequency());
            		existingMed.putString("times", curMedEntity.getTimes());
            		existingMed.putLong("startdate", curMedEntity.getStart().getTime());
            		// -1L stands for a missing end date. The next line uses the same marker for a
            		// missing refill date.
            		existingMed.putLong("enddate", curMedEntity.getEnd() != null ? curMedEntity.getEnd().getTime() : -1L);
            		existingMed.putLong("refillReminder", curMedEntity.getRefillReminder() != null ? curMedEntity.getRefillReminder().getTime() : -1L);
            		existingMed.putInt("reminderRecurrence", curMedEntity.getReminderRecurrence());
            		existingMed.putLong("created", curMedEntity.getCreated().getTime());
            		i.putExtra("com.lannefen.haemonitor.ExistingMed", existingMed);
            		
            		activity.startActivity(i);            			
			}
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
			    // Back closes the dialog itself, because it is not cancelable, then removes the
			    // home reminder and consumes the key.
			    public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
			        if(keyCode == KeyEvent.KEYCODE_BACK) {
			        	dismiss();
			        	deleteHomeReminder();
			            return true;
			        }
			        return false;
			    }
			})
            .setCancelable(false)
            .create();
	}

	/**
	 * The refill date is moved forward as soon as the dialog is shown, not when a button is
	 * pressed. For example, a recurrence of 30 adds 30 × 86,400,000 = 2,592,000,000 ms, and 1000L
	 * keeps that in long. A null or non-positive recurrence sets the refill reminder to null.
	 */
	public void show() {		
		dialog.show();
		//Prepare the new refill date and put it to the database immediately
		Date prevRefillDate = curMedEntity.getRefillReminder();
        Integer interval = curMedEntity.getReminderRecurrence();
        Date newRefillDate = null;
        if (interval != null && interval > 0) {
        	//Calculate the next refill date
            newRefillDate = new Date(prevRefillDate.getTime() + curMedEntity.getReminderRecurrence() * 1000L * 60 * 60 * 24);
        } 
        curMedEntity.setRefillReminder(newRefillDate);
        // The entity is saved before synchronizeData runs, so the new refill date is already
        // stored when synchronization starts.
        EntityStorage.getInstance(activity.getApplicationContext()).save(curMedEntity);
        
        //Initiate the data synchronization
        activity.setProgressBarIndeterminateVisibility(true);
		synchronizeData();
	}
	
	/**
	 * Uses an exact class match, so a different host activity only gets the progress indicator and
	 * no synchronization.
	 */
	private void synchronizeData() {
		if (activity.getClass().equals(HomeActivity.class)) {
			((HomeActivity) activity).synchronizeData();
		}
	}

	public void dismiss() {
		dialog.dismiss();
	}
	
	private void deleteHomeReminder() {
		if (activity.getClass().equals(HomeActivity.class)) {
			((HomeActivity) activity).deleteReminder();
		}
	}
}
