/*
 * Lists the user's custom symptoms by name, read from EntityStorage, and lets the user pick one to
 * log or add a new one. loadCustomSymptoms builds customSymptoms and the adapter's names from the
 * same list, so a row position indexes both. It runs on create and after each save. A pick passes
 * the symptom's key to LogCustomSymptomActivity, and an OK result from that screen is passed back
 * as this screen finishes. The add dialog insists on a non-blank name; a blank one shows a notice
 * whose OK opens the add dialog again.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.EntityKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's custom symptoms. A tap opens LogCustomSymptomActivity for that symptom; the add
 * button creates a new one (name required, description optional).
 */
public class CustomSymptomListActivity extends ListActivity {

	/**
	 * Request code that lets onActivityResult tell the log screen's result apart.
	 */
	private static final int LOG_CUSTOM_SYMPTOM = 1;

	/**
	 * Kept in the same order as the list rows, so a tapped position maps back to its entity and
	 * key.
	 */
	private List<Entity> customSymptoms;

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
		CanOne.logState("custom_symptom_list_page");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_symptom_list);

		findViewById(R.id.custom_symptom_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddDialog();
			}
		});
		loadCustomSymptoms();
	}

	/**
	 * Every item is cast to CustomSymptomEntity, which holds because read builds that class for
	 * the custom symptom table. The list arrives sorted by name, case ignored.
	 */
	private void loadCustomSymptoms() {
		customSymptoms = EntityStorage.getInstance(getApplicationContext()).getCustomSymptomEntities();
		List<String> names = new ArrayList<String>();
		for (Entity entity : customSymptoms) {
			names.add(((CustomSymptomEntity) entity).getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The key travels in its string form inside a Bundle under "key", and the Bundle goes
		// under the extra name below.
		Bundle customSymptom = new Bundle();
		customSymptom.putString("key", customSymptoms.get(position).getEntityKey().asString());
		Intent i = new Intent(this, LogCustomSymptomActivity.class);
		i.putExtra("com.lannefen.haemonitor.CustomSymptom", customSymptom);
		startActivityForResult(i, LOG_CUSTOM_SYMPTOM);
	}

	/**
	 * A logged symptom closes the list too, back to the screen that opened it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or any other result keeps the list open.
		if (requestCode == LOG_CUSTOM_SYMPTOM && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void showAddDialog() {
		final View addView = LayoutInflater.from(this).inflate(R.layout.add_custom_symptom, null);
		new AlertDialog.Builder(this)
			.setTitle(R.string.new_custom_symptom)
			.setView(addView)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Trimmed, so a name of only spaces counts as empty; the description below is
					// stored untrimmed and may be empty.
					String name = ((EditText) addView.findViewById(R.id.custom_symptom_name)).getText().toString().trim();
					if (name.length() == 0) {
						// The add dialog has already closed at this point; the notice's OK builds
						// a new, blank add dialog.
						showNameRequiredDialog();
						return;
					}
					// A fresh EntityKey: save's update then matches no row, so it inserts.
					CustomSymptomEntity customSymptom = new CustomSymptomEntity(new EntityKey());
					customSymptom.setName(name);
					customSymptom.setDesc(((EditText) addView.findViewById(R.id.custom_symptom_description)).getText().toString());
					EntityStorage.getInstance(getApplicationContext()).save(customSymptom);
					// Rebuilds both the entity list and the names, so the new symptom appears in
					// its name-sorted place and positions stay aligned.
					loadCustomSymptoms();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void showNameRequiredDialog() {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.attention)
			.setMessage(R.string.custom_symptom_name_required_msg)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showAddDialog();
				}
			})
			.show();
	}
}
