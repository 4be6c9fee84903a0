/*
 * Android screen for adding a medication to the current-medication log, or editing an existing
 * entry. onCreate reads a required medication bundle and an optional existing-entry bundle from
 * the intent; the existing bundle switches the screen into edit mode. The protected and Calendar
 * fields hold pending values: dialogs built in onCreateDialog change them and refresh the summary
 * text views. Save passes them to saveMedEntity, which writes through EntityStorage. When an edit
 * changes dosage or frequency, saving ends the old entry today and stores a new one instead.
 * CanOne is opened in onStart and closed in onStop, and logState is called between those calls.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.Serialization;
import com.lannefen.haemonitor.gui.CustomDatePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click listener for both buttons and the four summary rows, so onClick dispatches on
 * the view id.
 */
public class AddMedicationActivity extends Activity implements View.OnClickListener {
	
	static final String TAG = "AddMedicationActivity";
	
	// Dialogs
	private final static int DIALOG_BASE = 1;
	/**
	 * Dialog ids run from 1 to 8 and must stay distinct: showDialog creates a dialog once per id
	 * through onCreateDialog and reuses it on later calls.
	 */
	private final static int DOSAGE_DIALOG = DIALOG_BASE; 
	private final static int FREQUENCY_DIALOG = DIALOG_BASE+1; 
	private final static int DATE_DIALOG = DIALOG_BASE+2; 
	private final static int REFILL_REMINDER_DIALOG = DIALOG_BASE+3; 
	private final static int START_DATE_DIALOG = DIALOG_BASE+4; 
	private final static int END_DATE_DIALOG = DIALOG_BASE+5;
	private final static int GREATER_END_DATE_DIALOG = DIALOG_BASE+6;
	private final static int CUSTOM_REFILL_DIALOG = DIALOG_BASE+7;
	
	/**
	 * Summary views inside the clickable rows; each dialog's save handler rewrites one of them.
	 */
	private TextView txtDosage;
	private TextView txtFrequency;
	private TextView txtReminder;
	private TextView txtStartDate;
	private TextView txtEndDate;

	private Button btnSave;
	private Button btnCancel;
	private LinearLayout llDosage;
	private LinearLayout llFrequency;
	private LinearLayout llRefillReminder;
	private TableLayout tblStartEndDate;
	/**
	 * Key of the entry being edited; it stays null for a new medication, and saveMedEntity tests
	 * it to pick edit handling.
	 */
	private String key = null;

	/**
	 * Pending values edited by the dialogs; unit and frequency hold the localized display text and
	 * are converted back with EncoderDecoder.getOriginalString before saving or comparing.
	 */
	protected Double amount;
	protected String unit;
	protected String frequency;
	protected String times;
	/**
	 * Null means no refill reminder date.
	 */
	protected Date refillReminder;
	/**
	 * Repeat interval in days (7 or 30), or null for no repeat, as produced by
	 * getReminderRecurrenceInteger.
	 */
	protected Integer reminderRecurrence;

	/**
	 * A null endedDateCal means no end date; it starts null in both new and edit mode.
	 */
	private Calendar startedDateCal;
	private Calendar endedDateCal;

	/**
	 * medBundle must carry "name" and "key"; existingMedBundle is present only when editing and
	 * carries the stored fields of that entry.
	 */
	private Bundle medBundle;
	private Bundle existingMedBundle;
		
	
	private Resources resources;

