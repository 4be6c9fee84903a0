/*
 * Robolectric UI tests for the Medications tab: the medicine list, the add/edit screen and its
 * dialogs, ending and deleting records, the history screen and the refill reminder shown on Home.
 * Each test calls start itself, which registers, completes the profile and switches to tab 2.
 * Helpers open the medicine list, tap a medicine by name, fill the add screen's dosage, frequency,
 * end date and refill dialogs, and reload the tab by leaving it and coming back. Assertions check
 * both the stored CurrentMedLogEntity records, split into current and history, and the rows the
 * screens draw from them.
 */
package com.lannefen.haemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Medications tab, its list, the add/edit screen, the history and the refill reminder. */
@RunWith(RobolectricTestRunner.class)
public class MedicationJobsTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;
	private TabApplicationActivity tabs;
	private EntityStorage storage;
	private MedicationsActivity meds;

	/** Registers, completes the profile and opens the Medications tab. */
	private void start() throws Exception {
		tabs = TestApp.home();
		TestApp.completeProfile(tabs);
		storage = EntityStorage.getInstance(tabs);
		// Tab 2 is the Medications tab, and meds keeps that tab's activity for the helpers.
		tabs.getTabHost().setCurrentTab(2);
		meds = (MedicationsActivity) tabs.getCurrentActivity();
	}

	/** Leaves the tab and comes back, so it reloads. */
	private ListView reload() {
		// Leaving for Home and coming back makes the tab reload. The list is then looked up on the
		// same meds instance.
		tabs.getTabHost().setCurrentTab(0);
		tabs.getTabHost().setCurrentTab(2);
		return (ListView) meds.findViewById(R.id.current_med_list);
	}

	private MedicationsListActivity list() throws Exception {
		// The add-new text opens the medicine list picker.
		meds.findViewById(R.id.med_txt_add_new).performClick();
		return TestApp.open(TestApp.next(meds));
	}

	private static void tap(MedicationsListActivity list, String name) {
		ListView lv = list.getListView();
		// Every row whose item text equals the name is clicked, with its freshly built view as the
		// clicked view.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(lv.getAdapter().getItem(i).toString()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	private AddMedicationActivity add(String name) throws Exception {
		MedicationsListActivity list = list();
		tap(list, name);
		// A medicine not yet listed finishes the picker and starts the add screen, which is
		// returned.
		assertTrue(list.isFinishing());
		return TestApp.open(TestApp.next(list));
	}

	/** Opens the dialog behind a row of the add screen. */
	private static AlertDialog row(Activity add, int id) {
		add.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted, so the row's dialog is showing
		// before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return TestApp.dialog();
	}

	/** Selects as a device does: the listener hears of it at the next layout, with the row's view. */
	private static void spinner(AlertDialog d, int id, int position) {
		// The property is set only around this one selection, so other spinners keep Robolectric's
		// default behavior.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) d.findViewById(id)).setSelection(position);
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Idling runs the layout pass in which the selection listener fires.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void dosage(Activity add, String amount, int unit) {
		AlertDialog d = row(add, R.id.layout_add_med_dosage);
		((EditText) d.findViewById(R.id.edt_add_med_dosage)).setText(amount);
		spinner(d, R.id.spinner_add_med_dosage_unit, unit);
		TestApp.click(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static void frequency(Activity add, int times, int period) {
		AlertDialog d = row(add, R.id.layout_add_med_frequency);
		spinner(d, R.id.spinner_add_med_frequency_times, times);
		spinner(d, R.id.spinner_add_med_frequency_period, period);
		TestApp.click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks the end date in the date dialog, days from today. */
	private static void end(Activity add, int days) {
		// The end date button inside the date row's dialog opens a date picker, and idling lets it
		// show.
		row(add, R.id.layout_add_med_date).findViewById(R.id.btn_med_end_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pick(days);
	}

	/** Sets the date picker showing to days from today and confirms it; returns that day. */
	private static Calendar pick(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over months and years, and negative counts give past days.
		c.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog picker = (DatePickerDialog) TestApp.dialog();
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TestApp.click(picker, DialogInterface.BUTTON_POSITIVE);
		return c;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static CurrentMedLogEntity first(List<Entity> list) {
		return (CurrentMedLogEntity) list.get(0);
	}

	/** Adds Firazyr at 2.5 ml, 2 times daily. */
	private AddMedicationActivity addFirazyr() throws Exception {
		AddMedicationActivity add = add("Firazyr");
		// Unit position 1 stores "ml". Times position 1 with period 0 stores "2 times" and
		// "daily", as the first test asserts.
		dosage(add, "2.5", 1);
		frequency(add, 1, 0);
		return add;
	}

	@Test
	public void anAddedMedicationIsListedWithItsDosageAndFrequencyAndCannotBeAddedTwice() throws Exception {
		start();
		List<String> names = new ArrayList<String>();
		MedicationsListActivity list = list();
		// The picker must list Firazyr and show its names already in case-insensitive order.
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			names.add(list.getListAdapter().getItem(i).toString());
		List<String> sorted = new ArrayList<String>(names);
		java.util.Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		assertTrue(names.contains("Firazyr"));
		assertEquals(sorted, names);
		list.finish();

		addFirazyr().findViewById(R.id.btn_add_med_save).performClick();
		CurrentMedLogEntity med = first(storage.getAllCurrentMedEntities());
		assertEquals(2.5, med.getAmount(), 0);
		assertEquals("ml", med.getUnit());
		assertEquals("2 times", med.getTimes());
		assertEquals("daily", med.getFrequency());
		assertNull(med.getEnd());
		ListView lv = reload();
		View cell = lv.getAdapter().getView(0, null, lv);
		assertEquals("Firazyr", text(cell, R.id.current_med_name));
		assertEquals("2.5 ml", text(cell, R.id.current_med_amount));
		assertEquals("2 times daily", text(cell, R.id.current_med_frequency));

		// Once Firazyr and Berinert are both current, tapping either shows the already-listed
		// message and keeps the picker open.
		add("Berinert").findViewById(R.id.btn_add_med_save).performClick();
		list = list();
		tap(list, "Firazyr");
		assertEquals(meds.getString(R.string.med_already_listed, "Firazyr"), shadowOf(TestApp.dialog()).getMessage().toString());
		assertFalse(list.isFinishing());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		tap(list, "Berinert");
		assertEquals(meds.getString(R.string.med_already_listed, "Berinert"), shadowOf(TestApp.dialog()).getMessage().toString());
	}

	@Test
	public void anEndBeforeTheStartIsRefusedAndAOneTimeMedicationEndsWhenItStarts() throws Exception {
		start();
		AddMedicationActivity add = add("Berinert");
		// An end of yesterday lies before today's start, so it is refused and the end date stays
		// empty.
		end(add, -1);
		assertEquals(add.getString(R.string.greater_end_date), shadowOf(TestApp.dialog()).getMessage().toString());
		assertEquals("", text(add.getWindow().getDecorView(), R.id.txt_add_med_enddate));
		// Times position 0 with period 4 store "one time". Such a record is saved straight to
		// history, with its end equal to its start.
		frequency(add, 0, 4);
		add.findViewById(R.id.btn_add_med_save).performClick();
		assertTrue(storage.getAllCurrentMedEntities().isEmpty());
		CurrentMedLogEntity med = first(storage.getMedicationsHistoryEntities());
		assertEquals("one time", med.getFrequency());
		assertEquals(med.getStart(), med.getEnd());
	}

	@Test
	public void aCustomMedicationNeedsANameAndJoinsTheList() throws Exception {
		start();
		MedicationsListActivity list = list();
		int before = list.getListAdapter().getCount();
		list.findViewById(R.id.medication_add).performClick();
		// Confirming the custom dialog with an empty name shows the required-name message and adds
		// nothing.
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.medication_name_required_msg), shadowOf(TestApp.dialog()).getMessage().toString());
		assertEquals(before, storage.getAllMedEntities().size());

		list.findViewById(R.id.medication_add).performClick();
		AlertDialog d = TestApp.dialog();
		((EditText) d.findViewById(R.id.custom_med_name)).setText("Icatibant");
		TestApp.click(d, DialogInterface.BUTTON_POSITIVE);
		// The new custom medicine is stored and then shows in the same picker, where it can be
		// tapped.
		assertEquals(before + 1, storage.getAllMedEntities().size());
		tap(list, "Icatibant");
		AddMedicationActivity add = TestApp.open(TestApp.next(list));
		assertEquals("Icatibant", text(add.getWindow().getDecorView(), R.id.txt_add_med_name));
	}

	@Test
	public void theListOpensEmptyWhileNoMedicationHasBeenSynced() throws Exception {
		start();
		// With every medicine deleted, the picker shows no rows once the main looper has idled.
		for (Entity med : storage.getAllMedEntities())
			storage.delete(med);
		MedicationsListActivity list = list();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void aChangedDosageEndsTheOldRecordAndAnEndAloneOnlyEndsIt() throws Exception {
		start();
		addFirazyr().findViewById(R.id.btn_add_med_save).performClick();
		// The created date is kept so the edited record can be compared with it.
		Date created = first(storage.getAllCurrentMedEntities()).getCreated();
		ListView lv = reload();
		lv.performItemClick(null, 0, 0);
		AddMedicationActivity edit = TestApp.open(TestApp.next(meds));
		// A new dosage of 5 ends the 2.5 record, moving it to history with an end within the last
		// day. The current record carries 5 and the first created date.
		dosage(edit, "5", 1);
		edit.findViewById(R.id.btn_add_med_save).performClick();
		CurrentMedLogEntity now = first(storage.getAllCurrentMedEntities());
		CurrentMedLogEntity old = first(storage.getMedicationsHistoryEntities());
		assertEquals(5.0, now.getAmount(), 0);
		assertEquals(created, now.getCreated());
		assertEquals(2.5, old.getAmount(), 0);
		assertTrue(System.currentTimeMillis() - old.getEnd().getTime() < DAY);

		lv = reload();
		lv.performItemClick(null, 0, 0);
		edit = TestApp.open(TestApp.next(meds));
		// Refill position 1 is chosen and then the end is set to today. Saving moves the record to
		// history with no refill reminder kept.
		AlertDialog refill = row(edit, R.id.layout_add_med_refill);
		spinner(refill, R.id.spinner_refill_reminder, 1);
		TestApp.click(refill, DialogInterface.BUTTON_POSITIVE);
		end(edit, 0);
		edit.findViewById(R.id.btn_add_med_save).performClick();
		assertTrue(storage.getAllCurrentMedEntities().isEmpty());
		CurrentMedLogEntity ended = first(storage.getMedicationsHistoryEntities());
		assertEquals(5.0, ended.getAmount(), 0);
		assertNull(ended.getRefillReminder());
	}

	@Test
	public void deleteEndsAMedicationAndTheHistoryDeletesIt() throws Exception {
		start();
		addFirazyr().findViewById(R.id.btn_add_med_save).performClick();
		ListView lv = reload();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// Menu item 1 ends the medication, which leaves the current list and appears in history.
		shadowOf(TestApp.dialog()).clickOnItem(1);
		assertEquals(0, lv.getAdapter().getCount());
		// synchronizeAsyncTask is waited on for up to ten seconds and must return true.
		assertTrue(meds.synchronizeAsyncTask.get(10, TimeUnit.SECONDS));
		assertEquals(2.5, first(storage.getMedicationsHistoryEntities()).getAmount(), 0);

		meds.findViewById(R.id.btn_view_history).performClick();
		MedicationsHistoryActivity history = TestApp.open(TestApp.next(meds));
		ListView hl = (ListView) history.findViewById(R.id.history_med_list);
		View cell = hl.getAdapter().getView(0, null, hl);
		assertEquals("Firazyr", text(cell, R.id.history_med_name));
		String today = java.text.DateFormat.getDateInstance().format(new Date());
		// The end date is shown with the default date format, and for a record ended today that is
		// today's date.
		assertEquals(history.getString(R.string.ended) + ": " + today, text(cell, R.id.history_end_date));
		hl.getOnItemLongClickListener().onItemLongClick(hl, null, 0, 0);
		// In history, menu item 0 deletes the record outright, and a sync follows.
		shadowOf(TestApp.dialog()).clickOnItem(0);
		assertEquals(0, hl.getAdapter().getCount());
		assertTrue(storage.getMedicationsHistoryEntities().isEmpty());
		assertTrue(history.synchronizeAsyncTask.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void aMedicationWhoseMedicineIsGoneFromStorageStillOpensAndEnds() throws Exception {
		start();
		addFirazyr().findViewById(R.id.btn_add_med_save).performClick();
		CurrentMedLogEntity med = first(storage.getAllCurrentMedEntities());
		// Deletes the medicine the current record points to, leaving the record's reference
		// dangling.
		storage.delete(storage.getMedEntity(med.getRefMed().asString()));
		ListView lv = reload();
		lv.performItemClick(null, 0, 0);
		AddMedicationActivity edit = TestApp.open(TestApp.next(meds));
		// The edit screen still opens and shows an empty name. Saving keeps the same medicine key.
		assertEquals("", text(edit.getWindow().getDecorView(), R.id.txt_add_med_name));
		edit.findViewById(R.id.btn_add_med_save).performClick();
		assertEquals(med.getRefMed().asString(), first(storage.getAllCurrentMedEntities()).getRefMed().asString());
		// Its due refill is still reminded on Home, and the reminder's Edit opens it.
		CurrentMedLogEntity due = first(storage.getAllCurrentMedEntities());
		// A refill reminder due yesterday makes Home show the reminder. Its negative button opens
		// the edit screen.
		due.setRefillReminder(new Date(System.currentTimeMillis() - DAY));
		storage.save(due);
		tabs.getTabHost().setCurrentTab(0);
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_NEGATIVE);
		edit = TestApp.open(TestApp.next(tabs.getCurrentActivity()));
		assertEquals("", text(edit.getWindow().getDecorView(), R.id.txt_add_med_name));

		lv = reload();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// The long-press menu has an empty title, both in the current list and in history.
		assertEquals("", shadowOf(TestApp.dialog()).getTitle().toString());
		shadowOf(TestApp.dialog()).clickOnItem(1);
		assertTrue(meds.synchronizeAsyncTask.get(10, TimeUnit.SECONDS));
		meds.findViewById(R.id.btn_view_history).performClick();
		MedicationsHistoryActivity history = TestApp.open(TestApp.next(meds));
		ListView hl = (ListView) history.findViewById(R.id.history_med_list);
		hl.getOnItemLongClickListener().onItemLongClick(hl, null, 0, 0);
		assertEquals("", shadowOf(TestApp.dialog()).getTitle().toString());
	}

	@Test
	public void aDueRefillIsRemindedOnceAndItsEditOpensTheMedication() throws Exception {
		start();
		AddMedicationActivity add = addFirazyr();
		AlertDialog refill = row(add, R.id.layout_add_med_refill);
		spinner(refill, R.id.spinner_refill_reminder, 1);
		// Refill and repeat positions 1 store a reminder recurrence of 7.
		spinner(refill, R.id.spinner_refill_reminder_repeat, 1);
		TestApp.click(refill, DialogInterface.BUTTON_POSITIVE);
		add.findViewById(R.id.btn_add_med_save).performClick();
		CurrentMedLogEntity med = first(storage.getAllCurrentMedEntities());
		assertEquals(Integer.valueOf(7), med.getReminderRecurrence());
		Date due = new Date(System.currentTimeMillis() - DAY);
		med.setRefillReminder(due);
		storage.save(med);

		tabs.getTabHost().setCurrentTab(0);
		AlertDialog reminder = TestApp.dialog();
		assertEquals(tabs.getString(R.string.refill_reminder_msg) + " Firazyr", shadowOf(reminder).getMessage().toString());
		// Showing the reminder moved it one recurrence ahead: yesterday + 7 days, so six days from
		// now.
		assertEquals(due.getTime() + 7 * DAY, first(storage.getAllCurrentMedEntities()).getRefillReminder().getTime());
		TestApp.click(reminder, DialogInterface.BUTTON_NEGATIVE);
		Intent edit = TestApp.next(tabs.getCurrentActivity());
		AddMedicationActivity editing = TestApp.open(edit);
		assertEquals("Firazyr", text(editing.getWindow().getDecorView(), R.id.txt_add_med_name));
		// Saved unchanged, the medication keeps its created date.
		editing.findViewById(R.id.btn_add_med_save).performClick();
		// Saving the edit screen unchanged keeps the record's created date.
		assertEquals(med.getCreated(), first(storage.getAllCurrentMedEntities()).getCreated());

		tabs.getTabHost().setCurrentTab(2);
		tabs.getTabHost().setCurrentTab(0);
		// The reminder is now days away, so returning to Home shows no dialog.
		assertNull(TestApp.dialog());
	}

	@Test
	public void aPickedRefillDateIsKeptWhenTheRefillDialogIsSavedAgain() throws Exception {
		start();
		AddMedicationActivity add = addFirazyr();
		// Refill position 6 opens a date picker, which pick sets to ten days from today and
		// confirms.
		spinner(row(add, R.id.layout_add_med_refill), R.id.spinner_refill_reminder, 6);
		Calendar c = pick(10);
		// The refill dialog is reopened and saved again without changes.
		TestApp.click(row(add, R.id.layout_add_med_refill), DialogInterface.BUTTON_POSITIVE);
		add.findViewById(R.id.btn_add_med_save).performClick();
		java.text.DateFormat f = java.text.DateFormat.getDateInstance();
		// Only the calendar day is compared, so the time of day the picker kept does not matter.
		assertEquals(f.format(c.getTime()), f.format(first(storage.getAllCurrentMedEntities()).getRefillReminder()));
	}
}
