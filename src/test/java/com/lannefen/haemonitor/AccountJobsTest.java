/*
 * Drives the app under Robolectric from its first screen, with the activities, the shared
 * "general_pref" preferences, the local database and the server at AddressConstants.SERVER_URL all
 * real. Connectivity is switched off by clearing the shadow's active network, and stored
 * preferences are edited directly to reach states such as an expired grace period or a lost
 * session. Background work is awaited with TestApp.settle, which takes a condition that the work
 * must make true. Tests create fresh accounts from System.nanoTime, so runs against the same
 * server do not collide.
 */
package com.lannefen.haemonitor;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lannefen.haemonitor.TestApp.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lannefen.haemonitor.database.DatabaseConnection;
import com.lannefen.haemonitor.database.SqliteDatabase;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.server.AddressConstants;
import com.lannefen.haemonitor.server.RestClientFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** Launch and routing, register, log in, app lock, tabs and Home, session renewal: from the start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The same application, and so the same preferences and database, that the activities under
	 * test use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file the app keeps its session, lock and offline state in; the tests edit it to set up
	 * each case.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("general_pref", 0);
	/**
	 * Its shadow turns the network off and on, which is what ConnectionUtil checks.
	 */
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	@Test
	public void unregisteredAndOfflineMayGoOnForSevenDaysThenNeedsAConnection() throws Exception {
		// No active network makes the app treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		HAEMonitor main = TestApp.launch();
		// The first offline launch grants seven days and, once confirmed, goes on to the tabs.
		assertEquals(app.getString(R.string.no_connection_days_msg, "7"), message());
		TestApp.click(TestApp.dialog(), BUTTON_POSITIVE);
		assertEquals(TabApplicationActivity.class.getName(), TestApp.next(main).getComponent().getClassName());
		// Backdates the first offline launch by 7 * 86400000 = 604800000 ms, exactly seven days,
		// so this launch is past the allowance.
		pref.edit().putLong("first_no_connection", System.currentTimeMillis() - 7 * 86400000L).commit();
		main = TestApp.launch();
		assertEquals(app.getString(R.string.connection_required_msg), message());
		TestApp.click(TestApp.dialog(), BUTTON_POSITIVE);
		// Confirming the connection-required message ends the start screen instead of going on.
		assertTrue(main.isFinishing());
	}

	@Test
	public void registrationChecksItsFieldsAndShowsTheTermsTheServerSent() throws Exception {
		HAEMonitor main = TestApp.launch();
		main.findViewById(R.id.btn_register_now).performClick();
		final RegistrationActivity registration = TestApp.open(TestApp.next(main));
		// Each fill departs from a valid entry in a single way, so each message is tied to one
		// check: empty password, mismatched address, unticked box, malformed address.
		fill(registration, "ada@mail.example", "ada@mail.example", "", true);
		assertEquals(app.getString(R.string.complete_fields), message());
		fill(registration, "ada@mail.example", "eve@mail.example", "secret", true);
		assertEquals(app.getString(R.string.email_mismatch), message());
		fill(registration, "ada@mail.example", "ada@mail.example", "secret", false);
		assertEquals(app.getString(R.string.check_terms_check_box), message());
		fill(registration, "ada@mail", "ada@mail", "secret", true);
		assertEquals(app.getString(R.string.insert_correct_email), message());
		// The terms button becomes usable only after the terms have arrived, so the test waits for
		// that first.
		TestApp.settle(() -> registration.findViewById(R.id.btn_terms).isEnabled());
		registration.findViewById(R.id.btn_terms).performClick();
		TermsOfServiceActivity terms = TestApp.open(TestApp.next(registration));
		String url = shadowOf((WebView) terms.findViewById(R.id.terms_web_view)).getLastLoadedUrl();
		// The first eight characters of the URL are cut to leave a path Files can read, and the
		// loaded page must be the terms text.
		assertTrue(new String(Files.readAllBytes(Paths.get(url.substring(8)))).contains("<h1>Terms of Service</h1>"));
	}

	@Test
	public void registrationThanksSyncsOpensTheTabsAndTakesTheEmail() throws Exception {
		String email = TestApp.register();
		boolean thanked = false;
		// Other dialogs may be shown after the thanks message, so every shown dialog is searched
		// rather than only the latest.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			thanked |= d instanceof AlertDialog && app.getString(R.string.thanks_for_register).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		assertTrue(thanked);
		assertEquals(email, EntityStorage.getInstance(app).getUserInfoEntity().getEmail());
		assertEquals(TabApplicationActivity.class.getName(), TestApp.tabs.getComponent().getClassName());
		// After registering, a fresh launch goes straight to the tabs.
		assertEquals(TabApplicationActivity.class.getName(), TestApp.next(TestApp.launch()).getComponent().getClassName());
		// Registering the same address again from a new screen must get the server's refusal.
		fill(Robolectric.buildActivity(RegistrationActivity.class).setup().get(), email, email, "other", true);
		TestApp.settle(() -> ("The e-mail address " + email + " is already registered.").equals(message()));
	}

	@Test
	public void logInTakesTheServersAnswerThenSyncsAndOpensTheTabs() throws Exception {
		HAEMonitor main = TestApp.launch();
		// nanoTime gives each run an address that the server has not seen.
		String email = "login" + System.nanoTime() + "@mail.example";
		// The account is made straight through the facade, so the log-in screen is what gets
		// tested.
		new RestClientFacade(AddressConstants.SERVER_URL, app).enrolmentNew(email, "secret");
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Offline, logging in gives the grace-period message rather than asking the server.
		LoginActivity login = logIn(main, email, "secret");
		assertEquals(app.getString(R.string.no_connection_days_msg, "7"), message());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		final LoginActivity online = logIn(main, email, "wrong");
		// Online, a wrong password shows the server's refusal, and the screen stays open for
		// another try.
		TestApp.settle(() -> "Wrong e-mail address or password.".equals(message()));
		((EditText) online.findViewById(R.id.password_edit)).setText("secret");
		online.findViewById(R.id.btn_save).performClick();
		TestApp.settle(online::isFinishing);
		// The screen closed only after logIn returned, so its result is passed back by hand here.
		shadowOf(main).receiveResult(request, shadowOf(online).getResultCode(), null);
		final Intent[] tabs = new Intent[1];
		// The array lets the lambda keep the intent it found while the loop waits for the tabs to
		// start.
		TestApp.settle(() -> (tabs[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(TabApplicationActivity.class.getName(), tabs[0].getComponent().getClassName());
		assertEquals(email, EntityStorage.getInstance(app).getUserInfoEntity().getEmail());
	}

	@Test
	public void theStartAsksForThePasswordAndLoopsOnAWrongOne() throws Exception {
		TestApp.register();
		// With the lock on, the start screen asks for the password before it opens anything.
		pref.edit().putBoolean("password_enabled", true).commit();
		HAEMonitor main = TestApp.launch();
		assertNull(shadowOf(main).getNextStartedActivity());
		unlock("guess");
		assertEquals(app.getString(R.string.wrong_password), message());
		TestApp.click(TestApp.dialog(), BUTTON_POSITIVE);
		// The password set during registration opens the app after the wrong guess was dismissed.
		unlock("secret");
		assertEquals(TabApplicationActivity.class.getName(), TestApp.next(main).getComponent().getClassName());
	}

	@Test
	public void theTabsSyncOnResumeHomeShowsTheLastLogAndCommunityTheNotifications() throws Exception {
		TestApp.register();
		// Saved locally before the tabs open, so the first sync uploads it and Home reports it as
		// the last log.
		StressLogEntity stress = new StressLogEntity(new EntityKey());
		stress.setDate(new Date());
		stress.setLevel(3);
		EntityStorage.getInstance(app).save(stress);
		// Baseline sync time; a later sync must raise it.
		final long firstSync = lastSync();
		ActivityController<TabApplicationActivity> controller = Robolectric.buildActivity(TabApplicationActivity.class, TestApp.tabs).setup();
		final TabApplicationActivity tabs = controller.get();
		TabWidget widget = tabs.getTabWidget();
		// The tabs are expected in this order, checked by title.
		String[] titles = { app.getString(R.string.str_tab_home), app.getString(R.string.str_tab_mystatus), app.getString(R.string.str_tab_medications), app.getString(R.string.community), app.getString(R.string.settings) };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) widget.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		final HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		final TextView lastLog = (TextView) home.findViewById(R.id.txt_last_log);
		// Both a new sync and the Home text for the stress log must appear.
		TestApp.settle(() -> lastSync() > firstSync && lastLog.getText().toString().equals(app.getString(R.string.logged) + " " + app.getString(R.string.stress)));
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(R.id.awesomepager);
		assertEquals(2, pager.getAdapter().getCount());
		final long secondSync = lastSync();
		// A post from another account gives this user a community notification to pick up.
		postAsAnotherUser();
		// Resuming the tabs triggers another sync, after which the Community tab's icon must be
		// the notifications drawable.
		controller.pause().resume();
		// Child 3 is the Community tab, and its first child is the icon.
		final ImageView community = (ImageView) ((android.view.ViewGroup) widget.getChildAt(3)).getChildAt(0);
		TestApp.settle(() -> lastSync() > secondSync && shadowOf(community.getDrawable()).getCreatedFromResId() == R.drawable.socialize_notifications_tab);
	}

	@Test
	public void aSyncAnswered401LogsInAgainSilentlyAndSyncsAgain() throws Exception {
		TestApp.register();
		// A session id the server will refuse, so the sync must log in again and store a new one.
		pref.edit().putString("session_id", "expired").commit();
		final long firstSync = lastSync();
		TestApp.open(TestApp.tabs);
		// Both a new session id and a completed sync prove the retry went through.
		TestApp.settle(() -> !pref.getString("session_id", "expired").equals("expired") && lastSync() > firstSync);
	}

	/**
	 * Sets all four registration fields and submits, the same for every check.
	 */
	private static void fill(RegistrationActivity registration, String email, String confirm, String password, boolean ticked) {
		((EditText) registration.findViewById(R.id.email_edit)).setText(email);
		((EditText) registration.findViewById(R.id.confirm_email_edit)).setText(confirm);
		((EditText) registration.findViewById(R.id.password_edit)).setText(password);
		((CheckBox) registration.findViewById(R.id.cbx_tu_pp)).setChecked(ticked);
		registration.findViewById(R.id.btn_save).performClick();
	}

	/** Opens Log in from the start screen, sends the credentials and, when it closed, hands its result back. */
	private LoginActivity logIn(HAEMonitor main, String email, String password) throws Exception {
		main.findViewById(R.id.btn_log_in).performClick();
		// Kept in the field so the result can be handed back against the same request later.
		request = TestApp.next(main);
		LoginActivity login = TestApp.open(request);
		((EditText) login.findViewById(R.id.email_edit)).setText(email);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.btn_save).performClick();
		// Passes the result on only when the screen closed during the click; otherwise the caller
		// does it later.
		if (login.isFinishing()) {
			shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
		}
		return login;
	}

	/**
	 * The last Log in intent started from the start screen, shared by logIn and the log-in test.
	 */
	private Intent request;

	private static void unlock(String password) {
		// The password prompt, which is expected to be the dialog on screen.
		AlertDialog prompt = TestApp.dialog();
		((EditText) prompt.findViewById(R.id.edt_password_protection)).setText(password);
		TestApp.click(prompt, BUTTON_POSITIVE);
	}

	/**
	 * Reads the server time of the last sync, which rises only when a sync completes.
	 */
	private long lastSync() {
		SQLiteDatabase db = DatabaseConnection.getInstance().openDatabase(SqliteDatabase.getInstance(app));
		try {
			Cursor c = db.rawQuery("SELECT server_time_at_last_sync FROM hae_application_info", null);
			// The info table is expected to have a row by now.
			c.moveToFirst();
			long time = c.getLong(0);
			c.close();
			return time;
		} finally {
			// Passes true because the read only queries and changes nothing.
			DatabaseConnection.getInstance().closeDatabase(db, true);
		}
	}

	/** Another account writes a community post, through the app's own client under preferences of its own. */
	private void postAsAnotherUser() {
		// Prefixes every preference name, so the other account's session never overwrites the
		// app's own in general_pref.
		Context other = new ContextWrapper(app) {
			@Override
			public SharedPreferences getSharedPreferences(String name, int mode) {
				return super.getSharedPreferences("other_" + name, mode);
			}
		};
		// The facade built with the wrapped context, so it reads the other account's preferences.
		RestClientFacade server = new RestClientFacade(AddressConstants.SERVER_URL, other);
		String email = "other" + System.nanoTime() + "@mail.example";
		server.enrolmentNew(email, "secret");
		HashMap<Object, Object> session = server.enrolmentLogin(email, "secret");
		// The session from logging in is stored where the facade reads it, under the prefixed
		// name.
		other.getSharedPreferences("general_pref", 0).edit().putString("session_name", (String) session.get("session_name")).putString("session_id", (String) session.get("session_id")).commit();
		// A plain text post with no sections, tags or value; it must be accepted for the
		// notification to exist.
		assertTrue(server.createCommunityPost("Hello", new ArrayList<String>(), new ArrayList<String>(), "post", "text", null));
	}
}