	/**
	 * Each onStart opens CanOne and the matching onStop closes it, so the two calls stay paired
	 * over the activity's visible lifetime.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		CanOne.open();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		CanOne.close();
	}


    /**
     * logState runs on every resume, including a return from another activity, not only on first
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();

		CanOne.logState("add_current_medication_page");
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.add_medication);

        resources = getResources();
        
		existingMedBundle = getIntent().getExtras().getBundle("com.lannefen.haemonitor.ExistingMed");
		medBundle = getIntent().getExtras().getBundle("com.lannefen.haemonitor.Medication");
		
		TextView textName = (TextView) findViewById(R.id.txt_add_med_name);
		textName.setText(medBundle.getString("name"));


		btnSave = (Button) findViewById(R.id.btn_add_med_save);
		btnSave.setOnClickListener(this);

		btnCancel = (Button) findViewById(R.id.btn_add_med_cancel);
		btnCancel.setOnClickListener(this);

		llDosage = (LinearLayout) findViewById(R.id.layout_add_med_dosage);
		llDosage.setOnClickListener(this);

		llFrequency = (LinearLayout) findViewById(R.id.layout_add_med_frequency);
		llFrequency.setOnClickListener(this);

		tblStartEndDate = (TableLayout) findViewById(R.id.layout_add_med_date);
		tblStartEndDate.setOnClickListener(this);

		llRefillReminder = (LinearLayout) findViewById(R.id.layout_add_med_refill);
		llRefillReminder.setOnClickListener(this);
		
		// A new medication takes the first entry of each resource array as its default and starts
		// today; an edit loads the stored values, localizing unit and frequency for display.
		if (existingMedBundle == null) {
			//new med
			amount = 0.0;
			unit = resources.getStringArray(R.array.dosage_unit)[0];
			frequency = resources.getStringArray(R.array.med_frequency)[0];
			times = resources.getStringArray(R.array.med_times)[0];
			startedDateCal = Calendar.getInstance();
			endedDateCal = null;
			refillReminder = null;
			reminderRecurrence = null;
		} else {
			//edit med
			key = existingMedBundle.getString("key");
			amount = existingMedBundle.getDouble("amount");
			unit = EncoderDecoder.getLocalizedString(existingMedBundle.getString("unit"), this);
			frequency = EncoderDecoder.getLocalizedString(existingMedBundle.getString("frequency"), this);
			times = existingMedBundle.getString("times");
			startedDateCal = Calendar.getInstance();
			startedDateCal.setTimeInMillis(existingMedBundle.getLong("startdate"));
			endedDateCal = null;
			// Stored values of -1 or below mean no reminder; anything else is treated as epoch
			// milliseconds.
			refillReminder = (existingMedBundle.getLong("refillReminder")> -1 ? new Date(existingMedBundle.getLong("refillReminder")) : null);
			// A recurrence of zero or less maps to null (no repeat).
			reminderRecurrence = (existingMedBundle.getInt("reminderRecurrence") > 0 ? Integer.valueOf(existingMedBundle.getInt("reminderRecurrence")) : null);
		}
		

		
		txtDosage = (TextView) llDosage.findViewById(R.id.txt_add_med_dosage);
		txtFrequency = (TextView) llFrequency.findViewById(R.id.txt_add_med_frequency);
		txtReminder = (TextView) llRefillReminder.findViewById(R.id.txt_add_med_refill_reminder);
		txtStartDate = (TextView) tblStartEndDate.findViewById(R.id.txt_add_med_startdate);
		txtEndDate = (TextView) tblStartEndDate.findViewById(R.id.txt_add_med_enddate);
		
		// A zero amount is shown as the literal "0"; for example, 2.5 with the first unit gives
		// the dosage label, three spaces, "2.5", a space and the unit.
		txtDosage.setText(resources.getString(R.string.dosage)+"   "+(amount>0?amount:"0")+" "+unit);
		txtFrequency.setText(resources.getString(R.string.frequency)+"   "+frequency+" "+times);
		txtReminder.setText(resources.getString(R.string.refill_reminder)+"     "+
				(refillReminder != null ? DateFormat.getDateInstance().format(refillReminder) : resources.getString(R.string.none)));
		txtStartDate.setText(DateFormat.getDateInstance().format(startedDateCal.getTime()));
	}

	/**
	 * Save first writes the entity, then returns RESULT_OK with the launching intent and closes;
	 * Cancel closes without a result being set here.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.layout_add_med_dosage:
			showDialog(DOSAGE_DIALOG);
			break;
		case R.id.layout_add_med_frequency:
			showDialog(FREQUENCY_DIALOG);
			break;
		case R.id.layout_add_med_date:
			showDialog(DATE_DIALOG);
			break;
		case R.id.layout_add_med_refill:
			showDialog(REFILL_REMINDER_DIALOG);
			break;
		case R.id.btn_add_med_cancel:
			finish();
			break;
		case R.id.btn_add_med_save:
			saveMedEntity();
			setResult(RESULT_OK, getIntent());
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Decides between updating an entry in place, only ending it, or ending it and adding a fresh
	 * one, then builds and saves the entity with the chosen key.
	 */
	private void saveMedEntity() {
		// A fresh EntityKey by default; only the unchanged-fields branch swaps in the existing
		// key.
		EntityKey entityKey = new EntityKey();
		
		//set created to now
		Date created = new Date();

		//if editing med
		if (key != null && existingMedBundle != null) {
			// Compares the stored raw values with the current ones; unit and frequency are
			// converted back to their stored form so the localized text does not cause a mismatch.
			// Amount is compared with Double.equals, so 5.0 matches a stored 5.0.
			if (
					existingMedBundle.get("amount").equals(amount) && 
					existingMedBundle.get("unit").equals(EncoderDecoder.getOriginalString(unit, this)) && 
					existingMedBundle.get("times").equals(times) && 
					existingMedBundle.get("frequency").equals(EncoderDecoder.getOriginalString(frequency, this)) 
				) {
				//it is only the day of end date changed or the enddate was not set
				if (endedDateCal != null) {
					//end past med
					endMedication(key, endedDateCal.getTime());					
					// Returning here skips creating any new entry: when only an end date was
					// chosen, setting that date on the existing entry is the whole save.
					return;
				} else {
					//reuse key to update
					entityKey = new EntityKey(key);
				}
			} else {
				//end past med
				endMedication(key, new Date());
									
				//update startedDateCal due a new med is added
				startedDateCal.setTime(new Date());
			}
			//keep the created date of the existing med, stored as a long
			created = Serialization.getDate(existingMedBundle.getLong("created")); 
		}
		
		// A one-time medication gets an end date equal to its start date, whatever end date was
		// picked before.
		if (EncoderDecoder.getOriginalString(frequency, this).equals("one time")) {
			endedDateCal = Calendar.getInstance();
			endedDateCal.setTime(startedDateCal.getTime());
		}

		//create/update current med
    	CurrentMedLogEntity currentMedEntity = new CurrentMedLogEntity(entityKey);
    	// The entity always stores the raw unit and frequency strings, never the localized ones
    	// shown on screen.
    	currentMedEntity.setAmount(amount);
    	currentMedEntity.setUnit(EncoderDecoder.getOriginalString(unit, this));
    	currentMedEntity.setFrequency(EncoderDecoder.getOriginalString(frequency, this));
    	currentMedEntity.setTimes(times);    
    	currentMedEntity.setStart(startedDateCal.getTime());
    	// A null end keeps the entry open.
    	currentMedEntity.setEnd(endedDateCal != null ? endedDateCal.getTime() : null);
    	currentMedEntity.setRefillReminder(refillReminder);
    	currentMedEntity.setReminderRecurrence(reminderRecurrence);
    	//inform the reference to the med
    	currentMedEntity.setRefMed(new EntityKey(medBundle.getString("key")));
    
    	//set created date
		currentMedEntity.setCreated(created);
		
    	//set data to be saved
        EntityStorage.getInstance(getApplicationContext()).save(currentMedEntity);
	}

