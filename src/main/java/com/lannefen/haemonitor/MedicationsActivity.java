/*
 * Shows the user's current medication log entries and lets them open the history screen, pick a
 * medication to add, or edit or end an existing entry. onCreate wires the views and installs an
 * empty list, and onResume reloads that list from EntityStorage and notifies the adapter, so the
 * rows are filled each time the screen resumes. Every click, item click and long click first asks
 * SettingsActivity whether required settings are missing and, if so, shows its dialog instead of
 * acting. The long-click dialog either opens AddMedicationActivity with the entry's fields packed
 * into bundles, or sets the entry's end date to now, saves it, starts a SynchronizeAsyncTask and
 * reloads the list. The static adapter reads the static list and the static ctx that the activity
 * sets.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.MedEntity;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MedicationsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	protected static final String TAG = "MedicationsActivity";
	
	/**
	 * Static so the static adapter class can read it; it is replaced whole by
	 * refreshCurrentMedsList, not edited in place.
	 */
	private static List<Entity> current_medications;
	
	private TextView txtMedAddNew;
	private ListView currentMedList;
	private Button btnViewHistory;
	
	/**
	 * Static so the adapter can reach EntityStorage and localized strings; it is set in onCreate
	 * before any row is drawn.
	 */
	private static Context ctx;
	
	/**
	 * Shared id linking showDialog, onCreateDialog and onPrepareDialog for the long-click menu.
	 */
	private static final int LONG_CLICK_DIALOG = 1;
	
	/**
	 * Entry chosen by the last long click; the dialog title and both dialog actions act on it.
	 */
	private CurrentMedLogEntity selectedCurrentMedEntity = null;
	/**
	 * Last sync started by the end action; onSaveInstanceState cancels it.
	 */
	protected SynchronizeAsyncTask synchronizeAsyncTask;
	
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView; this one lets
        // the end action show the title-bar spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.medications);
        ctx = this;
        
        txtMedAddNew = (TextView) findViewById(R.id.med_txt_add_new);
        txtMedAddNew.setOnClickListener(this);
        
        btnViewHistory = (Button) findViewById(R.id.btn_view_history);
        btnViewHistory.setOnClickListener(this);
        
        // Start empty so getCount works until onResume loads the stored entries.
        current_medications = new ArrayList<Entity>();
        
        currentMedList = (ListView) findViewById(R.id.current_med_list);
        efficientAdapter = new EfficientAdapter(this);
        currentMedList.setAdapter(efficientAdapter);
        currentMedList.setLongClickable(true);
        currentMedList.setOnItemLongClickListener(this);
        currentMedList.setOnItemClickListener(this);        
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.menu.current_med_menu, menu);
    	return true;
	}
	    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Stays true for the handled add item; any other id takes the result of super.
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.current_med_menu_add:
				showMedicationsList();
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
	
		return result;
	}
	
	private void showMedicationsList() {
		Intent show_list_intent = new Intent(this, MedicationsListActivity.class);
		startActivity(show_list_intent);
	}
    
	@Override
	public void onClick(View v) {
		// The settings gate returns before any button or list branch can act.
		if (SettingsActivity.needRequiredSettings(this)) { 
			SettingsActivity.getRequiredSettingsDialog(this).show(); 
	        return;
		} else if (v.equals(btnViewHistory)) {
			Intent intent = new Intent(this, MedicationsHistoryActivity.class);   		
    		startActivityForResult(intent, ActivityConstants.MEDICATIONS_HISTORY_ACTIVITY);
		} else if (v.equals(currentMedList)) {
			// Uses the list's selected position, looks up the medication definition by the entry's
			// reference key, and passes only its name under "existingMed".
			CurrentMedLogEntity currentMedEntity = (CurrentMedLogEntity) currentMedList.getItemAtPosition(currentMedList.getSelectedItemPosition());
			
			MedEntity medEntity = EntityStorage.getInstance(ctx.getApplicationContext()).getMedEntity(currentMedEntity.getRefMed().asString());
			
			Intent intent;
			intent = new Intent(this, AddMedicationActivity.class);   	
    		Bundle b = new Bundle();
    		b.putString("medName", medEntity.getName());
    		intent.putExtra("existingMed", b);
    		startActivityForResult(intent, ActivityConstants.ADD_MEDICATION_ACTIVITY);
		} else if (v.equals(txtMedAddNew)) {
			showMedicationsList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (SettingsActivity.needRequiredSettings(this)) { 
			SettingsActivity.getRequiredSettingsDialog(this).show(); 
	        return;
		} else if (parent.equals(currentMedList)) {
			// The position maps straight to an index in current_medications, because getItem
			// returns that element.
			CurrentMedLogEntity currentMedEntity = (CurrentMedLogEntity) (parent.getItemAtPosition(position));
			editCurrentMed(currentMedEntity);	
		}
	}

	/**
	 * Fills two extras: "com.lannefen.haemonitor.Medication" holds the medication name and
	 * reference key, and "com.lannefen.haemonitor.ExistingMed" holds the entry's own key and
	 * fields; dates go in as epoch milliseconds.
	 */
	private void editCurrentMed(CurrentMedLogEntity currentMedEntity) {
		Intent intent = new Intent(this, AddMedicationActivity.class);		
		Bundle medBundle = new Bundle();
		medBundle.putString("name", EntityStorage.getInstance(ctx.getApplicationContext()).getMedName(currentMedEntity));
		medBundle.putString("key", currentMedEntity.getRefMed().asString());
		intent.putExtra("com.lannefen.haemonitor.Medication", medBundle);
		Bundle existingMedBundle = new Bundle();
		existingMedBundle.putString("key", currentMedEntity.getEntityKey().asString());
		existingMedBundle.putDouble("amount", currentMedEntity.getAmount());
		existingMedBundle.putString("unit", currentMedEntity.getUnit());
		existingMedBundle.putString("frequency", currentMedEntity.getFrequency());
		existingMedBundle.putString("times", currentMedEntity.getTimes());
		existingMedBundle.putLong("startdate", currentMedEntity.getStart().getTime());
		// A missing end date is sent as -1, so an open-ended entry arrives with enddate -1 rather
		// than a time.
		existingMedBundle.putLong("enddate", currentMedEntity.getEnd() != null ? 
				currentMedEntity.getEnd().getTime() : -1);
		// The refill reminder uses the same -1 marker when it is null.
		existingMedBundle.putLong("refillReminder", currentMedEntity.getRefillReminder() != null ? 
				currentMedEntity.getRefillReminder().getTime() : -1);
		existingMedBundle.putInt("reminderRecurrence", currentMedEntity.getReminderRecurrence());
		existingMedBundle.putLong("created", currentMedEntity.getCreated().getTime());
		existingMedBundle.putString("type", currentMedEntity.getType());
		existingMedBundle.putString("logGroup", currentMedEntity.getLogGroup());
		intent.putExtra("com.lannefen.haemonitor.ExistingMed", existingMedBundle);		
		
		startActivityForResult(intent, ActivityConstants.ADD_MEDICATION_ACTIVITY);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (SettingsActivity.needRequiredSettings(this)) { 
			SettingsActivity.getRequiredSettingsDialog(this).show(); 
			// Returning true consumes the long click, so no item click follows it.
			return true;
		} else if (parent.equals(currentMedList)) {
			selectedCurrentMedEntity = (CurrentMedLogEntity) (parent.getItemAtPosition(position));
			showDialog(LONG_CLICK_DIALOG);
			return true;
		}
		
		// False leaves the long click unhandled for views other than the current list.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState("current_medications_page");
		
		// The list is reloaded on every resume, so changes saved in screens started from here show
		// on return.
		refreshCurrentMedsList();	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch(id) {
	    case LONG_CLICK_DIALOG:
        	final String[] items = getResources().getStringArray(R.array.medications_long_click_dialog_items);
        	  
        	dialog = new AlertDialog.Builder(this)
        	.setTitle(EntityStorage.getInstance(ctx.getApplicationContext()).getMedName(selectedCurrentMedEntity))
        	.setItems(items, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
    				// Items are matched by their text against the edit and delete strings, so the
    				// array entries must equal those strings exactly; any other entry does
    				// nothing.
    				if (items[which].equals(getResources().getString(R.string.edit))) {
    					editCurrentMed(selectedCurrentMedEntity);
    				} else if (items[which].equals(getResources().getString(R.string.delete))) {
    			    	// Delete does not remove the entry; it stamps the end date with the
    			    	// current time and saves it.
    			    	selectedCurrentMedEntity.setEnd(new Date());
    					EntityStorage.getInstance(ctx.getApplicationContext()).save(selectedCurrentMedEntity);
    				
    				
    			    	// Uses the window feature requested in onCreate.
    			    	setProgressBarIndeterminateVisibility(true);
    
    					synchronizeAsyncTask = new SynchronizeAsyncTask();
    					synchronizeAsyncTask.execute(MedicationsActivity.this);
    			    	// The list is reloaded right after the save, without waiting for the sync.
    			    	refreshCurrentMedsList();
    				}
    	    }
        	})
        	.create();
	        break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// the dialog is reused, so its title has to follow the current selection
		if (id == LONG_CLICK_DIALOG) {
			dialog.setTitle(EntityStorage.getInstance(ctx.getApplicationContext()).getMedName(selectedCurrentMedEntity));
		}
	}

	private static List<Entity> getLastSavedCurrentMedList(Context c) {
		// Reads from storage on each call; nothing is cached here.
		return EntityStorage.getInstance(c.getApplicationContext()).getAllCurrentMedEntities();
	}
	
	private EfficientAdapter efficientAdapter;
	
	/**
	 * Static nested adapter, so it reaches the data and context through the outer class's static
	 * fields.
	 */
	private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return current_medications.size();
        }

        public Object getItem(int position) {
            return current_medications.get(position);
        }

        public long getItemId(int position) {
            // Row ids are just positions, so they change when the list is reloaded.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its three TextViews cached in a ViewHolder tag only once;
            // recycled rows take the holder from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_medications_1, null);
                holder = new ViewHolder();
                holder.txtMedicationsName = (TextView) convertView.findViewById(R.id.current_med_name);
                holder.txtAmount = (TextView) convertView.findViewById(R.id.current_med_amount);
                holder.txtFrequency = (TextView) convertView.findViewById(R.id.current_med_frequency);
                
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            
            CurrentMedLogEntity currentMedEntity = (CurrentMedLogEntity) current_medications.get(position);
            // The medication definition is looked up by reference key to get the name; if none is
            // found, the name cell is left empty.
            MedEntity medEntity = EntityStorage.getInstance(ctx.getApplicationContext()).getMedEntity(currentMedEntity.getRefMed().asString());
            
            
            if (medEntity != null) {
            	holder.txtMedicationsName.setText(medEntity.getName());	
            } else {
            	holder.txtMedicationsName.setText("");
            }
			
            // An amount of 2.5, for example, shows as "2.5 " followed by the unit localized
            // through EncoderDecoder.
            holder.txtAmount.setText(currentMedEntity.getAmount().toString() + " " + EncoderDecoder.getLocalizedString(currentMedEntity.getUnit(), ctx));
            // The times value comes first, then the localized frequency, separated by a space.
            holder.txtFrequency.setText(currentMedEntity.getTimes() + " " + EncoderDecoder.getLocalizedString(currentMedEntity.getFrequency(),ctx));
            
            return convertView;
        }

        static class ViewHolder {
            TextView txtMedicationsName;
            TextView txtAmount;
            TextView txtFrequency;
        }
	}
	
	private void refreshCurrentMedsList() {
		// Swaps the static list reference before notifying the adapter, which reads it on each
		// call.
		current_medications = getLastSavedCurrentMedList(getApplicationContext());
		efficientAdapter.notifyDataSetChanged();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
        
		// stop a synchronization that is still running
        if (synchronizeAsyncTask != null) {
			synchronizeAsyncTask.cancel(true);
		}
	}
}
