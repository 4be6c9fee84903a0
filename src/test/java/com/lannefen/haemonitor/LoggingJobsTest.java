/*
 * Robolectric UI tests that reach each logging screen from Home's buttons: logging an attack,
 * ending an ongoing one, stress, hospitalization, a custom symptom, the daily logs browser and the
 * data gap wizard. Before each test, start registers through TestApp, completes the profile and
 * keeps the storage singleton. Tests click through screens started with TestApp's next and open,
 * and hand each child screen's result back to its caller with receiveResult. Assertions then read
 * what storage holds, or what the screens show. Helpers fill dialogs, set date pickers, drag the
 * level slider and seed attacks straight into storage.
 */
package com.lannefen.haemonitor;

import static com.lannefen.haemonitor.TestApp.click;
import static com.lannefen.haemonitor.TestApp.dialog;
import static com.lannefen.haemonitor.TestApp.message;
import static com.lannefen.haemonitor.TestApp.next;
import static com.lannefen.haemonitor.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannefen.haemonitor.database.DatabaseConnection;
import com.lannefen.haemonitor.database.SqliteDatabase;
import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.HospitalizationLogEntity;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.util.DateManagement;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logging jobs, each from Home's buttons after registration and a complete profile. */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobsTest {

	/**
	 * The location key the body map's head button stores, as the first test asserts of the saved
	 * attack.
	 */
	private static final String HEAD = "AE0D642B-72B5-4B9D-BE50-2DDA60571747";
	private TabApplicationActivity tabs;
	private HomeActivity home;
	private EntityStorage storage;

	@Before
	public void start() throws Exception {
		tabs = TestApp.home();
		home = (HomeActivity) tabs.getCurrentActivity();
		TestApp.completeProfile(home);
		storage = EntityStorage.getInstance(home);
	}

	/**
	 * Returns whatever activity the pressed button started, cast to the type the caller assigns it
	 * to.
	 */
	private <T extends Activity> T press(int button) throws Exception {
		// The pager holds both pages, and their buttons share ids: press the first page's.
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.awesomepager);
		// A page is taken as the first one when its first feature label reads the log-attack text,
		// and the button is looked up within that page only.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (text(pager.getChildAt(i).findViewById(R.id.txv_feature_1)).equals(home.getString(R.string.log_attack_btn)))
				pager.getChildAt(i).findViewById(button).performClick();
		return open(next(home));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Types a text into the showing dialog's field and saves. */
	private static void fill(int field, String text) {
		// dialog() returns the dialog showing now, which the field is looked up in.
		AlertDialog d = dialog();
		((EditText) d.findViewById(field)).setText(text);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Sets the date-time dialog a view opens to a day some days from now. */
	private static void pickDate(View view, int days) {
		// The click opens the date-time dialog. Only its date is changed, and the positive button
		// then confirms it.
		view.performClick();
		setDay((DatePicker) dialog().findViewById(R.id.DatePicker), days);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** The date some days from now. */
	private static Date day(int days) {
		// A negative count gives a past day. The L on the constant keeps the product in long
		// arithmetic.
		return new Date(System.currentTimeMillis() + days * 86400000L);
	}

	private static void setDay(DatePicker picker, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(day(days));
		// Only year, month and day are set, so the picker's time of day stays as it was.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/** Sets the level and picks the head on the body map; returns the map. */
	private static AttackLocationActivity levelAndHead(LogAttackActivity attack, int level) throws Exception {
		// Clicking the level again before the location keeps it set when the helper is reused from
		// a fresh attack screen.
		attack.findViewById(level).performClick();
		attack.findViewById(R.id.log_attack_location_txv).performClick();
		Intent request = next(attack);
		AttackLocationActivity map = open(request);
		map.findViewById(R.id.head_btn).performClick();
		// The map's result code and intent go back to the attack screen, after which its location
		// label reads Head.
		shadowOf(attack).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		return map;
	}

	/** Drags the level slider to a level, as a finger does. */
	private static void slide(Activity screen, int level) {
		View button = screen.findViewById(R.id.slider_btn);
		int[] at = new int[2];
		screen.findViewById(R.id.slider_btn_layout).getLocationOnScreen(at);
		// Pixels per level: the track is 180 - 36 + 4 = 148 dp, scaled by density and split into
		// 10 steps. At density 1 a step is 14.8 px, so level 8 lands 2 * 14.8 = 29.6 px below the
		// track's top.
		float step = (180 - 36 + 4) * screen.getResources().getDisplayMetrics().density / 10;
		long t = SystemClock.uptimeMillis();
		// Level 10 sits at the track's top, and each level below it is one step further down.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, at[1] + (10 - level) * step, 0));
	}

	/** Saves an attack begun at the start of a past day, ongoing or ended an hour later. */
	private void attack(int daysAgo, boolean ended) {
		AttackLogEntity attack = new AttackLogEntity(new EntityKey());
		attack.setStart(DateManagement.getStartOfDay(day(-daysAgo)));
		// An ended attack closes exactly one hour after its start, which is the start of that day.
		attack.setEnd(ended ? new Date(attack.getStart().getTime() + 3600000L) : null);
		attack.setLevel(10);
		attack.setLocation(new EntityKey(HEAD));
		storage.save(attack);
	}

	private long lastSync() {
		// The database is opened through the shared connection and handed back in finally, even if
		// the read throws.
		SQLiteDatabase db = DatabaseConnection.getInstance().openDatabase(SqliteDatabase.getInstance(home));
		// hae_application_info is read as a single row. Try-with-resources closes the cursor
		// before the connection is given back.
		try (Cursor c = db.rawQuery("SELECT client_time_at_last_sync FROM hae_application_info", null)) {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, true);
		}
	}

	/**
	 * Returns the first log of the given type, or null if none is of that type.
	 */
	private static <T> T find(List<Entity> logs, Class<T> type) {
		for (Entity e : logs)
			if (type.isInstance(e)) return type.cast(e);
		return null;
	}

	@Test
	public void anAttackNeedsLevelAndLocationRefusesAnEarlyEndAndShowsOnHome() throws Exception {
		LogAttackActivity attack = press(R.id.btn_feature_1);
		View done = attack.findViewById(R.id.log_attack_done_btn);
		// Done with nothing chosen asks for a level first.
		done.performClick();
		assertEquals(attack.getString(R.string.log_attack_required_level_dialog), message());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		attack.findViewById(R.id.log_attack_moderate_btn).performClick();
		// With a level but no location, done asks for a location.
		done.performClick();
		assertEquals(attack.getString(R.string.log_attack_you_must_select_location), message());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		AttackLocationActivity map = levelAndHead(attack, R.id.log_attack_moderate_btn);
		assertEquals(R.drawable.woman_body, shadowOf(map.findViewById(R.id.body_layout).getBackground()).getCreatedFromResId());
		assertEquals("Head", text(attack.findViewById(R.id.log_attack_location_txv)));
		View ended = attack.findViewById(R.id.log_attack_ended_txv), started = attack.findViewById(R.id.log_attack_started_txv);
		// End tomorrow is accepted. End two days ago lies before the start and is refused, which
		// leaves no end at all.
		pickDate(ended, 1);
		pickDate(ended, -2);
		assertEquals(attack.getString(R.string.greater_end_date), message());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The labels show what is kept: no end, and a start picked past the end.
		assertEquals(attack.getString(R.string.log_attack_end_label, ""), text(ended));
		pickDate(ended, 1);
		// The start is picked two days ahead, later than the end of tomorrow, and the following
		// dialog is confirmed. The attack is then saved with no end, since getOngoingAttacks finds
		// it.
		pickDate(started, 2);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		String start = text(started);
		attack.findViewById(R.id.edt_add_note).performClick();
		fill(R.id.note_edit, "swollen");
		done.performClick();
		assertEquals(attack.getString(R.string.log_attack_attack_ended_dialog), message());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		AttackLogEntity saved = (AttackLogEntity) storage.getOngoingAttacks().get(0);
		assertEquals(Integer.valueOf(5), saved.getLevel());
		assertEquals(HEAD, saved.getLocation().asString());
		assertEquals("swollen", saved.getNote());
		// The start label must match the stored start under the same log date formatter.
		assertEquals(attack.getString(R.string.log_attack_start_label, DateManagement.getLogDateTimeFormatter().format(saved.getStart())), start);
		final HomeActivity again = (HomeActivity) ((TabApplicationActivity) open(TestApp.tabs)).getCurrentActivity();
		// settle waits until the reopened Home's last-log text names the attack logs title.
		TestApp.settle(() -> text(again.findViewById(R.id.txt_last_log)).equals(again.getString(R.string.logged) + " " + again.getString(R.string.log_attack_daily_logs_title)));
	}

	@Test
	public void anOngoingAttackIsEndedFromItsList() throws Exception {
		// Seeds one open attack begun at the start of today.
		attack(0, false);
		AttackEndedActivity list = press(R.id.btn_feature_2);
		ListView rows = (ListView) list.findViewById(R.id.attacks_list_view);
		assertEquals(1, rows.getAdapter().getCount());
		// Tapping the row finishes the list and opens the attack screen for that attack.
		rows.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		LogAttackActivity attack = open(next(list));
		// Setting the end to today and pressing done closes the attack, so none stay open.
		pickDate(attack.findViewById(R.id.log_attack_ended_txv), 0);
		attack.findViewById(R.id.log_attack_done_btn).performClick();
		assertTrue(attack.isFinishing());
		assertEquals(0, storage.getOngoingAttacks().size());
	}

	@Test
	public void aStressLevelIsSavedOnItsDayAndOffersToShare() throws Exception {
		LogStressActivity stress = press(R.id.btn_feature_3);
		// Slides to level 8, which the saved log then carries.
		slide(stress, 8);
		stress.findViewById(R.id.edt_set_log_time).performClick();
		Intent request = next(stress);
		DateTimeActivity when = open(request);
		// The log time comes from a separate DateTimeActivity set to yesterday, whose result is
		// handed back to the stress screen.
		setDay((DatePicker) when.findViewById(R.id.datePicker), -1);
		when.findViewById(R.id.btn_save_time).performClick();
		shadowOf(stress).receiveResult(request, shadowOf(when).getResultCode(), shadowOf(when).getResultIntent());
		stress.findViewById(R.id.edt_add_note).performClick();
		fill(R.id.note_edit, "deadline");
		stress.findViewById(R.id.btn_log_now).performClick();
		// Logging starts the share offer at once, typed "stress".
		final Intent offer = next(stress);
		assertEquals("stress", offer.getStringExtra("share_type"));
		// The log is found among yesterday's logs, so the picked day was kept.
		StressLogEntity saved = find(storage.getLogsDataForDate(day(-1)), StressLogEntity.class);
		assertEquals(Integer.valueOf(8), saved.getLevel());
		assertEquals("deadline", saved.getNote());

		// Shared without a comment, the post shows the level in the Community tab.
		final OneButtonShareActivity share = open(offer);
		share.findViewById(R.id.share_btn).performClick();
		TestApp.settle(share::isFinishing);
		// The post is matched by type and by its date in seconds, which is share_date in
		// milliseconds divided by 1000.
		assertEquals(home.getString(R.string.community_stress_post, "8"), TestApp.communityText(tabs,
				post -> "stress".equals(post.getValueType()) && post.getValue().optLong("date") == offer.getLongExtra("share_date", 0) / 1000));
	}

	@Test
	public void aHospitalizationRefusesAnEarlyEndAndKeepsReasonAndIcu() throws Exception {
		LogHospitalizationActivity stay = press(R.id.btn_feature_4);
		// End today, then start two days ahead: the start now lies past the end and the message is
		// shown.
		pickDate(stay.findViewById(R.id.log_hospitalization_ended_txv), 0);
		pickDate(stay.findViewById(R.id.log_hospitalization_started_txv), 2);
		assertEquals(stay.getString(R.string.greater_end_date), message());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The end label shows the end is gone, whether a later start or an earlier end refused it.
		View ended = stay.findViewById(R.id.log_hospitalization_ended_txv);
		assertEquals(stay.getString(R.string.log_hospitalization_end_label, ""), text(ended));
		// End in three days is accepted. End tomorrow lies before the start and is refused, so the
		// label shows no end again.
		pickDate(ended, 3);
		pickDate(ended, 1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(stay.getString(R.string.log_hospitalization_end_label, ""), text(ended));
		stay.findViewById(R.id.log_hospitalization_why_txv).performClick();
		Intent request = next(stay);
		HospitalizationDetailsActivity why = open(request);
		((EditText) why.findViewById(R.id.hospitalization_details_note_edt)).setText("throat swelling");
		why.findViewById(R.id.hospitalization_details_done_btn).performClick();
		// The details screen's result carries the note back to the hospitalization screen.
		shadowOf(stay).receiveResult(request, shadowOf(why).getResultCode(), shadowOf(why).getResultIntent());
		// One click on ICU stores an icu value of 1.
		stay.findViewById(R.id.log_hospitalization_icu_btn).performClick();
		String label = text(stay.findViewById(R.id.log_hospitalization_started_txv));
		stay.findViewById(R.id.log_hospitalization_done_btn).performClick();

		// The stay is found on the day two days ahead, so the start picked there was kept, with no
		// end.
		HospitalizationLogEntity saved = find(storage.getLogsDataForDate(day(2)), HospitalizationLogEntity.class);
		assertEquals(stay.getString(R.string.log_hospitalization_start_label, DateManagement.getLogDateTimeFormatter().format(saved.getStart())), label);
		assertNull(saved.getEnd());
		assertEquals("throat swelling", saved.getNote());
		assertEquals(Integer.valueOf(1), saved.getIcu());
	}

	@Test
	public void aCustomSymptomIsLoggedUnderItsSymptom() throws Exception {
		CustomSymptomListActivity symptoms = press(R.id.btn_feature_5);
		symptoms.findViewById(R.id.custom_symptom_add).performClick();
		// Names a new symptom Rash through the add dialog. It then is the first and only custom
		// symptom in storage.
		fill(R.id.custom_symptom_name, "Rash");
		CustomSymptomEntity rash = (CustomSymptomEntity) storage.getCustomSymptomEntities().get(0);
		// Tapping the symptom's row opens the log screen titled with its name.
		symptoms.getListView().performItemClick(null, 0, 0);
		LogCustomSymptomActivity log = open(next(symptoms));
		assertEquals("Rash", text(log.findViewById(R.id.txt_log_type)));
		slide(log, 2);
		shadowOf(log).clickMenuItem(R.id.log_custom_symptom_menu_add_note);
		fill(R.id.note_edit, "itchy");
		log.findViewById(R.id.btn_log_now).performClick();
		CustomSymptomLogEntity saved = find(storage.getLogsDataForDate(new Date()), CustomSymptomLogEntity.class);
		// The log points to the Rash symptom by its key.
		assertEquals(rash.getEntityKey().asString(), saved.getRefCustomSymptom().asString());
		assertEquals(Integer.valueOf(2), saved.getLevel());
		assertEquals("itchy", saved.getNote());
	}

	@Test
	public void dailyLogsBrowseDaysEditAndDeleteWithASync() throws Exception {
		// Seeds three of today's logs: a stress log, an attack ended after an hour, and a
		// hospitalization with only a start.
		StressLogEntity stress = new StressLogEntity(new EntityKey());
		stress.setDate(new Date());
		stress.setLevel(3);
		stress.setNote("calm");
		storage.save(stress);
		attack(0, true);
		HospitalizationLogEntity stay = new HospitalizationLogEntity(new EntityKey());
		stay.setStart(new Date());
		storage.save(stay);
		DailyLogsActivity logs = press(R.id.btn_feature_8);
		ListView rows = (ListView) logs.findViewById(R.id.dailylogs_list_view);
		assertEquals(3, rows.getAdapter().getCount());
		// The attack sits in the second row, and its note field shows the location name rather
		// than a note.
		assertEquals("Head", text(rows.getAdapter().getView(1, null, rows).findViewById(R.id.log_note_text_view)));
		// Back shows yesterday with no logs, and forward returns to today's three.
		logs.findViewById(R.id.dailylogs_back).performClick();
		assertEquals(0, rows.getAdapter().getCount());
		logs.findViewById(R.id.dailylogs_forward).performClick();
		assertEquals(3, rows.getAdapter().getCount());
		logs.findViewById(R.id.dailylogs_custom_date).performClick();
		// The custom date dialog set to yesterday shows no logs, and forward returns to today.
		setDay(((DatePickerDialog) dialog()).getDatePicker(), -1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows.getAdapter().getCount());
		logs.findViewById(R.id.dailylogs_forward).performClick();

		// A long press on the stress row and the menu's first item open its editor, filled from
		// the log.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		LogStressActivity edit = open(next(logs));
		assertEquals("calm", text(edit.findViewById(R.id.edt_add_note)));
		assertEquals("3", text(edit.findViewById(R.id.txt_log_level_value)));

		// Taken before the delete, so the sync time after it must be at least this.
		long deleted = System.currentTimeMillis();
		// The long press targets the hospitalization in the third row, and the second menu item
		// deletes it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
		// The menu survives a rotation and still acts on the pressed log.
		rows = (ListView) TestApp.rotate(logs).findViewById(R.id.dailylogs_list_view);
		shadowOf(dialog()).clickOnItem(1);
		// Both the hospitalization row and its hae_log row are gone.
		assertNull(storage.getEntity("hae_log_hospitalization", stay.getEntityKey().asString()));
		assertNull(storage.getEntity("hae_log", stay.getEntityKey().asString()));
		assertEquals(2, rows.getAdapter().getCount());
		// settle waits until the stored last sync time reaches the time of the delete.
		TestApp.settle(() -> lastSync() >= deleted);
	}

	@Test
	public void theDataGapReminderLeadsToAWizardWhoseRowsLogAttacks() throws Exception {
		// The only attack is 40 days old, so reopening Home shows a reminder dialog, whose
		// positive button starts the wizard.
		attack(40, true);
		HomeActivity again = (HomeActivity) ((TabApplicationActivity) open(TestApp.tabs)).getCurrentActivity();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		DataGapStep1Activity step1 = open(next(again));
		((Spinner) step1.findViewById(R.id.number_of_attacks)).setSelection(1);
		step1.findViewById(R.id.btn_data_gap_step1_done).performClick();
		DataGapStep2Activity step2 = open(next(step1));
		ListView rows = (ListView) step2.findViewById(R.id.data_gap_list_view);
		assertEquals(2, rows.getAdapter().getCount());
		for (int row = 0; row < 2; row++) {
			// Each row opens an attack screen. It is filled with mild, the head and an end today,
			// and its result goes back to step 2.
			rows.performItemClick(null, row, row);
			Intent request = next(step2);
			LogAttackActivity attack = open(request);
			levelAndHead(attack, R.id.log_attack_mild_btn);
			pickDate(attack.findViewById(R.id.log_attack_ended_txv), 0);
			attack.findViewById(R.id.log_attack_done_btn).performClick();
			shadowOf(step2).receiveResult(request, shadowOf(attack).getResultCode(), shadowOf(attack).getResultIntent());
			// A freshly built row view shows the logged attack's location and a level label
			// starting with the mild text.
			View cell = rows.getAdapter().getView(row, null, rows);
			assertEquals("Head", text(cell.findViewById(R.id.log_note_text_view)));
			assertTrue(text(cell.findViewById(R.id.log_level_text_view)).startsWith(step2.getString(R.string.log_attack_mild)));
		}
		// A rotation keeps the logged rows.
		rows = (ListView) TestApp.rotate(step2).findViewById(R.id.data_gap_list_view);
		assertEquals("Head", text(rows.getAdapter().getView(0, null, rows).findViewById(R.id.log_note_text_view)));
	}
}
