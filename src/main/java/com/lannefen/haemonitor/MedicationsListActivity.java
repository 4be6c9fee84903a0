/*
 * Lists every stored medication so the user can pick one to add, or create a custom one. Tapping a
 * row either warns, through a reused alert dialog that reads medSelected, that the medication is
 * already being taken, or opens AddMedicationActivity with the medication's key and name and
 * closes this screen. A translucent overlay window shows the upper-case first letter of the top
 * visible row while scrolling. mReady gates those updates, mShowing tracks whether the overlay is
 * visible, and a delayed RemoveWindow hides it 3 seconds after the last scroll. Saving a custom
 * medication stores it, starts a background synchronization and rebuilds the adapter from storage.
 */
package com.lannefen.haemonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.MedEntity;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;

import java.util.List;

public class MedicationsListActivity extends ListActivity implements AbsListView.OnScrollListener {
	static final String TAG = "MedicationsListActivity";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
	 * MED_NAME_REQUIRED is shown by saveCustomMedication when the name field is empty.
	 */
	private static final int ALREADY_TAKING_MED_DIALOG = 1;
	protected static final int ADD_CUSTOM_MED_DIALOG = 2;
	private static final int MED_NAME_REQUIRED = 3;
	private Context ctx;
	/**
	 * Backing list for the adapter and the index source for row clicks and the scroll overlay;
	 * refreshMedicationsList replaces it with a new list rather than changing it in place.
	 */
	private List<Entity> medications;
	private WindowManager mWindowManager;
	/**
	 * True while the letter overlay is visible; onScroll sets it and only removeWindow clears it.
	 */
	private boolean mShowing;
	/**
	 * Gates onScroll; cleared in onPause and onDestroy and set again in onResume and when the
	 * overlay view is added.
	 */
	private boolean mReady;
	private MedEntity medSelected;

	/**
	 * A single shared instance, so onScroll can cancel the pending hide with removeCallbacks
	 * before scheduling it again.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();

	private TextView mDialogText;
	/**
	 * Letter shown last; it starts at MIN_VALUE so the first letter seen normally counts as a
	 * change and makes the overlay appear.
	 */
	private char mPrevLetter = Character.MIN_VALUE;

