/*
 * Drives the settings screen, the Home reminders, terms, help and push registration through
 * Robolectric, with TestApp launching the tabbed home, clicking dialogs and waiting for background
 * work. Each test starts from TestApp.home() or TestApp.launch() and acts on views found by id. It
 * then checks the outcome in a dialog message, a toast, a started intent, the "general_pref"
 * shared preferences or the stored user entity. Leaving the settings tab for Home is the step that
 * makes the app check and save the profile. The server helper posts to the server directly with
 * the session cookie saved in those preferences, so it only gets a session's reply after a login
 * has stored one.
 */
package com.lannefen.haemonitor;

import static com.lannefen.haemonitor.TestApp.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.server.AddressConstants;
import com.lannefen.haemonitor.server.RestClientFacade;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

/** Settings and profile, terms, help, the how-to video and push registration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Before the profile is complete, the first Home button opens a dialog instead of its feature.
	 * That dialog's positive button leads to a screen with the first-name marker visible. After
	 * completeProfile, the same button starts LogAttackActivity.
	 */
	@Test
	public void requiredSettingsGateHomeButtonsUntilProfileAndDoctorAreThere() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		button(home, 0, R.id.btn_feature_1).performClick();
		assertEquals(home.getString(R.string.required_settings_dialog_msg), message());
		// The positive button starts the required-settings screen, which TestApp.open creates so
		// its views can be read.
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		Activity required = TestApp.open(TestApp.next(tabs));
		assertEquals(View.VISIBLE, required.findViewById(R.id.firstname_required_txv).getVisibility());

		// With the profile filled in, the gate lets the button through, and the next started
		// intent names the log-attack screen.
		TestApp.completeProfile(home);
		button(home, 0, R.id.btn_feature_1).performClick();
		assertEquals(LogAttackActivity.class.getName(), TestApp.next(tabs).getComponent().getClassName());
	}

	/**
	 * Enters a zip with letters, a birth date ten years back and diagnosis item 3, which asks for
	 * extra text. It then checks what the settings keep after the tab is left.
	 */
	@Test
	public void zipOtherDiagnosisAndAgeChecksRefuseBadInput() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		SettingsActivity settings = settings(tabs);
		type(settings, R.id.setting_edit_zip, "12ab");

		// Ten years before today is refused: the picker's positive button brings up the age-limit
		// reminder, and no birth date is stored.
		Calendar young = Calendar.getInstance();
		young.add(Calendar.YEAR, -10);
		pickDate(settings, R.id.setting_dob, young);
		assertEquals(settings.getString(R.string.age_limit_reminder_msg), message());

		settings.findViewById(R.id.setting_diagnosis).performClick();
		// Confirming item 3 with no other text yet shows the required-text message. Once that is
		// dismissed, the text field in the dialog then shown is filled and confirmed.
		shadowOf(TestApp.dialog()).clickOnItem(3);
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.diagnosis_other_required_msg), message());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		((EditText) TestApp.dialog().findViewById(R.id.diagnosed_other)).setText("Acquired angioedema");
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);

		// Moving to Home triggers the save. The zip is refused with a toast and stays unset, while
		// the diagnosis is stored as Other with its text.
		tabs.getTabHost().setCurrentTab(0);
		assertEquals("Invalid Zip Code", ShadowToast.getTextOfLatestToast());
		UserInfoEntity user = EntityStorage.getInstance(settings).getUserInfoEntity();
		// Both null and an empty string count as "not saved".
		assertTrue(user.getZip() == null || user.getZip().isEmpty());
		assertNull(user.getBirthdate());
		assertEquals("Other", user.getDiagnosis());
		assertEquals("Acquired angioedema", user.getDiagnosedOther());
	}

	/**
	 * Fills in every profile field, leaves the tab, and polls the server until its copy of the
	 * user row has the new first name.
	 */
	@Test
	public void profileSavedOnLeavingIsSyncedToTheServer() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		SettingsActivity settings = settings(tabs);
		type(settings, R.id.setting_edit_firstname, "Ada");
		type(settings, R.id.setting_edit_lastname, "Lane");
		settings.findViewById(R.id.setting_radio_female).performClick();
		Calendar born = Calendar.getInstance();
		born.set(1980, Calendar.MAY, 17);
		pickDate(settings, R.id.setting_dob, born);
		settings.findViewById(R.id.setting_diagnosis).performClick();
		shadowOf(TestApp.dialog()).clickOnItem(0);
		type(settings, R.id.setting_edit_street, "1 Main St");
		type(settings, R.id.setting_edit_city, "Toronto");
		// A Canadian postal code, kept as typed once the country is not the US.
		type(settings, R.id.setting_edit_zip, "M5V 2T6");
		// Picking a state sets the country to the United States. Picking a country afterwards sets
		// the state to its outside-the-US value. Because the state is chosen first, the final
		// country is not the US and the zip is kept.
		settings.findViewById(R.id.setting_state).performClick();
		shadowOf(TestApp.dialog()).clickOnItem(5);
		assertEquals("United States", ((TextView) settings.findViewById(R.id.setting_txt_country_value)).getText().toString());
		settings.findViewById(R.id.setting_country).performClick();
		shadowOf(TestApp.dialog()).clickOnItem(38);
		assertEquals("Outside the US", ((TextView) settings.findViewById(R.id.setting_txt_state_value)).getText().toString());
		// Checking "none" after another medication box unchecks that box.
		settings.findViewById(R.id.meds_survey_cinryze_cbx).performClick();
		settings.findViewById(R.id.meds_survey_none_cbx).performClick();
		assertFalse(((CheckBox) settings.findViewById(R.id.meds_survey_cinryze_cbx)).isChecked());

		tabs.getTabHost().setCurrentTab(0);
		// The one-element array lets the lambda pass the last fetched row out to the assertions
		// below.
		final JSONObject[] row = new JSONObject[1];
		// Polls the sync endpoint until the first hae_user_info row carries the typed first name.
		// The assertions show the outside-the-US state goes over as "--" and the zip unchanged.
		TestApp.settle(() -> "Ada".equals((row[0] = server(settings, "js-api/sync/perform").optJSONObject("tables").optJSONArray("hae_user_info").optJSONObject(0)).optString("firstname")));
		assertEquals("female", row[0].getString("gender"));
		assertEquals("--", row[0].getString("state"));
		assertEquals("M5V 2T6", row[0].getString("zip"));
		assertEquals("HAE type I", row[0].getString("diagnosis"));

		// With this profile saved, the first Home button shows the new-features variant of the
		// required-settings message.
		HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		button(home, 0, R.id.btn_feature_1).performClick();
		assertEquals(home.getString(R.string.required_settings_dialog_new_features_msg), message());
	}

	/**
	 * Toggling push twice starts a registration service intent. A registration broadcast then
	 * stores the id, a later sync marks it sent and the server's device record holds it, and an
	 * "unregistered" broadcast clears it.
	 */
	@Test
	public void pushToggleRegistersAndTheIdGoesToTheServerWithTheNextSync() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		SettingsActivity settings = settings(tabs);
		ShadowApplication app = shadowOf(settings.getApplication());
		View push = settings.findViewById(R.id.setting_toggle_push_not);
		push.performClick();
		// Services started by the first click are discarded, so the next started service comes
		// from the second click.
		app.clearStartedServices();
		push.performClick();
		Intent register = app.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());

		// Mode 0 is MODE_PRIVATE. This is the same preferences file the app writes the id and its
		// sent flag to.
		SharedPreferences pref = settings.getSharedPreferences("general_pref", 0);
		broadcast(settings, "registration_id", "push-id-7");
		assertEquals("push-id-7", pref.getString("c2dm_registration_id", null));
		// Leaving settings lets a sync run. settle waits until the app flags the id as sent before
		// the server is asked for it.
		tabs.getTabHost().setCurrentTab(0);
		TestApp.settle(() -> pref.getBoolean("c2dm_registration_id_sended", false));
		assertEquals("push-id-7", server(settings, "js-api/device").optString("registration_id"));

		// The same broadcast action with an "unregistered" extra removes the stored id.
		broadcast(settings, "unregistered", "com.lannefen.haemonitor");
		assertNull(pref.getString("c2dm_registration_id", null));
	}

	/**
	 * Logs a freshly enrolled account in from the launcher and waits until a terms version is
	 * stored. It then answers the terms reminder and, later, the new-terms reminder that Home
	 * shows.
	 */
	@Test
	public void termsAcceptedThroughTheHomeReminders() throws Exception {
		HAEMonitor main = TestApp.launch();
		// nanoTime makes the address unique, so enrolling does not clash with accounts left on the
		// server by earlier runs.
		String email = "terms" + System.nanoTime() + "@mail.example";
		// Enrols directly through RestClientFacade, so the login screen has an account to accept.
		new RestClientFacade(AddressConstants.SERVER_URL, main).enrolmentNew(email, "secret");
		main.findViewById(R.id.btn_log_in).performClick();
		Intent request = TestApp.next(main);
		LoginActivity login = TestApp.open(request);
		type(login, R.id.email_edit, email);
		type(login, R.id.password_edit, "secret");
		login.findViewById(R.id.btn_save).performClick();
		TestApp.settle(login::isFinishing);
		// Robolectric does not pass results between activities by itself, so the login's result
		// code is handed to the launcher by hand. The launcher then starts the tabs.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
		final Intent[] next = new Intent[1];
		TestApp.settle(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		TabApplicationActivity tabs = TestApp.open(next[0]);
		SharedPreferences pref = tabs.getSharedPreferences("general_pref", 0);
		// Waits until the terms version turns positive, then shows Home with the terms reminder.
		TestApp.settle(() -> pref.getInt("TermsFilesVersion", 0) > 0);

		home(tabs);
		assertEquals(tabs.getString(R.string.terms_dialog_msg), message());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		Activity terms = TestApp.open(TestApp.next(tabs));
		terms.findViewById(R.id.terms_accept_btn).performClick();
		assertTrue(pref.getBoolean("TermsAccepted", false));

		// Waits until the stored time for the new-terms reminder has passed, so the next Home
		// display shows it.
		TestApp.settle(() -> System.currentTimeMillis() > pref.getLong("WhenShowNewTerms", 0));
		home(tabs);
		assertEquals(tabs.getString(R.string.new_terms_dialog_msg), message());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		Activity other = TestApp.open(TestApp.next(tabs));
		// The privacy text opens a VIEW intent; the done button then records acceptance.
		other.findViewById(R.id.registration_i_agree_privacy_txt).performClick();
		assertEquals(Intent.ACTION_VIEW, TestApp.next(other).getAction());
		other.findViewById(R.id.btn_done).performClick();
		assertTrue(pref.getBoolean("NewTermsAccepted", false));
	}

	/**
	 * The how-to video dialog appears on the first Home display. Its positive button and the ninth
	 * feature button on page 0 open the same address. Page 1's first button leads to help, whose
	 * mail button wraps the mail intent as EXTRA_INTENT.
	 */
	@Test
	public void videoLinkAndHelpMailOpen() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		assertEquals(home.getString(R.string.watch_how_to_use_dialog_msg), message());
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent video = TestApp.next(tabs);
		assertTrue(video.getDataString().contains("youtube.com/watch"));
		button(home, 0, R.id.btn_feature_9).performClick();
		assertEquals(video.getData(), TestApp.next(tabs).getData());

		button(home, 1, R.id.btn_feature_1).performClick();
		Activity help = TestApp.open(TestApp.next(tabs));
		help.findViewById(R.id.btn_help_page).performClick();
		Intent mail = TestApp.next(help).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(help.getString(R.string.help_email_subject, help.getString(R.string.app_name)), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body carries Build.MODEL.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));
	}

	/**
	 * Tab 4 holds SettingsActivity; switching to it makes it current so its views can be used at
	 * once.
	 */
	private static SettingsActivity settings(TabApplicationActivity tabs) {
		tabs.getTabHost().setCurrentTab(4);
		return (SettingsActivity) tabs.getCurrentActivity();
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Home shown again: its reminders are made anew. */
	private static void home(TabApplicationActivity tabs) {
		// Tab 1 is only a detour: Home must be shown anew to rebuild its reminders, and staying on
		// tab 0 would not do that.
		tabs.getTabHost().setCurrentTab(1);
		tabs.getTabHost().setCurrentTab(0);
	}

	/** The push service's answer to a registration request. */
	private static void broadcast(Activity activity, String extra, String value) {
		// Idling the main looper lets the registered receiver handle the broadcast before the
		// caller reads preferences.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickDate(Activity activity, int field, Calendar date) {
		// The click opens a DatePickerDialog. updateDate fills it with the calendar's zero-based
		// month, and the positive button commits the date.
		activity.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) TestApp.dialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		TestApp.click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** The button of a Home page (0 or 1); both pages share one layout. */
	private static View button(HomeActivity home, int page, int id) {
		// The pager's children are not assumed to be in page order. The page is found by the text
		// of its first feature label: the log-attack label for page 0, the help label for any
		// other number. An AssertionError is thrown if no child matches.
		ViewPager pager = (ViewPager) home.findViewById(R.id.awesomepager);
		pager.setCurrentItem(page);
		String label = home.getString(page == 0 ? R.string.log_attack_btn : R.string.help);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View table = pager.getChildAt(i);
			if (label.equals(((TextView) table.findViewById(R.id.txv_feature_1)).getText().toString())) {
				return table.findViewById(id);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** The server's reply to this session's POST of the path with an empty sync. */
	private static JSONObject server(Activity activity, String path) {
		// Posts a form field "data" holding an empty sync_data object and parses the whole reply
		// as one JSON object.
		try {
			SharedPreferences pref = activity.getSharedPreferences("general_pref", 0);
			URLConnection c = new URL(AddressConstants.SERVER_URL + path).openConnection();
			// The cookie pairs the session name and session id that the app saved at login.
			c.setRequestProperty("Cookie", pref.getString("session_name", "") + "=" + pref.getString("session_id", ""));
			// With output enabled, the connection sends a POST once the body is written.
			c.setDoOutput(true);
			c.getOutputStream().write(("data=" + URLEncoder.encode("{\"sync_data\":\"{}\"}", "UTF-8")).getBytes());
			return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			// Checked exceptions become unchecked, so the lambdas passed to settle can call this
			// helper.
			throw new RuntimeException(e);
		}
	}
}
