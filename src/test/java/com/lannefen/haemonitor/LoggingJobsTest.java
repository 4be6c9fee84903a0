package com.lannefen.haemonitor;

import static com.lannefen.haemonitor.TestApp.click;
import static com.lannefen.haemonitor.TestApp.dialog;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.HospitalizationLogEntity;
import com.lannefen.haemonitor.datamodel.StressLogEntity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: the logging jobs, each from Home's buttons after registration and a complete profile. */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobsTest {

	private static final String HEAD = "AE0D642B-72B5-4B9D-BE50-2DDA60571747";
	private HomeActivity home;
	private EntityStorage storage;

	@Before
	public void start() throws Exception {
		home = (HomeActivity) TestApp.home().getCurrentActivity();
		TestApp.completeProfile(home);
		storage = EntityStorage.getInstance(home);
	}

	private <T extends Activity> T press(int button) throws Exception {
		home.findViewById(button).performClick();
		return open(next(home));
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Opens the dialog behind a view, moves its date picker by some days and sets it. */
	private static void pickDate(View view, int days) {
		view.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker date = (DatePicker) picker.findViewById(R.id.DatePicker);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Sets the attack's level and picks the head on the body map; returns the map screen. */
	private static AttackLocationActivity levelAndHead(LogAttackActivity attack, int level) throws Exception {
		attack.findViewById(level).performClick();
		attack.findViewById(R.id.log_attack_location_txv).performClick();
		Intent request = next(attack);
		AttackLocationActivity map = open(request);
		map.findViewById(R.id.head_btn).performClick();
		shadowOf(attack).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		return map;
	}

	private static void note(Activity screen, View opener, String text) {
		opener.performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.note_edit)).setText(text);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void anAttackNeedsLevelAndLocationRefusesAnEndBeforeItsStartAndShowsOnHome() throws Exception {
		LogAttackActivity attack = press(R.id.btn_feature_1);
		View done = attack.findViewById(R.id.log_attack_done_btn);
		done.performClick();
		assertEquals(attack.getString(R.string.log_attack_required_level_dialog), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		attack.findViewById(R.id.log_attack_moderate_btn).performClick();
		done.performClick();
		assertEquals(attack.getString(R.string.log_attack_you_must_select_location), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		AttackLocationActivity map = levelAndHead(attack, R.id.log_attack_moderate_btn);
		assertEquals(R.drawable.woman_body, shadowOf(map.findViewById(R.id.body_layout).getBackground()).getCreatedFromResId());
		assertEquals("Head", ((TextView) attack.findViewById(R.id.log_attack_location_txv)).getText().toString());
		pickDate(attack.findViewById(R.id.log_attack_ended_txv), -2);
		assertEquals(attack.getString(R.string.greater_end_date), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		note(attack, attack.findViewById(R.id.edt_add_note), "swollen");
		done.performClick();
		assertEquals(attack.getString(R.string.log_attack_attack_ended_dialog), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(attack).getResultCode());

		AttackLogEntity saved = (AttackLogEntity) storage.getOngoingAttacks().get(0);
		assertEquals(Integer.valueOf(5), saved.getLevel());
		assertEquals(HEAD, saved.getLocation().asString());
		assertEquals("swollen", saved.getNote());
		final HomeActivity again = (HomeActivity) ((TabApplicationActivity) open(TestApp.tabs)).getCurrentActivity();
		final TextView last = (TextView) again.findViewById(R.id.txt_last_log);
		TestApp.settle(() -> last.getText().toString().equals(again.getString(R.string.logged) + " " + again.getString(R.string.log_attack_daily_logs_title)));
	}
}
