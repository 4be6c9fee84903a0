/*
 * Tests the doctor and question screens, starting from Home with a completed profile whose user
 * state each test chooses. Tests reach features by tapping Home buttons in the pager, open the
 * started intents, fill forms and answer dialogs. They check the stored entities, the intents sent
 * out and, for questions, the server's copy. Where the server works asynchronously, settle is
 * given a condition to wait on. home() must run first in each test, because it sets the shared
 * home field that the helpers read.
 */
package com.lannefen.haemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.QuestionLogEntity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.server.AddressConstants;
import com.lannefen.haemonitor.server.RestClientFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** My doctors, adding a doctor (verified by the server, or as typed), questions for the doctor. */
@RunWith(RobolectricTestRunner.class)
public class DoctorQuestionJobsTest {

	/**
	 * Set by home(). tapHome and doctor() read it.
	 */
	private HomeActivity home;

	/** From the start to Home with a complete profile (its doctor: Gregory House, CA, no NPI number). */
	private HomeActivity home(String userState) throws Exception {
		home = (HomeActivity) TestApp.home().getCurrentActivity();
		TestApp.completeProfile(home);
		EntityStorage storage = EntityStorage.getInstance(home);
		UserInfoEntity user = storage.getUserInfoEntity();
		// The user's state decides the add-doctor path: "CA" leads to the server search and "--"
		// to the plain add form.
		user.setState(userState);
		storage.save(user);
		return home;
	}

