/*
 * Lists past medication log entries from EntityStorage with their start and end dates, and lets a
 * long click delete one. The list is loaded in onCreate and reloaded only after a delete; onResume
 * just logs the page state to CanOne. A delete removes the entity from storage, starts a
 * SynchronizeAsyncTask and reloads the list at once. Unlike the current-medications screen, there
 * is no required-settings check, and unit and frequency are shown as stored.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.MedEntity;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MedicationsHistoryActivity extends Activity implements AdapterView.OnItemLongClickListener {
	static final String TAG = "MedicationsHistoryActivity";	

	/**
	 * Static so the static adapter can read it; it is replaced by refreshMedicationsHistoryList.
	 */
	private static List<Entity> medications_history;

	private ListView historyMedList;

	/**
	 * Static context used by the adapter for storage lookups; it is set in onCreate.
	 */
	private static Context ctx;

	/**
	 * Id tying showDialog to onCreateDialog and onPrepareDialog.
	 */
	private static final int LONG_CLICK_DIALOG = 0;

	/**
	 * Entry picked by the last long click; the dialog title and the delete action use it.
	 */
	private CurrentMedLogEntity selectedCurrentMedEntity = null;
	protected SynchronizeAsyncTask synchronizeAsyncTask;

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

	@Override
	protected void onResume() {
		super.onResume();

		CanOne.logState("medication_history_page");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.medications_history);
		ctx = this;

		medications_history = getMedicationsHistoryList(getApplicationContext());
		historyMedList = (ListView) findViewById(R.id.history_med_list);
		efficientAdapter = new EfficientAdapter(this);
		historyMedList.setAdapter(efficientAdapter);
		historyMedList.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.equals(historyMedList)) {
			// The position indexes medications_history directly, through the adapter's getItem.
			selectedCurrentMedEntity = (CurrentMedLogEntity) (parent.getItemAtPosition(position));
			showDialog(LONG_CLICK_DIALOG);
			return true;
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LONG_CLICK_DIALOG:
			final String[] items = getResources().getStringArray(R.array.medications_history_long_click_dialog_items );
			dialog = new AlertDialog.Builder(this)
					.setTitle(EntityStorage.getInstance(ctx.getApplicationContext()).getMedName(selectedCurrentMedEntity))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only an item whose text equals the delete string acts; other entries
							// close the menu doing nothing.
							if (items[which].equals(getResources().getString(R.string.delete))) {
								// Unlike the current screen, this removes the entity from storage
								// instead of setting its end date.
								EntityStorage.getInstance(ctx.getApplicationContext()).delete(selectedCurrentMedEntity);

								setProgressBarIndeterminateVisibility(true);
									
								synchronizeAsyncTask = new SynchronizeAsyncTask();
								synchronizeAsyncTask.execute(MedicationsHistoryActivity.this);
								// Reloads right away rather than after the sync finishes.
								refreshMedicationsHistoryList();								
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

	private static List<Entity> getMedicationsHistoryList(Context c) {
		return EntityStorage.getInstance(c.getApplicationContext()).getMedicationsHistoryEntities();
	}

	private EfficientAdapter efficientAdapter;
	
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Resources res;
		private SimpleDateFormat sdf;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			res = context.getResources();
			// Default-style, date-only formatter for the device's default locale, built once per
			// adapter.
			sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
		}

		@Override
		public int getCount() {
			return medications_history.size();
		}

		@Override
		public Object getItem(int position) {
			return medications_history.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate and cache the five TextViews only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_medications_2, null);
				holder = new ViewHolder();
				holder.txtMedicationsName = (TextView) convertView.findViewById(R.id.history_med_name);
				holder.txtAmount = (TextView) convertView.findViewById(R.id.history_med_amount);
				holder.txtFrequency = (TextView) convertView.findViewById(R.id.history_med_frequency);
				holder.txtStartDate = (TextView) convertView.findViewById(R.id.history_start_date);
				holder.txtEndDate = (TextView) convertView.findViewById(R.id.history_end_date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CurrentMedLogEntity currentMedEntity = (CurrentMedLogEntity) medications_history.get(position);
			// The name is taken from the medication definition; when the lookup fails, the cell is
			// blank.
			MedEntity medEntity = EntityStorage.getInstance(ctx.getApplicationContext()).getMedEntity(currentMedEntity.getRefMed().asString());

			if (medEntity != null) {
				holder.txtMedicationsName.setText(medEntity.getName());
			} else {
				holder.txtMedicationsName.setText("");
			}

			// Unit and frequency are shown as stored, with no localization step.
			holder.txtAmount.setText(currentMedEntity.getAmount().toString() + " " + currentMedEntity.getUnit());
			holder.txtFrequency.setText(currentMedEntity.getTimes() + " " + currentMedEntity.getFrequency());
			Date sdate = currentMedEntity.getStart();
			// A missing start date leaves the cell empty; otherwise it shows the label, a colon
			// and the formatted date.
			holder.txtStartDate.setText(sdate!=null?
					res.getString(R.string.started) + ": " + sdf.format(sdate):"");
			Date edate = currentMedEntity.getEnd();
			// Entries with no end date show an empty end cell.
			holder.txtEndDate.setText(edate!=null?
					res.getString(R.string.ended) + ": " + sdf.format(edate):"");

			return convertView;
		}

		static class ViewHolder {
			TextView txtMedicationsName;
			TextView txtAmount;
			TextView txtFrequency;
			TextView txtStartDate;
			TextView txtEndDate;
		}
	}
		
	protected void refreshMedicationsHistoryList() { 
		// Re-reads from storage and notifies the adapter, which reads the static list on each
		// call.
		medications_history = getMedicationsHistoryList(getApplicationContext());		
		efficientAdapter.notifyDataSetChanged();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
        
		// stop a synchronization that is still running
        if (synchronizeAsyncTask != null) {
			// A sync started by a delete is cancelled with interruption when the activity saves
			// its state.
			synchronizeAsyncTask.cancel(true);
		}
	}
}