	/**
	 * Loads the stored entry of kind "hae_current_med" by key, sets its end date and saves it
	 * back, so the key must refer to an existing entry of that kind.
	 */
	private void endMedication(String key, Date enddate) {
		CurrentMedLogEntity curMed = (CurrentMedLogEntity) EntityStorage.getInstance(getApplicationContext()).getEntity("hae_current_med", key);
		curMed.setEnd(enddate);
		//update entity
    	EntityStorage.getInstance(getApplicationContext()).save(curMed);
	}

	/**
	 * Maps the repeat spinner text to a day count: "no" and any unmatched text give null, weekly
	 * gives 7, monthly gives 30.
	 */
	private Integer getReminderRecurrenceInteger(String reminderRecurrence) {
		Integer recurrence = null;
        
		if (reminderRecurrence.equals(resources.getString(R.string.no))) {
        	recurrence = null;
        } else if (reminderRecurrence.equals(resources.getString(R.string.every_week))) {
        	recurrence = 7;
        } else if (reminderRecurrence.equals(resources.getString(R.string.every_month))) {
        	recurrence = 30;
        }
		
		return recurrence;
	}

	/**
	 * Inverse of getReminderRecurrenceInteger, used to preselect the repeat spinner: null gives
	 * "no", 7 weekly, 30 monthly, and any other number gives null.
	 */
	private String getReminderRecurrenceString(Integer reminderRecurrence) {
		String recurrenceString = null;
        
		if (reminderRecurrence  == null) {
        	recurrenceString = resources.getString(R.string.no);
        } else if (reminderRecurrence.intValue() == 7) {
        	recurrenceString = resources.getString(R.string.every_week);
        } else if (reminderRecurrence.intValue() == 30) {
        	recurrenceString = resources.getString(R.string.every_month);
        }
		
		return recurrenceString;
	}
	
