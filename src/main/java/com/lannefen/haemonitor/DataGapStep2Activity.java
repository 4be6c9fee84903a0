/*
 * Lets the user fill in a set number of attack entries, one list row per attack. The static
 * attacks list starts with one null placeholder per requested attack. The EfficientAdapter draws
 * each slot either as a placeholder title or as a summary of the logged attack. Tapping a
 * placeholder starts LogAttackActivity for a result, and onActivityResult stores the returned
 * attack in that slot and redraws the list. The list survives rotation through
 * onSaveInstanceState, and the Done button just finishes the activity.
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
import android.widget.BaseAdapter;
import android.widget.Button;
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

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataGapStep2Activity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	static final String TAG = "DataGapStep2Activity";
	private ListView dataGapList;
	/**
	 * Static so the static adapter can reach resources and storage; it is set in onCreate before
	 * the adapter is built and cleared in onDestroy.
	 */
	private static Context ctx;
	/**
	 * Static so that the static EfficientAdapter can read it. Each onCreate replaces the list, with
	 * the saved one after a rotation. A null slot means that attack has not been logged yet.
	 */
	private static List<Entity> attacks;
	/**
	 * Read from the "attacks" extra, defaulting to 1, and used only to size the placeholder list.
	 */
	private int numAttacks ;
	private EfficientAdapter efficientAdapter;
	
	private Button btnDone;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with CanOne.close in onStop, so the CanOne.logState call in onResume always falls
		// between the two.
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
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.data_gap_wizard_step2);
		Intent intent = getIntent();
		// Example: an extra of 3 gives three null slots, shown as three placeholder rows; with no
		// extra there is a single row.
		numAttacks = intent.getIntExtra("attacks", 1);
		ctx = this;
		attacks = new ArrayList<Entity>();
		for (int i = 0; i < numAttacks; i++) {
			attacks.add(i, null);
		}
		// The saved list replaces the fresh placeholders, so entries logged before a rotation are
		// kept; this must happen before the list first asks the adapter for rows.
		if (savedInstanceState != null)
			attacks = (List<Entity>) savedInstanceState.getSerializable("attacks");
		dataGapList = (ListView) findViewById(R.id.data_gap_list_view);
		efficientAdapter = new EfficientAdapter(this);
		dataGapList.setAdapter(efficientAdapter);
		dataGapList.setLongClickable(true);
		dataGapList.setOnItemClickListener(this);
		btnDone = (Button) findViewById(R.id.btn_data_gap_step2_done);
		btnDone.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		CanOne.logState("data_gap_step2_page");
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static context must not keep this activity once it is gone.
		if (ctx == this)
			ctx = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// ArrayList is Serializable, so the cast holds for the list built in onCreate; each
		// non-null element arrived through getSerializableExtra and so can be written back into
		// the bundle.
		outState.putSerializable("attacks", (Serializable) attacks);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only placeholder rows open the logger; tapping an already logged row does nothing.
		// The request code must match the case in onActivityResult.
		if (efficientAdapter.getItem(position) == null) {
			// The position travels to LogAttackActivity and is expected back in the result extras,
			// so onActivityResult knows which slot to fill.
			Intent intent = new Intent(this, LogAttackActivity.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, ActivityConstants.LOG_ATTACK_ACTIVITY);
		}
	}

	/**
	 * Maps a level color code to a dot drawable: 1 gives red_dot, 2 gives yellow_dot and 3 gives
	 * green_dot; any other value returns -1.
	 */
	public static int getLevelIconID(int color) {
		int levelIconID = -1;
		switch (color) {
		case 1: // RED
			levelIconID = R.drawable.red_dot;
			break;
		case 2: // ORANGE
			levelIconID = R.drawable.yellow_dot;
			break;
		case 3: // GREEN
			levelIconID = R.drawable.green_dot;
		}
		return levelIconID;
	}
	
	/**
	 * Reads the static attacks list directly, so its count and rows follow whatever list onCreate
	 * or onActivityResult last left there; getItem returns null for placeholder slots.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return attacks.size() ;
		}
		
		public Object getItem(int position) {
			return attacks.get(position);
		}
		
		public long getItemId(int position) {
			// The row position doubles as the ID, since slots are replaced in place and never
			// move.
			return position;
		}
		
		static class ViewHolder {
			ImageView imgLogTypeIcon;
			TextView txtLogTitle;
			TextView txtLogNote;
			TextView txtLogLevel;
			ImageView imgLogLevel;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the
			// convertView
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_data_gap, null);

				// Creates a ViewHolder and store references to the
				// children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.imgLogTypeIcon = (ImageView) convertView
						.findViewById(R.id.log_type_image_view);
				holder.txtLogTitle = (TextView) convertView
						.findViewById(R.id.log_title_text_view);
				holder.txtLogNote = (TextView) convertView
						.findViewById(R.id.log_note_text_view);
				holder.txtLogLevel = (TextView) convertView
						.findViewById(R.id.log_level_text_view);
				holder.imgLogLevel = (ImageView) convertView
						.findViewById(R.id.log_level_image_view);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each recycled row is reset here because the placeholder branch hides the level
			// views; without these lines, a row reused from a placeholder would keep its level
			// hidden when it later shows a logged attack.
			holder.txtLogNote.setTextColor(Color.GRAY);// gray
			holder.txtLogNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.txtLogLevel.setVisibility(View.VISIBLE);
			holder.imgLogLevel.setVisibility(View.VISIBLE);

			String title = "";
			String note = "";
			// A null slot casts to a null AttackLogEntity, which selects the placeholder branch
			// below; the placeholder keeps an empty note, so its note view ends up hidden.
			Entity entity = attacks.get(position);
			AttackLogEntity attack = (AttackLogEntity) entity;
			int iconID = R.drawable.log_attack_icon;
			if (attack == null) {
				title = ctx.getResources().getString(
						R.string.hae_data_gap_cell_title);
				holder.txtLogLevel.setVisibility(View.GONE);
				holder.imgLogLevel.setVisibility(View.GONE);
			} else {
				note = EntityStorage.getInstance(ctx.getApplicationContext())
						.getAttackLocation(attack.getLocation());
				String timespan;
				// A start on or after the start of today is shown as a short time, and an earlier
				// start as a short date; example: an attack begun today at 09:15 and still open
				// shows the start label with that time, while one from an earlier day shows its
				// date.
				if (attack.getStart().compareTo(
						DateManagement.getStartOfDay(new Date())) >= 0) {
					String start = DateFormat.getTimeInstance(
							DateFormat.SHORT).format(
							attack.getStart());
					if (attack.getEnd() == null) {
						timespan = ctx.getResources().getString(
								R.string.log_attack_start_label, start);
					} else {
						timespan = start + " - ";
						// An end no later than the end of today is shown as a time and a later end
						// as a date, giving "start - end" with each side in its own form.
						if (attack.getEnd().compareTo(
								DateManagement.getEndOfDay(new Date())) <= 0) {
							timespan += DateFormat.getTimeInstance(
									DateFormat.SHORT).format(
									attack.getEnd());
						} else {
							timespan += DateFormat.getDateInstance(
									DateFormat.SHORT).format(
									attack.getEnd());
						}
					}
				} else {
					String start = DateFormat.getDateInstance(
							DateFormat.SHORT).format(
							attack.getStart());
					if (attack.getEnd() == null) {
						timespan = ctx.getResources().getString(
								R.string.log_attack_start_label, start);
					} else {
						timespan = start + " - ";
						// Same end rule as the branch above; the two branches differ only in how
						// the start is formatted.
						if (attack.getEnd().compareTo(
								DateManagement.getEndOfDay(new Date())) <= 0) {
							timespan += DateFormat.getTimeInstance(
									DateFormat.SHORT).format(
									attack.getEnd());
						} else {
							timespan += DateFormat.getDateInstance(
									DateFormat.SHORT).format(
									attack.getEnd());
						}
					}
				}
				// The span goes through StringUtil.truncateString with a limit of 18 before it
				// becomes the second line of the title.
				timespan = StringUtil.truncateString(timespan, 18);
				title = ctx.getResources().getString(
						R.string.log_attack_daily_logs_title)
						+ '\n' + timespan;
				// create level description for attack
				LogLevel logLevel = new AttackLogLevel(""
						+ attack.getLevel());
				String level = ctx.getResources().getString(
						logLevel.getLocalizedStringID());

				level += " ("
						+ logLevel.getFormattedNumericValue()
						+ ")";
				// The dot drawable comes from DailyLogsActivity's mapping of the level color, not
				// from this class's getLevelIconID.
				int levelIconID = DailyLogsActivity
						.getLevelIconID(logLevel.getColor());

				holder.txtLogLevel.setText(level);
				holder.imgLogLevel.setImageResource(levelIconID);
			}

			holder.imgLogTypeIcon.setImageResource(iconID);
			holder.txtLogTitle.setText(title);
			holder.txtLogNote.setText(note);
			// A null or empty note hides the note view entirely.
			if (note != null && note.length() > 0)
				holder.txtLogNote.setVisibility(View.VISIBLE);
			else
				holder.txtLogNote.setVisibility(View.GONE);

			return convertView;
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_data_gap_step2_done:
			// This activity sets no result before finishing.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ActivityConstants.LOG_ATTACK_ACTIVITY:
			if (resultCode == RESULT_OK) {
				// A missing position extra falls back to 0, the first slot.
				int pos = intent.getIntExtra("position", 0);
				Serializable log = intent.getSerializableExtra("attack");
				// Filling the slot turns that row from a placeholder into a logged attack, so
				// onItemClick stops opening the logger for it; notifyDataSetChanged makes the list
				// redraw it.
				attacks.set(pos, (AttackLogEntity) log);
				efficientAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
}
