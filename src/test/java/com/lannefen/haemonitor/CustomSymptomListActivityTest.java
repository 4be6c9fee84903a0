/*
 * Tests the custom symptom list. It adds a symptom through the add dialog, checks that a blank
 * name is refused with a message, and checks that tapping the stored row starts the log screen
 * with that symptom's key.
 */
package com.lannefen.haemonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.Entity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomSymptomListActivityTest {

	/**
	 * Fills the name field of the newest dialog, presses its OK button and idles the looper. It
	 * returns whichever dialog is newest afterwards: the name-required message or the reopened add
	 * dialog.
	 */
	private static AlertDialog save(String name) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.custom_symptom_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void anAddedSymptomIsStoredAndATapOpensItsLogScreen() {
		CustomSymptomListActivity activity = Robolectric.buildActivity(CustomSymptomListActivity.class).setup().get();
		EntityStorage storage = EntityStorage.getInstance(activity.getApplicationContext());
		// Other symptoms may already be stored, so counts are compared with this starting value.
		int before = storage.getCustomSymptomEntities().size();

		// Without a name nothing is stored; the message's OK opens the add dialog again.
		activity.findViewById(R.id.custom_symptom_add).performClick();
		// A single space counts as no name: the message is shown and nothing is stored.
		AlertDialog required = save(" ");
		assertEquals(activity.getString(R.string.custom_symptom_name_required_msg), shadowOf(required).getMessage().toString());
		assertEquals(before, storage.getCustomSymptomEntities().size());
		required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		save("Rash");

		List<Entity> stored = storage.getCustomSymptomEntities();
		assertEquals(before + 1, stored.size());
		// Starts at the last row, then takes the index of "Rash" in storage order. The next
		// assertion checks that the list rows follow that same order.
		int position = activity.getListAdapter().getCount() - 1;
		for (int i = 0; i < stored.size(); i++)
			if (((CustomSymptomEntity) stored.get(i)).getName().equals("Rash")) position = i;
		assertEquals("Rash", activity.getListAdapter().getItem(position));

		activity.getListView().performItemClick(null, position, position);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogCustomSymptomActivity.class.getName(), started.getComponent().getClassName());
		// The symptom is passed in the bundle "com.lannefen.haemonitor.CustomSymptom" under "key",
		// as its EntityKey in string form.
		assertEquals(stored.get(position).getEntityKey().asString(),
				started.getBundleExtra("com.lannefen.haemonitor.CustomSymptom").getString("key"));
	}
}
