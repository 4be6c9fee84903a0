/*
 * Shows the logs stored for one chosen day as a list, lets the user step back and forward a day or
 * pick a date, and lets them edit or delete a log from a long-press menu. onResume and every date
 * change call refreshDailyLogsList, which asks EntityStorage for that day's entities, stores them
 * in the static dailyLogs list and notifies the adapter. The static EfficientAdapter has no
 * reference to the activity and reads dailyLogs, ctx and selectedDate directly, so onCreate must
 * set them before any row is drawn. A long press stores the row's entity in selectedEntity and
 * opens a managed dialog whose choice starts the matching edit screen, or deletes the log and
 * starts a synchronization task.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.AttackLogLevel;
import com.lannefen.haemonitor.datamodel.CustomLogLevel;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.HospitalizationLogEntity;
import com.lannefen.haemonitor.datamodel.LogEntity;
import com.lannefen.haemonitor.datamodel.LogLevel;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.datamodel.StressLogLevel;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;
import com.lannefen.haemonitor.util.DateManagement;
import com.lannefen.haemonitor.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DailyLogsActivity extends Activity 
								implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener  {

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; they only
     * need to differ from each other.
     */
    private static final int LONG_CLICK_DIALOG = Menu.FIRST;
	private static final int CUSTOM_DATE_DIALOG = Menu.FIRST + 1;
	static final String TAG = "DailyLogsActivity";
	/**
	 * Set in onCreate and read by the static adapter and the delete branch to reach resources and
	 * storage.
	 */
	private static Context ctx;
    /**
     * Replaced, not changed in place, by each refresh; the adapter reads its size and items on
     * every call, so a new list shows after notifyDataSetChanged.
     */
    private static List<Entity> dailyLogs;
    private EfficientAdapter efficientAdapter;
    /**
     * Set by a long press and read by the dialog callbacks and onPrepareDialog; it is saved across
     * rotation so the open menu still has its log.
     */
    private Entity selectedEntity = null;
    private ListView dailyLogsList;
	private ImageView imgBack,imgForward,imgCustomDate;
	private TextView txtSelectedDate;
    /**
     * Holds the latest sync task so onSaveInstanceState can cancel it.
     */
    protected SynchronizeAsyncTask synchronizeAsyncTask;

	/**
	 * Keeps the time of day it was created with; back, forward and the date picker change only the
	 * day part.
	 */
	private static Date selectedDate;

    /**
     * Opened here and closed in onStop, so the calls stay paired with the visible period of the
     * activity.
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

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The static context must not keep this activity once it is gone.
    	if(ctx == this){
    		ctx = null;
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this enables the title-bar
		// spinner shown while a delete is synchronized.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dailylogs);
		ctx = this;
		
		// Defaults to now, including the current time of day.
		selectedDate = new Date();
		if(savedInstanceState != null){
			// A rotation keeps the chosen day and the log whose menu is open.
			selectedDate = (Date) savedInstanceState.getSerializable("selectedDate");
			selectedEntity = (Entity) savedInstanceState.getSerializable("selectedEntity");
		}

		txtSelectedDate = (TextView)findViewById(R.id.dailylogs_day_text_view);
		imgBack = (ImageView)findViewById(R.id.dailylogs_back);
		imgForward = (ImageView)findViewById(R.id.dailylogs_forward);
		imgCustomDate = (ImageView)findViewById(R.id.dailylogs_custom_date);
		
		
		imgBack.setOnClickListener(this);
		imgForward.setOnClickListener(this);
		imgCustomDate.setOnClickListener(this);

        // Starts empty so the adapter reports zero rows until onResume loads the real logs.
        dailyLogs = new ArrayList<Entity>();

        dailyLogsList = (ListView)findViewById(R.id.dailylogs_list_view);
        efficientAdapter = new EfficientAdapter(this);
        dailyLogsList.setAdapter(efficientAdapter);
        dailyLogsList.setLongClickable(true);
        dailyLogsList.setOnItemLongClickListener(this);
        dailyLogsList.setOnItemClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		CanOne.logState("daily_logs_page");
        // Reloads on every return, so a log edited in a started log screen appears updated here.
        refreshDailyLogsList(selectedDate);
	}

	//Refresh the daily logs list with the newest logs of the selected date
    private void refreshDailyLogsList(Date date)	{
		txtSelectedDate.setText(DateFormat.getDateInstance().format(date));
    	dailyLogs = EntityStorage.getInstance(getApplicationContext()).getLogsDataForDate(date);
    	efficientAdapter.notifyDataSetChanged();
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        boolean ret_val = false;

        if(parent.equals(dailyLogsList)){
            selectedEntity = (Entity)parent.getItemAtPosition(position);
            // A managed dialog is built once by onCreateDialog; onPrepareDialog then sets its
            // title for the current selectedEntity each time it shows.
            showDialog(LONG_CLICK_DIALOG);
            ret_val = true;
        }

        return ret_val;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.equals(dailyLogsList)){
            Entity entityAtPosition = (Entity)parent.getItemAtPosition(position);
            
            if(entityAtPosition.getClass().equals(LogEntity.class)){
                LogEntity logAtPosition = (LogEntity)entityAtPosition;
            }
        }
    }


    /**
     * Static nested adapter, so it reaches activity data only through the static fields; item ids
     * are simply list positions.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        static class ViewHolder {
            TextView txtLogTitle;
            TextView txtLogNote;
            TextView txtLogLevel;
            ImageView imgLogTypeIcon;
            ImageView imgLogLevel;


        }

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return dailyLogs.size();
        }

        public Object getItem(int position) {
            return dailyLogs.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row: it is inflated and its child views cached in a
            // ViewHolder tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_dailylogs, null);

                holder = new ViewHolder();
                holder.imgLogTypeIcon = (ImageView)convertView.findViewById(R.id.log_type_image_view);
                holder.txtLogTitle = (TextView)convertView.findViewById(R.id.log_title_text_view);
                holder.txtLogNote = (TextView)convertView.findViewById(R.id.log_note_text_view);
                holder.txtLogLevel = (TextView)convertView.findViewById(R.id.log_level_text_view);
                holder.imgLogLevel = (ImageView)convertView.findViewById(R.id.log_level_image_view);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // Size, color and visibility are reset each time because a recycled row may still
            // carry the 16sp title of an attack row or the hidden level views of a hospitalization
            // row.
            holder.txtLogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.txtLogNote.setTextColor(Color.GRAY);
            holder.txtLogNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.txtLogLevel.setVisibility(View.VISIBLE);
            holder.imgLogLevel.setVisibility(View.VISIBLE);

            int iconID = 0;
            String title = "";
            String note = "";
            String level = "";
            int levelIconID = 0;
            // Types are compared with getClass().equals, so only those exact classes match; an
            // entity of any other class keeps icon 0 and empty title, note and level.
            Entity entity = dailyLogs.get(position);

            if(entity.getClass().equals(StressLogEntity.class)){
                StressLogEntity log = (StressLogEntity)entity;
                iconID = R.drawable.ico_stress;
                title = ctx.getResources().getString(R.string.stress);
                LogLevel logLevel = new StressLogLevel(log.getLevel()+"");
                // Level text is the localized level name followed by its formatted numeric value
                // in parentheses.
                level = ctx.getResources().getString(logLevel.getLocalizedStringID())+" ("+logLevel.getFormattedNumericValue()+")";
                levelIconID = getLevelIconID(logLevel.getColor());
                title += " ("+DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getDate())+")";
                note = log.getNote();
                // Truncation runs after the time is appended, so a long localized title can cut
                // into the time.
                title = StringUtil.truncateString(title, 18);

            }else if(entity.getClass().equals(CustomSymptomLogEntity.class)){
                CustomSymptomLogEntity log = (CustomSymptomLogEntity) entity;
                iconID = R.drawable.ico_custom_symptom;
                // Reads the symptom definition from "hae_custom_symptom" by the log's reference
                // key to get its display name.
                CustomSymptomEntity symptom = (CustomSymptomEntity) EntityStorage.getInstance(ctx.getApplicationContext()).getEntity("hae_custom_symptom",log.getRefCustomSymptom().asString());
                title = " ("+DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getDate())+")";
                // The time suffix is kept whole and the name gets the rest of 18 characters; for "
                // (9:05 AM)", 10 characters long, the name is limited to 8.
                title = StringUtil.truncateString(symptom.getName(), 18-title.length())+title;
                note = log.getNote();
                LogLevel logLevel = new CustomLogLevel(log.getLevel()+"");
                level = ctx.getResources().getString(logLevel.getLocalizedStringID())+" ("+logLevel.getFormattedNumericValue()+")";
                levelIconID = getLevelIconID(logLevel.getColor());                

            }else if(entity.getClass().equals(AttackLogEntity.class)){
                holder.txtLogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                AttackLogEntity log = (AttackLogEntity)entity;
                iconID = R.drawable.log_attack_icon;
                String location = EntityStorage.getInstance(ctx.getApplicationContext()).getAttackLocation(log.getLocation());
                String startEndTime;
                
                // An attack with no end shows only its start label.
                if(log.getEnd() == null){
                	String displayStart;
            		// The start shows as a time when it falls on the selected day, otherwise as a
            		// short date, since an attack can start on an earlier day.
            		if(DateManagement.isTheSameDay(log.getStart(), selectedDate)){
            			displayStart = DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getStart());
					}else{
						displayStart = DateFormat.getDateInstance(DateFormat.SHORT).format(log.getStart());
					}
					startEndTime = ctx.getResources().getString(R.string.log_attack_start_label,displayStart);
				}else{
					String displayStart,displayEnd;
					// Times are shown only when both start and end fall on the selected day; if
					// either lies on another day, both show as dates.
					if(DateManagement.isTheSameDay(log.getStart(), selectedDate) && DateManagement.isTheSameDay(log.getEnd(), selectedDate)){
						displayStart = DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getStart());
						displayEnd = DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getEnd());
					}else{
						displayStart = DateFormat.getDateInstance(DateFormat.SHORT).format(log.getStart());
						displayEnd = DateFormat.getDateInstance(DateFormat.SHORT).format(log.getEnd());
					}					
					startEndTime = displayStart+" - "+displayEnd;
				}

                startEndTime = StringUtil.truncateString(startEndTime, 18);
				
                // The newline puts the start and end text on a second line, which is why this
                // title uses 16sp instead of 18.
                title = ctx.getResources().getString(R.string.log_attack_daily_logs_title)+'\n'+startEndTime;
                note = location;
                LogLevel logLevel = new AttackLogLevel(log.getLevel()+"");
                level = ctx.getResources().getString(logLevel.getLocalizedStringID())+" ("+logLevel.getFormattedNumericValue()+")";
                levelIconID = getLevelIconID(logLevel.getColor());

            }else if(entity.getClass().equals(HospitalizationLogEntity.class)){
                HospitalizationLogEntity log = (HospitalizationLogEntity)entity;
                iconID = R.drawable.hospitalization_icon;
                title = ctx.getResources().getString(R.string.log_hospitalization_daily_logs_title);
            	// A missing start or end is formatted as an empty string into its label.
            	String startDate = ctx.getResources().getString(R.string.log_hospitalization_start_label, log.getStart() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(log.getStart()) : "");
            	String endDate = ctx.getResources().getString(R.string.log_hospitalization_end_label, log.getEnd() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(log.getEnd()) : "");
            	note = startDate + '\n' + endDate;
                // Hospitalization rows have no level, so both level views are hidden.
                holder.txtLogLevel.setVisibility(View.GONE);
                holder.imgLogLevel.setVisibility(View.GONE);
            }

            holder.imgLogTypeIcon.setImageResource(iconID);
            holder.txtLogTitle.setText(title);
            holder.txtLogNote.setText(note);
            holder.txtLogLevel.setText(level);
            holder.imgLogLevel.setImageResource(levelIconID);

            // Rows without a note hide the note view instead of leaving an empty line.
            if(note != null && note.length() > 0){
                holder.txtLogNote.setVisibility(View.VISIBLE);
            }else{
                holder.txtLogNote.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Retrieves the id of the dot corresponding to the level color
     * @param color
     *
     * @return
     *      The id of the dot related to the level color
     */
    public static int getLevelIconID(int color){
        // Any color other than 1, 2 or 3 falls through the switch and returns -1.
        int iconID = -1;

        switch(color){
            case 1:
                iconID = R.drawable.red_dot;
                break;
            case 2:
                iconID = R.drawable.yellow_dot;
                break;
            case 3:
                iconID = R.drawable.green_dot;
                break;
        }

        return iconID;
    }

	@Override
	public void onClick(View v) {
		// The calendar is loaded from selectedDate so the day arithmetic keeps its time of day.
		Calendar day = Calendar.getInstance();
		day.setTime(selectedDate);
		switch (v.getId()) {
		case R.id.dailylogs_back:
			// Moves the shared Date in place by one calendar day, so a daylight-saving change
			// neither skips nor repeats a day.
			day.add(Calendar.DAY_OF_MONTH, -1);
			selectedDate.setTime(day.getTimeInMillis());
			refreshDailyLogsList(selectedDate);
			break;

		case R.id.dailylogs_forward:
			// Same in-place one-day move as back, in the other direction.
			day.add(Calendar.DAY_OF_MONTH, 1);
			selectedDate.setTime(day.getTimeInMillis());
			refreshDailyLogsList(selectedDate);
			break;

		case R.id.dailylogs_custom_date:
			// onPrepareDialog sets the picker to selectedDate on every showing.
			showDialog(CUSTOM_DATE_DIALOG);
			break;
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;
		switch (id) {
		case LONG_CLICK_DIALOG:
        	// Choices are matched by their text against the edit and delete strings, so the order
        	// of the array does not matter.
        	final String[] items = getResources().getStringArray(R.array.daily_logs_long_click_dialog_items);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("Log")
            .setNeutralButton(R.string.cancel,new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                        	//Cancel pressed
                        }
                    })
                    .setItems(items, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Edit passes the selected entity as the "logEntity" extra to the
                            // screen for its exact class; other classes start nothing.
                            if(items[item].equals(getResources().getString(R.string.edit))){
                                if(selectedEntity.getClass().equals(StressLogEntity.class)){
                                    Intent intent = new Intent(getApplicationContext(), LogStressActivity.class);
                                    //Putting the entity of this log in the bundle
                                    intent.putExtra("logEntity", selectedEntity);
                                    startActivity(intent);
                                }else if(selectedEntity.getClass().equals(CustomSymptomLogEntity.class)){
                                    Intent intent = new Intent(getApplicationContext(), LogCustomSymptomActivity.class);
                                    //Putting the entity of this log in the bundle
                                    intent.putExtra("logEntity", selectedEntity);
                                    startActivity(intent);
                                }else if(selectedEntity.getClass().equals(AttackLogEntity.class)){
                                    Intent intent = new Intent(getApplicationContext(), LogAttackActivity.class);
                                    //Putting the entity of this log in the bundle
                                    intent.putExtra("logEntity", selectedEntity);
                                    startActivity(intent);
                                }else if(selectedEntity.getClass().equals(HospitalizationLogEntity.class)){
                                    Intent intent = new Intent(getApplicationContext(), LogHospitalizationActivity.class);
                                    //Putting the entity of this log in the bundle
                                    intent.putExtra("logEntity", selectedEntity);
                                    startActivity(intent);
                                }
                            }else if(items[item].equals(getResources().getString(R.string.delete))){
                            	// The "hae_log" entity with the same key as the selected log is
                            	// fetched and deleted, then the selected entity itself.
                            	LogEntity logEntity = (LogEntity)EntityStorage.getInstance(ctx).getEntity("hae_log", selectedEntity.getEntityKey().asString());
                            	EntityStorage.getInstance(ctx.getApplicationContext()).delete(logEntity);
                            	EntityStorage.getInstance(ctx.getApplicationContext()).delete(selectedEntity);
                                // The spinner shows while the sync task runs; the task receives
                                // this activity.
                                setProgressBarIndeterminateVisibility(true);
                                synchronizeAsyncTask = new SynchronizeAsyncTask();
                                synchronizeAsyncTask.execute(DailyLogsActivity.this);
                                // The list is reloaded at once, so deleted rows disappear without
                                // waiting for the sync.
                                refreshDailyLogsList(selectedDate);
                            }
                        }
                    });
            dialog = builder.create();
			break;
			
		case CUSTOM_DATE_DIALOG:
			// Captured by the listener; because the dialog is managed, this calendar is created
			// once and reused for later picks.
			final Calendar selectedDateCalendar = Calendar.getInstance();
			selectedDateCalendar.setTime(selectedDate);
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// Only year, month and day are set, so the calendar's time of day stays;
					// picking the 10th after the 3rd at 14:30 gives the 10th at 14:30.
					selectedDateCalendar.set(year, monthOfYear, dayOfMonth);
					// Replaces selectedDate with a new Date, unlike back and forward, which move
					// the shared Date in place.
					selectedDate = selectedDateCalendar.getTime();
					refreshDailyLogsList(selectedDate);
				}
			}, selectedDateCalendar.get(Calendar.YEAR), selectedDateCalendar.get(Calendar.MONTH), selectedDateCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case LONG_CLICK_DIALOG:
			String dialogTitle = "";
            // Only stress and custom symptom logs get a title with their time; any other class
            // leaves it empty.
            if(selectedEntity.getClass().equals(StressLogEntity.class)){
                StressLogEntity log = (StressLogEntity)selectedEntity;
                dialogTitle = getResources().getString(R.string.stress);
                dialogTitle += " ("+DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getDate())+")";
            }else if(selectedEntity.getClass().equals(CustomSymptomLogEntity.class)){
                CustomSymptomLogEntity log = (CustomSymptomLogEntity) selectedEntity;
                dialogTitle = getResources().getString(R.string.custom_symptoms);
                dialogTitle += " ("+DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getDate())+")";
            }
            dialog.setTitle(dialogTitle);
			break;
		case CUSTOM_DATE_DIALOG:
			// The reused picker is moved to the current selectedDate, which may have changed with
			// back or forward since it last showed.
			Calendar day = Calendar.getInstance();
			day.setTime(selectedDate);
			((DatePickerDialog) dialog).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			break;
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored as Serializable, so Date and Entity come back through
        // getSerializable in onCreate.
        outState.putSerializable("selectedDate", selectedDate);
        outState.putSerializable("selectedEntity", selectedEntity);
        // A sync still running when state is saved, for example on rotation, is cancelled.
        if(synchronizeAsyncTask != null){
            synchronizeAsyncTask.cancel(true);
        }
    }
}