	/**
	 * Kept so onSaveInstanceState can cancel the synchronization that saveCustomMedication
	 * started.
	 */
	private SynchronizeAsyncTask synchronizeAsyncTask;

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
	 * Called when the activity is first created. Sets up the views, binds the
	 * medications to the list and prepares the first-letter overlay.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.medications_list);

		findViewById(R.id.medication_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(ADD_CUSTOM_MED_DIALOG);

			}
		});

		ctx = this;
		
		EntityStorage entityStorage = EntityStorage.getInstance(
				getApplicationContext());

		medications = entityStorage.getAllMedEntities();

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The adapter wraps the same list instance held in medications, so a click position or
		// firstVisibleItem indexes the row actually shown.
		setListAdapter(new ArrayAdapter<Entity>(this,
				android.R.layout.simple_list_item_1, medications));

		ListView lv = getListView();
		lv.setOnScrollListener(this);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			/**
			 * Shows a warning if the medication is already being taken,
			 * otherwise opens the screen to add it.
			 */
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast requires every entity returned by getAllMedEntities to be a MedEntity.
				MedEntity medication = (MedEntity) medications.get(position);
				// The check uses the medication's key in string form, the same form passed on to
				// the add screen.
				if (EntityStorage.getInstance(ctx.getApplicationContext())
						.alreadyTakingMedication(
								medication.getEntityKey().asString())) {
					// Kept so onCreateDialog and onPrepareDialog can put the medication name into the
					// warning message.
					medSelected = medication;
					showDialog(ALREADY_TAKING_MED_DIALOG);
				} else {
					// With simple_list_item_1 each row is a TextView holding the entity's
					// toString, which is what the toast repeats.
					TextView textView = (TextView) view;
					Toast.makeText(getApplicationContext(), textView.getText(),
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(MedicationsListActivity.this,
							AddMedicationActivity.class);
					// Both values travel in one nested bundle stored under the
					// com.lannefen.haemonitor.Medication extra, so the receiving screen must read
					// "key" and "name" from that bundle.
					Bundle messageBundle = new Bundle();
					messageBundle.putString("key", medication.getEntityKey().asString());
					messageBundle.putString("name", medication.getName());
					intent.putExtra("com.lannefen.haemonitor.Medication", messageBundle);
					
					startActivity(intent);
					// Finishing here takes the list off the back stack, so going back from the add
					// screen does not return to it.
					finish();
				}
			}
		};
		lv.setOnItemClickListener(listener);

		// Prepare to show the overlay
		mDialogText = (TextView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.simple_list_cell, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Adding the overlay is posted to the main-thread handler, so it runs after onCreate
		// returns instead of during it.
		mHandler.post(new Runnable() {
			public void run() {
				mReady = true;
				// FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let keys and touches pass through the
				// overlay to the list beneath, and TRANSLUCENT lets it draw over the list.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				mWindowManager.addView(mDialogText, lp);
			}
		});
	}

	// -----------------------------------------------------------------------------
	// OVERRIDDEN METHODS

	/**
	 * Called when the activity must resume its interactions with the user.
	 * Always followed by onPause().
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState("medication_list_page");
		mReady = true;
	}

	/**
	 * Called when the activity goes to the background. Hides the overlay.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the letter before the screen leaves the foreground; clearing mReady afterwards
		// stops scroll updates until onResume.
		removeWindow();
		mReady = false;
	}

	/**
	 * Called when the activity is destroyed. Removes the overlay view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay was added to the WindowManager directly, not to the activity layout, so it
		// has to be removed by hand.
		mWindowManager.removeView(mDialogText);
		mReady = false;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mReady && firstVisibleItem < medications.size()) {
			// firstVisibleItem indexes medications directly; an empty list shows no letter.
			// charAt(0) requires a non-empty name.
			String name = ((MedEntity) medications.get(firstVisibleItem))
					.getName();
			char firstLetter = name.toUpperCase().charAt(0);
			// The overlay becomes visible only on a letter change: with it hidden, moving from
			// "Advil" to "Aspirin" just updates text and timer, while reaching "Benadryl" shows
			// 'B'.
			if (!mShowing && firstLetter != mPrevLetter) {
				mShowing = true;
				mDialogText.setVisibility(View.VISIBLE);
			}
			mDialogText.setText(((Character) firstLetter).toString());
			// Every scroll event pushes the hide back, so the letter disappears 3000 ms after the
			// last event rather than the first.
			mHandler.removeCallbacks(mRemoveWindow);
			mHandler.postDelayed(mRemoveWindow, 3000);
			mPrevLetter = firstLetter;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Only hides the view; it stays attached to the window until onDestroy.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ADD_CUSTOM_MED_DIALOG:
			// Each showing of the add dialog is logged through CanOne.
			CanOne.logState("add_medication_in_list_page");
			break;
		case ALREADY_TAKING_MED_DIALOG:
			// The dialog is reused, so its message has to follow the medication tapped now.
			((AlertDialog) dialog).setMessage(String.format(getResources()
					.getString(R.string.med_already_listed),
					(medSelected != null ? medSelected.getName() : "")));
			break;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Resources res = getResources();

		switch (id) {
		case ADD_CUSTOM_MED_DIALOG:
			// The inflated view is final so the save button's listener can read its name field;
			// the dialog built around it is reused on later showings.
			final View addCustomMedView = LayoutInflater.from(
					MedicationsListActivity.this).inflate(
					R.layout.add_custom_med, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.add_custom_med)
					.setView(addCustomMedView)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Refresh runs even when the name was empty; in that case it
									// reloads the unchanged list while the name-required dialog is
									// shown.
									saveCustomMedication(addCustomMedView);
									refreshMedicationsList();
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked cancel. */
								}
							}).create();
			break;

		case ALREADY_TAKING_MED_DIALOG:
			// This message uses the medication selected when the dialog is first built; later
			// showings take theirs from onPrepareDialog.
			String dialogMessage = String.format(res
					.getString(R.string.med_already_listed),
					(medSelected != null ? medSelected.getName() : ""));

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(dialogMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		case MED_NAME_REQUIRED:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(res.getString(R.string.medication_name_required_msg))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}

		return dialog;
	}

	/**
	 * Save new med to primary DB and attempt to send to remote server.
	 * 
	 * @param view the dialog view holding the medication name field
	 */
	protected void saveCustomMedication(View view) {
		EditText txtCustomMedName = (EditText) view
				.findViewById(R.id.custom_med_name);
		String custom_med_name = txtCustomMedName.getText().toString();

		// verify entered text.
		if (custom_med_name == null || custom_med_name.length() == 0) {
			showDialog(MED_NAME_REQUIRED);
		} else {
			// A new EntityKey gives the custom medication its own identity before it is stored
			// locally.
			MedEntity medEntity = new MedEntity(new EntityKey());

			medEntity.setName(custom_med_name);

			EntityStorage.getInstance(getApplicationContext()).save(medEntity);

			// Turns on the title-bar spinner enabled by FEATURE_INDETERMINATE_PROGRESS in
			// onCreate; the task receives this activity as its parameter.
			setProgressBarIndeterminateVisibility(true);
			synchronizeAsyncTask = new SynchronizeAsyncTask();
			synchronizeAsyncTask.execute(this);
		}
	}

	protected void refreshMedicationsList() {
		// A new adapter is built because the old one still wraps the previous list instance.
		medications = EntityStorage.getInstance(getApplicationContext()).getAllMedEntities();

		setListAdapter(new ArrayAdapter<Entity>(this, android.R.layout.simple_list_item_1,
				medications));
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // cancel background task if configuration changes
            if (synchronizeAsyncTask != null) {
                    synchronizeAsyncTask.cancel(true);
            }
    }

}