	/** Taps the Home button whose label is the given string, on the given page. */
	private Intent tapHome(int page, int button, int label, int text) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.awesomepager);
		pager.setCurrentItem(page);
		// The pager holds several page views at once, so each child is checked by its label text
		// rather than picked by index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View table = pager.getChildAt(i);
			if (home.getString(text).equals(((TextView) table.findViewById(label)).getText().toString())) {
				table.findViewById(button).performClick();
				// Returns the intent of the screen that the tap started.
				return TestApp.next(home);
			}
		}
		// Reached when no child page shows the requested label.
		throw new AssertionError("no such button");
	}

	private Intent myDoctors() {
		// My doctors is feature 2 on page 1.
		return tapHome(1, R.id.btn_feature_2, R.id.txv_feature_2, R.string.my_doctors);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Generic because the add button leads to SearchDoctorActivity for a US user and to
	 * AddDoctorActivity otherwise. The caller picks the type it expects.
	 */
	private static <T extends Activity> T addDoctor(Intent myDoctors) throws Exception {
		MyDoctorsActivity list = TestApp.open(myDoctors);
		list.findViewById(R.id.my_doctors_add_doctor_btn).performClick();
		return TestApp.open(TestApp.next(list));
	}

	/**
	 * Returns the first stored doctor with that last name, or null. The tests use null to prove a
	 * doctor was not saved or was deleted.
	 */
	private DoctorEntity doctor(String lastName) {
		for (Entity e : EntityStorage.getInstance(home).getDoctorEntities()) {
			if (lastName.equals(((DoctorEntity) e).getLastName())) {
				return (DoctorEntity) e;
			}
		}
		return null;
	}

	private static SearchDoctorActivity search(SearchDoctorActivity search, String last, String state) {
		type(search, R.id.search_doctor_last_name_edt, last);
		List<String> states = Arrays.asList(search.getResources().getStringArray(R.array.us_states_doctor));
		((Spinner) search.findViewById(R.id.search_doctor_state_spr)).setSelection(state == null ? 0 : states.indexOf(state));
		search.findViewById(R.id.search_doctor_search_btn).performClick();
		return search;
	}

	@Test
	public void aDoctorTheServerFindsIsPickedAndSavedVerified() throws Exception {
		home("CA");
		Intent myDoctors = myDoctors();
		final SearchDoctorActivity search = search(DoctorQuestionJobsTest.<SearchDoctorActivity>addDoctor(myDoctors), "Berger", "California");
		// A one-element array lets the lambda keep the intent it finds.
		final Intent[] results = new Intent[1];
		// The search runs against the server, so the results screen starts later; settle is given
		// that start as its condition.
		TestApp.settle(() -> (results[0] = shadowOf(search).getNextStartedActivity()) != null);
		DoctorSearchResultsActivity pick = TestApp.open(results[0]);
		ListView list = (ListView) pick.findViewById(R.id.my_doctors_lst);
		// The server is expected to return exactly one match for this last name in California.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// Rotated while the confirmation shows: the rebuilt screen still knows the row tapped.
		TestApp.rotate(pick);
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The NPI number and first name come from the server's match, not from the form, which was
		// given only the last name.
		assertEquals("1234567890", doctor("Berger").getNpiNumber());
		assertEquals("Anna", doctor("Berger").getFirstName());
		// The add form, given a doctor to edit, keeps the state and NPI number it does not show.
		AddDoctorActivity edit = TestApp.open(new Intent(home, AddDoctorActivity.class).putExtra("doctorEntity", doctor("Berger")));
		type(edit, R.id.add_doctor_phone_edt, "555-0199");
		edit.findViewById(R.id.add_doctor_save_btn).performClick();
		assertEquals("555-0199", doctor("Berger").getPhone());
		// The edit form leaves these fields as they were.
		assertEquals("1234567890", doctor("Berger").getNpiNumber());
		assertEquals("CA", doctor("Berger").getState());
		// The list marks the verified doctor only (sorted by last name: Berger, House).
		ListView doctors = (ListView) TestApp.<MyDoctorsActivity>open(myDoctors).findViewById(R.id.my_doctors_lst);
		// Row 0 is Berger and row 1 is the profile's doctor, in last-name order. Only the
		// server-verified row shows the badge.
		assertEquals(View.VISIBLE, doctors.getAdapter().getView(0, null, doctors).findViewById(R.id.cell_my_doctors_verified_img).getVisibility());
		assertEquals(View.INVISIBLE, doctors.getAdapter().getView(1, null, doctors).findViewById(R.id.cell_my_doctors_verified_img).getVisibility());
	}

	@Test
	public void searchNeedsLastNameAndStateAndNoMatchOffersRetryOrSaveAnyway() throws Exception {
		home("CA");
		// An empty last name triggers the required-fields message. So does a name with no state,
		// two lines below.
		final SearchDoctorActivity search = search(DoctorQuestionJobsTest.<SearchDoctorActivity>addDoctor(myDoctors()), "", "Texas");
		assertEquals(search.getString(R.string.search_doctor_required_fields_dialog), shadowOf(TestApp.dialog()).getMessage().toString());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		search(search, "Nobody", null);
		assertEquals(search.getString(R.string.search_doctor_required_fields_dialog), shadowOf(TestApp.dialog()).getMessage().toString());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The negative button, retry, saves nothing and keeps the screen open.
		noMatch(search(search, "Nobody", "Texas"), DialogInterface.BUTTON_NEGATIVE);
		assertNull(doctor("Nobody"));
		assertFalse(search.isFinishing());
		// The positive button, save anyway, stores the doctor with the state abbreviation "TX" and
		// an empty NPI number, then finishes the screen.
		noMatch(search(search, "Nobody", "Texas"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("TX", doctor("Nobody").getState());
		assertEquals("", doctor("Nobody").getNpiNumber());
		assertTrue(search.isFinishing());
	}

	/** Waits for the no-match dialog ("save anyway" or "retry") and presses a button. */
	private static void noMatch(final SearchDoctorActivity search, int button) {
		final String message = search.getString(R.string.search_doctor_delete_dialog_msg);
		// String.valueOf guards against a dialog with no message. Only the no-match text counts,
		// so an earlier dialog does not satisfy the wait.
		TestApp.settle(() -> TestApp.dialog() != null && message.equals(String.valueOf(shadowOf(TestApp.dialog()).getMessage())));
		TestApp.click(TestApp.dialog(), button);
	}

	@Test
	public void aNonUsUserAddsADoctorWithALastName() throws Exception {
		home("--");
		AddDoctorActivity add = addDoctor(myDoctors());
		type(add, R.id.add_doctor_first_name_edt, "Ines");
		add.findViewById(R.id.add_doctor_save_btn).performClick();
		assertEquals(add.getString(R.string.add_doctor_required_fields_dialog), shadowOf(TestApp.dialog()).getMessage().toString());
		// The first save, with no last name, stores nothing: only the profile's doctor remains.
		assertEquals(1, EntityStorage.getInstance(add).getDoctorEntities().size());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		type(add, R.id.add_doctor_last_name_edt, "Moreau");
		type(add, R.id.add_doctor_email_edt, "moreau@clinic.example");
		add.findViewById(R.id.add_doctor_save_btn).performClick();
		DoctorEntity saved = doctor("Moreau");
		assertEquals("Ines", saved.getFirstName());
		assertEquals("moreau@clinic.example", saved.getEmail());
		// A doctor added by a non-US user gets an empty state and NPI number.
		assertEquals("", saved.getState());
		assertEquals("", saved.getNpiNumber());
		assertTrue(add.isFinishing());
	}

	@Test
	public void aDoctorsPageEditsContactsAndDeletes() throws Exception {
		home("CA");
		Intent myDoctors = myDoctors();
		MyDoctorsActivity list = TestApp.open(myDoctors);
		ListView doctors = (ListView) list.findViewById(R.id.my_doctors_lst);
		// Row 0 is the profile's doctor, the only one stored.
		doctors.performItemClick(null, 0, 0);
		DoctorPageActivity page = TestApp.open(TestApp.next(list));
		page.findViewById(R.id.doctor_page_edit_btn).performClick();
		EditDoctorActivity edit = TestApp.open(TestApp.next(page));
		type(edit, R.id.edit_doctor_email_edt, "house@clinic.example");
		type(edit, R.id.edit_doctor_phone_edt, "555-0100");
		edit.findViewById(R.id.edit_doctor_save_btn).performClick();
		assertEquals("555-0100", doctor("House").getPhone());

		// The list is reopened so the doctor page shows the edited contacts.
		list = TestApp.open(myDoctors);
		((ListView) list.findViewById(R.id.my_doctors_lst)).performItemClick(null, 0, 0);
		page = TestApp.open(TestApp.next(list));
		page.findViewById(R.id.doctor_page_email_txt).performClick();
		Intent mail = TestApp.next(page);
		// The email tap wraps a SENDTO mailto intent in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("mailto:house@clinic.example", send.getDataString());
		page.findViewById(R.id.doctor_page_phone_txt).performClick();
		Intent dial = TestApp.next(page);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0100", dial.getDataString());

		page.findViewById(R.id.doctor_page_delete_btn).performClick();
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(doctor("House"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void aQuestionMovesFromPendingToAnsweredAndReachesTheServer() throws Exception {
		home("CA");
		final QuestionActivity questions = TestApp.open(tapHome(0, R.id.btn_feature_6, R.id.txv_feature_6, R.string.question_for_doctor));
		final ListView pending = (ListView) questions.findViewById(R.id.question_list);
		questions.findViewById(R.id.question_txt_Add).performClick();
		((EditText) TestApp.dialog().findViewById(R.id.edt_question_value)).setText("  Can I travel?  ");
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, pending.getAdapter().getCount());
		QuestionLogEntity question = (QuestionLogEntity) EntityStorage.getInstance(questions).getAllPendingQuestionEntities().get(0);
		assertEquals("Can I travel?", question.getQuestion());

		pending.performItemClick(null, 0, 0);
		assertEquals("Can I travel?", ((EditText) TestApp.dialog().findViewById(R.id.edt_question_value)).getText().toString());
		((EditText) TestApp.dialog().findViewById(R.id.edt_question_answer)).setText("Yes, with your medication.");
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Once given an answer, the question leaves the pending list.
		assertEquals(0, pending.getAdapter().getCount());

		questions.findViewById(R.id.answered_question).performClick();
		AnsweredActivity answered = TestApp.open(TestApp.next(questions));
		ListView list = (ListView) answered.findViewById(R.id.answered_question_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Can I travel?", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.question_txt_value)).getText().toString());
		// The sync after the edit brought the answered question to the server.
		TestApp.settle(() -> "answered".equals(serverQuestionState(questions)));

		// A rotation keeps the question being edited: cleared on Answered, it is pending again, then answered anew.
		list.performItemClick(null, 0, 0);
		// Rotating with the edit dialog open must keep the question being edited.
		TestApp.rotate(answered);
		((EditText) TestApp.dialog().findViewById(R.id.edt_question_answer)).setText("");
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Reopened from the same intent, the pending list shows the question again.
		QuestionActivity again = TestApp.open(questions.getIntent());
		((ListView) again.findViewById(R.id.question_list)).performItemClick(null, 0, 0);
		TestApp.rotate(again);
		((EditText) TestApp.dialog().findViewById(R.id.edt_question_answer)).setText("Only with it.");
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Only with it.", ((QuestionLogEntity) EntityStorage.getInstance(again).getAllAnsweredQuestionEntities().get(0)).getAnswer());
	}

	/** The state of the account's one hae_question row on the server (a sync asking for every row since 0). */
	private static String serverQuestionState(Activity ctx) {
		android.content.SharedPreferences pref = ctx.getSharedPreferences("general_pref", 0);
		HashMap<String, Object> data = new HashMap<String, Object>();
		// A last-sync time of 0 with no tables sends no changes and asks for every row.
		data.put("server_time_at_last_sync", 0L);
		data.put("tables", new HashMap<String, Object>());
		HashMap<?, ?> reply = (HashMap<?, ?>) new RestClientFacade(AddressConstants.SERVER_URL, ctx)
				.synchronizeSendingChanges(data, pref.getString("session_name", ""), pref.getString("session_id", ""));
		Object[] rows = (Object[]) ((HashMap<?, ?>) reply.get("tables")).get("hae_question");
		// Returns null when the reply has no hae_question rows. Otherwise it returns the state of
		// the first row.
		return rows == null ? null : (String) ((HashMap<?, ?>) rows[0]).get("state");
	}
}