	/**
	 * Turns a relative choice into an absolute date counted from now; "none" and unmatched text
	 * give null.
	 */
	private Date getRefillReminderDate(String refillReminder) {
		Date refillReminderDate = null;
		// 86,400,000 ms per day; as a long it keeps later products in long arithmetic, so "in a
		// year" adds 86,400,000 × 365 = 31,536,000,000 ms.
		long dayInMillis = 24*60*60*1000;
		Resources resources = getResources();
        
        if (refillReminder.equals(resources.getString(R.string.none))) {
        	refillReminderDate = null;
        } else if (refillReminder.equals(resources.getString(R.string.in_a_week))) {
        	refillReminderDate = new Date(System.currentTimeMillis()+dayInMillis*7);
        } else if (refillReminder.equals(resources.getString(R.string.in_two_week))) {
        	refillReminderDate = new Date(System.currentTimeMillis()+dayInMillis*14);
        } else if (refillReminder.equals(resources.getString(R.string.in_a_month))) {
        	refillReminderDate = new Date(System.currentTimeMillis()+dayInMillis*30);
        } else if (refillReminder.equals(resources.getString(R.string.in_two_month))) {
        	refillReminderDate = new Date(System.currentTimeMillis()+dayInMillis*60);
        } else if (refillReminder.equals(resources.getString(R.string.in_a_year))) {
        	refillReminderDate = new Date(System.currentTimeMillis()+dayInMillis*365);
        }
		return refillReminderDate;
	}
	

