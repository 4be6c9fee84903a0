/*
 * Lists the attacks that EntityStorage reports as ongoing and, on a tap, hands the chosen one to
 * LogAttackActivity and closes. onCreate stores the activity in the static ctx and starts with an
 * empty static list, and onResume reloads the list each time the screen returns. The static
 * adapter reads both statics and builds each row's title from the attack's start and end times,
 * its location text, and its level label and icon.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.AttackLogLevel;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.LogLevel;
import com.lannefen.haemonitor.util.DateManagement;
import com.lannefen.haemonitor.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttackEndedActivity extends Activity implements OnItemClickListener
{
	final static String TAG = "AttackEndedActivity";
	
	/**
	 * Static so the static adapter can read it; it stays empty until the first onResume.
	 */
	private static List<Entity> attacks;

	private ListView attacksList;
	/**
	 * Set in onCreate and used by the adapter for resources and storage access, so getView must
	 * not run before onCreate.
	 */
	private static Context ctx;
	
	private EfficientAdapter efficientAdapter;
	
	private static class EfficientAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) 
		{
	        mInflater = LayoutInflater.from(context);
	    }

	    @Override
		public int getCount() 
	    {
	        return attacks.size();
	    }

	    @Override
		public Object getItem(int position) 
	    {
	        return attacks.get(position);
	    }

	    @Override
		public long getItemId(int position) 
	    {
	        return position;
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder;
	        if (convertView == null) 
	        {
	            convertView = mInflater.inflate(R.layout.cell_attack, null);

	            holder = new ViewHolder();
	            holder.imgLogTypeIcon = (ImageView) convertView.findViewById(R.id.log_type_image_view);
	            holder.txtLogTitle = (TextView) convertView.findViewById(R.id.log_title_text_view);
	            holder.txtLogNote = (TextView) convertView.findViewById(R.id.log_note_text_view);
	            holder.txtLogLevel = (TextView) convertView.findViewById(R.id.log_level_text_view);
	            holder.imgLogLevel = (ImageView) convertView.findViewById(R.id.log_level_image_view);

	            convertView.setTag(holder);
	        } 
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // Recycled rows may carry changes made for earlier positions, so the note style and
	        // level visibility are reset before each fill.
	        holder.txtLogNote.setTextColor(Color.GRAY);
	        holder.txtLogNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	        holder.txtLogLevel.setVisibility(View.VISIBLE);
	        holder.imgLogLevel.setVisibility(View.VISIBLE);

	        Entity entity = attacks.get(position);
	        
	        AttackLogEntity log = (AttackLogEntity)entity;
        	
	        int iconID = R.drawable.log_attack_icon;
	        
	        String location = EntityStorage.getInstance(ctx.getApplicationContext()).getAttackLocation(log.getLocation());

	        String title = null;
	        
	        Date today = new Date();
			
	        // Attacks that began today show their start as a short time, and earlier ones show it
	        // as a short date.
	        if( log.getStart().compareTo(DateManagement.getStartOfDay(today)) >= 0 )
	        {
	        	String startDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getStart());
	        	
	        	// With no end yet, the start goes into the R.string.log_attack_start_label format
	        	// instead of a range.
	        	if( log.getEnd() == null )
	        		title = ctx.getResources().getString(R.string.log_attack_start_label, startDate);
	        	else
	        	{
	        		title = startDate + " - ";
	        		
	        		// The end is shown as a time if it is no later than the end of today, and as a
	        		// date otherwise. For example, an attack that started on an earlier day and
	        		// ended today reads "date - time".
	        		if( log.getEnd().compareTo(DateManagement.getEndOfDay(today)) <= 0 )
	        			title += DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getEnd());
	        		else
	        			title += DateFormat.getDateInstance(DateFormat.SHORT).format(log.getEnd());
	        	}
	        }
	        else
	        {
	        	String startDate = DateFormat.getDateInstance(DateFormat.SHORT).format(log.getStart());
	        	
	        	if( log.getEnd() == null )
	        		title = ctx.getResources().getString(R.string.log_attack_start_label, startDate);
	        	else
	        	{
	        		title = startDate + " - ";
	        		
	        		if( log.getEnd().compareTo(DateManagement.getEndOfDay(today)) <= 0 )
	        			title += DateFormat.getTimeInstance(DateFormat.SHORT).format(log.getEnd());
	        		else
	        			title += DateFormat.getDateInstance(DateFormat.SHORT).format(log.getEnd());
	        	}
	        }
	        
	        // The 18-character limit is applied before the header line is prepended, so it covers
	        // only the time range.
	        title = StringUtil.truncateString(title, 18);
	        
	        title = ctx.getResources().getString(R.string.log_attack_daily_logs_title) + "\n" + title;
	        
	        String notes = location;
	        
	        // The numeric level is passed as text to AttackLogLevel, which supplies the label, the
	        // formatted number and the colour code that selects the dot icon.
	        LogLevel level = new AttackLogLevel(""+log.getLevel());
	        String levelText = ctx.getResources().getString(level.getLocalizedStringID()) + " (" + level.getFormattedNumericValue() + ")";
	        int levelIconID = DailyLogsActivity.getLevelIconID(level.getColor());
	        
	        holder.txtLogLevel.setText(levelText);
	        holder.imgLogLevel.setImageResource(levelIconID);
	        holder.imgLogTypeIcon.setImageResource(iconID);
	        holder.txtLogTitle.setText(title);
	        holder.txtLogNote.setText(notes);
	        
	        // Hides the note line when the location text is null or empty, so no blank gap is
	        // left.
	        if( notes == null || notes.length() <= 0 )
	        	holder.txtLogNote.setVisibility(View.GONE);
	        else
	        	holder.txtLogNote.setVisibility(View.VISIBLE);

	        return convertView;
	    }

	    static class ViewHolder 
	    {
	        ImageView imgLogTypeIcon;
	        TextView txtLogTitle;
	        TextView txtLogNote;
	        TextView txtLogLevel;
	        ImageView imgLogLevel;
	    }
	}
	
	/**
	 * CanOne is opened in onStart and closed in onStop, following the visible lifecycle.
	 */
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
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.attack_ended);
		
		// The static context used by the adapter is set before the adapter is created.
		ctx = this;
		
		// Starts with an empty list so getCount works before onResume loads data.
		attacks = new ArrayList<Entity>();
		
        attacksList = (ListView) findViewById(R.id.attacks_list_view);
        
        efficientAdapter = new EfficientAdapter(this);
        
		attacksList.setAdapter(efficientAdapter);
		attacksList.setLongClickable(true);
		attacksList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
        CanOne.logState("attack_ended_page");
        
        updateAttacks();
	}
	
	private void updateAttacks()
	{
        // Reloaded on every resume; notifyDataSetChanged then redraws the rows from the new list.
        attacks = EntityStorage.getInstance(ctx).getOngoingAttacks();
        
        efficientAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The selected entity travels as the "logEntity" extra, and this screen then finishes, so
		// Back does not return to it.
		Intent intent = new Intent(this, LogAttackActivity.class);
		intent.putExtra("logEntity", attacks.get(position));
		
		startActivityForResult(intent, ActivityConstants.LOG_ATTACK_ACTIVITY);
		
		finish();
	}

	//*************** HELPER METHODS ****************//
	public static int getLevelIconID(int color)
	{
		// Maps a level colour code to a dot drawable: 1 gives red, 2 yellow and 3 green, and any
		// other value gives -1, which is not a resource ID.
		int iconID = 0;
		
		switch(color)
		{
			case 1:iconID = R.drawable.red_dot;break;
			case 2:iconID = R.drawable.yellow_dot;break;
			case 3:iconID = R.drawable.green_dot;break;
			default:iconID = -1;break;
		}
		
		return iconID;
	}
}
