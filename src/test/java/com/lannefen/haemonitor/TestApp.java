package com.lannefen.haemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannefen.haemonitor.datamodel.CommunityPost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives the app as a user does, from its own start, against the replacement server (TestServer).
 */
public final class TestApp {

	private static int accounts;

	private TestApp() {
	}

	/** The launcher as a device runs it: SplashScreen, its one-second handler, then HAEMonitor. */
	public static HAEMonitor launch() {
		TestServer.start();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return Robolectric.buildActivity(HAEMonitor.class, next(splash)).setup().get();
	}

	/** The Intent the activity started last (fails when it started none). */
	public static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(activity + " started no activity");
		}
		return intent;
	}

	/** Starts the activity an Intent names, through its whole life up to resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A rotation: the activity's state is saved, it is destroyed, and a new one is made from that state. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T rotate(T activity) {
		Bundle state = new Bundle();
		Instrumentation device = new Instrumentation();
		device.callActivityOnSaveInstanceState(activity, state);
		device.callActivityOnDestroy(activity);
		return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
	}

	/** Runs the main looper, with the background tasks it waits for, until the condition holds. */
	public static void settle(BooleanSupplier until) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (until.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The dialog shown last, when it is an AlertDialog still showing. */
	public static AlertDialog dialog() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The message of the dialog showing, or null when none shows. */
	public static String message() {
		AlertDialog dialog = dialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a fresh account on the Register screen from the start; returns its e-mail. */
	public static String register() throws Exception {
		HAEMonitor main = launch();
		main.findViewById(R.id.btn_register_now).performClick();
		Intent request = next(main);
		final RegistrationActivity registration = open(request);
		// A "+" in it, as many real addresses have.
		String email = "user" + System.nanoTime() + "+" + (++accounts) + "@mail.example";
		((EditText) registration.findViewById(R.id.email_edit)).setText(email);
		((EditText) registration.findViewById(R.id.confirm_email_edit)).setText(email);
		((EditText) registration.findViewById(R.id.password_edit)).setText("secret");
		((CheckBox) registration.findViewById(R.id.cbx_tu_pp)).setChecked(true);
		// As a user would, once the terms are fetched: the fetch stores the acceptance it sent.
		settle(() -> registration.findViewById(R.id.btn_terms).isEnabled());
		registration.findViewById(R.id.btn_save).performClick();
		settle(() -> dialog() != null && registration.getSharedPreferences("general_pref", 0).getBoolean("user_registered", false));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(main).receiveResult(request, shadowOf(registration).getResultCode(), null);
		final Intent[] tabs = new Intent[1];
		settle(() -> (tabs[0] = shadowOf(main).getNextStartedActivity()) != null);
		TestApp.tabs = tabs[0];
		return email;
	}

	/** What HAEMonitor started last in register(): the tabs, after the first sync. */
	public static Intent tabs;

	/** Fills the profile fields and the doctor that SettingsActivity.needRequiredSettings asks for. */
	public static void completeProfile(android.content.Context ctx) {
		EntityStorage storage = EntityStorage.getInstance(ctx);
		com.lannefen.haemonitor.datamodel.UserInfoEntity user = storage.getUserInfoEntity();
		user.setFirstname("Ada");
		user.setLastname("Lane");
		user.setGender("female");
		user.setBirthdate(new java.util.Date(315532800000L));
		user.setDiagnosis("HAE type I");
		user.setStreet("1 Main St");
		user.setCity("Springfield");
		user.setState("CA");
		user.setCountry("US");
		user.setZip("94107");
		user.setMedsSurvey("[]");
		storage.save(user);
		com.lannefen.haemonitor.datamodel.DoctorEntity doctor = new com.lannefen.haemonitor.datamodel.DoctorEntity(new com.lannefen.haemonitor.datamodel.EntityKey());
		doctor.setFirstName("Gregory");
		doctor.setLastName("House");
		doctor.setState("CA");
		storage.save(doctor);
	}

	/** The Community tab's text of the first listed post that matches, once it is listed. */
	public static String communityText(TabApplicationActivity tabs, final Predicate<CommunityPost> match) {
		tabs.getTabHost().setCurrentTab(3);
		final ListView posts = (ListView) tabs.getCurrentActivity().findViewById(R.id.community_post_list);
		final int[] at = {-1};
		settle(() -> {
			for (int i = 0; i < posts.getCount(); i++) {
				if (match.test((CommunityPost) posts.getItemAtPosition(i))) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		return ((TextView) posts.getAdapter().getView(at[0], null, posts).findViewById(R.id.community_txt_content)).getText().toString();
	}

	/** Registers through the app, then opens the tabs it leads to. */
	public static TabApplicationActivity home() throws Exception {
		register();
		return open(tabs);
	}
}