	/**
	 * Runs on every showDialog call, including reuse of a cached dialog, so each of the four main
	 * dialogs logs its page name every time it opens.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DOSAGE_DIALOG:
			CanOne.logState("set_medication_dosage_page");
			break;
		case FREQUENCY_DIALOG:
			CanOne.logState("set_medication_frequency_page");
			break;
		case DATE_DIALOG:
			CanOne.logState("set_medication_start_end_page");
			break;
		case REFILL_REMINDER_DIALOG:
			CanOne.logState("refill_reminder_page");
			break;
		}
	}
	
	/**
	 * Builds each dialog once per id; captured views and the initial selections are set only at
	 * this first creation.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch(id) {
			case DOSAGE_DIALOG:
		        final View dosageDialogView = factory.inflate(R.layout.med_dosage_dialog, null);
		        final EditText dosage_amount_field = (EditText) dosageDialogView.findViewById(R.id.edt_add_med_dosage);
		        // An amount of zero leaves the field empty rather than showing 0.
		        dosage_amount_field.setText(amount>0?amount.toString():"");
		        final Spinner spinner_add_med_dosage_unit = (Spinner) dosageDialogView.findViewById(R.id.spinner_add_med_dosage_unit);
		        // Relies on the layout giving the spinner an ArrayAdapter of strings; getPosition
		        // matches the localized unit text with equals.
		        ArrayAdapter<String> spinnerArrayAdaptor_dosage_unit = (ArrayAdapter<String>)spinner_add_med_dosage_unit.getAdapter(); //cast to an ArrayAdapter
		        int spinnerPosition_dosage_unit = spinnerArrayAdaptor_dosage_unit.getPosition(unit);
		        spinner_add_med_dosage_unit.setSelection(spinnerPosition_dosage_unit);
				
				dialog = new AlertDialog.Builder(AddMedicationActivity.this)
					.setTitle(R.string.dosage)
					.setView(dosageDialogView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String amountString = dosage_amount_field.getText().toString();
							// An empty field saves as 0; non-numeric text would make parseDouble
							// throw.
							amount = amountString.length()>0?Double.parseDouble(amountString):0;
							unit = (String)spinner_add_med_dosage_unit.getSelectedItem();
							
							txtDosage.setText(resources.getString(R.string.dosage)+"   "+amount.toString()+" "+unit);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				break;
			case FREQUENCY_DIALOG:
		        final View frequencyDialogView = factory.inflate(R.layout.med_frequency_dialog, null);
		        final Spinner spinner_add_med_frequency_period = (Spinner) frequencyDialogView.findViewById(R.id.spinner_add_med_frequency_period);
		        ArrayAdapter<String> spinnerArrayAdaptor_frequency_period = (ArrayAdapter<String>)spinner_add_med_frequency_period.getAdapter(); //cast to an ArrayAdapter
		        // Preselects the period and times spinners from the current values by exact text
		        // match.
		        int spinnerPosition_frequency_period = spinnerArrayAdaptor_frequency_period.getPosition(frequency);
		        spinner_add_med_frequency_period.setSelection(spinnerPosition_frequency_period);
		        final Spinner spinner_add_med_frequency_times = (Spinner) frequencyDialogView.findViewById(R.id.spinner_add_med_frequency_times);
		        ArrayAdapter<String> spinnerArrayAdaptor_frequency_times = (ArrayAdapter<String>)spinner_add_med_frequency_times.getAdapter(); //cast to an ArrayAdapter
		        int spinnerPosition_frequency_times = spinnerArrayAdaptor_frequency_times.getPosition(times);
		        spinner_add_med_frequency_times.setSelection(spinnerPosition_frequency_times);
				
				dialog = new AlertDialog.Builder(AddMedicationActivity.this)
					.setTitle(R.string.frequency)
					.setView(frequencyDialogView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							frequency = (String)spinner_add_med_frequency_period.getSelectedItem();
							times = (String)spinner_add_med_frequency_times.getSelectedItem();
							
							txtFrequency.setText(resources.getString(R.string.frequency)+"   "+times+" "+frequency);

						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				break;
			case DATE_DIALOG:
				// The date dialog only routes to the start or end date picker; its own Save and
				// Cancel buttons just dismiss it.
				View dateDialogView = factory.inflate(R.layout.med_date_dialog, null);  
				final Button btn_med_start_date = (Button) dateDialogView.findViewById(R.id.btn_med_start_date);
				btn_med_start_date.setText(resources.getString(R.string.started)+": "+DateFormat.getDateInstance().format(startedDateCal.getTime()));
				final Button btn_med_end_date = (Button) dateDialogView.findViewById(R.id.btn_med_end_date);
				btn_med_end_date.setText(resources.getString(R.string.ended) + 
						(endedDateCal != null ? (": "+DateFormat.getDateInstance().format(startedDateCal.getTime())) : "") 
				);

				final AlertDialog dateDialog = new AlertDialog.Builder(AddMedicationActivity.this)
					.setTitle(R.string.setdate)
					.setView(dateDialogView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})					
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
					
					// Dismisses the router before opening the picker so only one dialog is on
					// screen at a time.
					btn_med_start_date.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//dismiss current dialog
							dateDialog.dismiss();
							//open next dialog
							showDialog(AddMedicationActivity.START_DATE_DIALOG);
						}
					});
					btn_med_end_date.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							//dismiss current dialog
							dateDialog.dismiss();
							//open next dialog
							showDialog(AddMedicationActivity.END_DATE_DIALOG);
						}
					});
					
				// Stored under DATE_DIALOG, so later taps reuse this instance with the button
				// labels set at its creation.
				dialog = dateDialog;
				break;
			// The picker opens on the start date as it was when this dialog was first created.
			case START_DATE_DIALOG:
				dialog = new CustomDatePickerDialog(AddMedicationActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					
					  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						  //save date
						  startedDateCal.set(year, monthOfYear, dayOfMonth);
						  // set(year, month, day) keeps the calendar's time of day, so compareTo
						  // compares full instants. For example, a start of 10 March with an end
						  // of 5 March is greater: a warning is shown and the end date is cleared.
						  if (endedDateCal != null && startedDateCal.compareTo(endedDateCal) > 0) {
								// Date set greater than Ended Date
								showDialog(AddMedicationActivity.GREATER_END_DATE_DIALOG);
								//reset end date
								endedDateCal = null;
								txtEndDate.setText("");
								txtStartDate.setText(DateFormat.getDateInstance().format(startedDateCal.getTime()));
						  } else {
							  txtStartDate.setText(DateFormat.getDateInstance().format(startedDateCal.getTime()));						  
						  }
					  }
				  }, 
				  startedDateCal.get(Calendar.YEAR), 
				  startedDateCal.get(Calendar.MONTH), 
				  startedDateCal.get(Calendar.DAY_OF_MONTH)
				);					
				break;
			// Opens on the current end date, or today when none is set.
			case END_DATE_DIALOG:
				dialog = new CustomDatePickerDialog(AddMedicationActivity.this,
					  new DatePickerDialog.OnDateSetListener() {
						  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							  //save date
							  
							  if (endedDateCal == null) {
								  // A newly created end calendar carries the current time of day
								  // into the comparison below.
								  endedDateCal = Calendar.getInstance();
							  }
							  
							  endedDateCal.set(year, monthOfYear, dayOfMonth);
							  // A start later than the chosen end rejects the end date: it is
							  // reset to null and its label cleared after the warning is shown.
							  if (startedDateCal.compareTo(endedDateCal) > 0) {
									// Start Date greater than date set
									showDialog(AddMedicationActivity.GREATER_END_DATE_DIALOG);
									//reset end date
									endedDateCal = null;
									txtEndDate.setText("");
							  } else {
								  txtEndDate.setText(DateFormat.getDateInstance().format(endedDateCal.getTime()));
							  }
						  }
					  }, 
					  (endedDateCal != null ? endedDateCal.get(Calendar.YEAR) : Calendar.getInstance().get(Calendar.YEAR)), 
					  (endedDateCal != null ? endedDateCal.get(Calendar.MONTH) : Calendar.getInstance().get(Calendar.MONTH)), 
					  (endedDateCal != null ? endedDateCal.get(Calendar.DAY_OF_MONTH) : Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
					);
				break;
			// Plain warning used by both date pickers; OK only closes it.
			case GREATER_END_DATE_DIALOG:
				dialog = new AlertDialog.Builder(AddMedicationActivity.this).
					setIcon(R.drawable.ic_dialog_alert).
					setTitle(R.string.attention).
					setMessage(R.string.greater_end_date).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							 /* User clicked on OK */
						}
					}).
					create();
				break;
			// The repeat spinner is preselected from reminderRecurrence through
			// getReminderRecurrenceString; the reminder-date spinner keeps its layout default.
			case REFILL_REMINDER_DIALOG:
				View refillReminderDialogView = factory.inflate(R.layout.med_refill_reminder, null);
				final Spinner spinner_refill_reminder = (Spinner) refillReminderDialogView.findViewById(R.id.spinner_refill_reminder);
				final Spinner spinner_refill_reminder_repeat = (Spinner) refillReminderDialogView.findViewById(R.id.spinner_refill_reminder_repeat);
				ArrayAdapter<String>spinnerArrayAdaptore_refill_reminder_repeat = (ArrayAdapter<String>)spinner_refill_reminder_repeat.getAdapter(); //cast to an ArrayAdapter
				// Text matching depends on the string resources and the spinner entries being
				// identical.
				int spinnerPosition_refill_reminder_repeat = spinnerArrayAdaptore_refill_reminder_repeat.getPosition(getReminderRecurrenceString(reminderRecurrence));
				spinner_refill_reminder_repeat.setSelection(spinnerPosition_refill_reminder_repeat);
				
				// Choosing the custom entry leaves this dialog and opens a date picker; the choice
				// stays selected on the cached dialog, so a later Save keeps the picked date.
				spinner_refill_reminder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				        // custom refill time opens a date picker
				        if (((TextView)selectedItemView).getText().toString().equals(resources.getString(R.string.custom_refill_time))) {
				        	// dismissDialog keeps the instance cached, so reopening shows the same
				        	// spinner states.
				        	dismissDialog(REFILL_REMINDER_DIALOG);
				    		showDialog(CUSTOM_REFILL_DIALOG);
				        }
				    }

					public void onNothingSelected(AdapterView<?> parentView) {
				    }
				});

				
				dialog = new AlertDialog.Builder(AddMedicationActivity.this)
				.setTitle(R.string.refill_reminder)
				.setView(refillReminderDialogView)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reminder date and repeat are read independently. A repeat can be kept
						// with no reminder date. The custom entry keeps the date its picker set.
						if (!spinner_refill_reminder.getSelectedItem().equals(resources.getString(R.string.custom_refill_time))) {
							// Relative choices are computed from the moment Save is pressed, not
							// from when they were selected.
							refillReminder = getRefillReminderDate((String)spinner_refill_reminder.getSelectedItem());
						}
						// The repeat is read independently of the date, so it can be saved even
						// when the reminder date is none.
						reminderRecurrence = getReminderRecurrenceInteger((String) spinner_refill_reminder_repeat.getSelectedItem());
						
						// With no reminder date the label shows only its title.
						txtReminder.setText(resources.getString(R.string.refill_reminder)+
								(refillReminder != null ? ("     "+DateFormat.getDateInstance().format(refillReminder)) : "")
								);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			case CUSTOM_REFILL_DIALOG:				
				// Starts from the current reminder date or today; onDateSet keeps its time of day
				// and replaces only year, month and day.
				final Calendar custom_refillReminder = Calendar.getInstance();
				custom_refillReminder.setTime(refillReminder != null ? refillReminder : new Date());
				dialog = new DatePickerDialog(
					AddMedicationActivity.this,
					new DatePickerDialog.OnDateSetListener() {							
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							//save date
							custom_refillReminder.set(year, monthOfYear, dayOfMonth);
							// Sets the reminder directly, without the refill dialog's Save; the
							// summary row updates at once.
							refillReminder = custom_refillReminder.getTime();
							txtReminder.setText(resources.getString(R.string.refill_reminder)+
									("     "+DateFormat.getDateInstance().format(refillReminder))
							);
						}
					}, 
					custom_refillReminder.get(Calendar.YEAR),
					custom_refillReminder.get(Calendar.MONTH),
					custom_refillReminder.get(Calendar.DAY_OF_MONTH));
				break;
			default:
				// Unknown ids go to the superclass.
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
