/*
 * Tests the logging reminder and push messages end to end under Robolectric. It broadcasts the
 * alarm, boot and C2DM intents, delivers them by idling the main looper, and starts the reminder
 * service from the intent that the receiver queued. It then checks the notifications and alarms
 * that the shadows recorded. Each test reads the context that setUp fetched.
 */
package com.lannefen.haemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.receivers.LannefenAlarmReceiver;
import com.lannefen.haemonitor.util.DateManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

/** The logging reminder (alarm, boot, service, pop-up) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * Milliseconds in an hour. The tests use it for the 72-hour-old log, the 24-hour pop-up delay
	 * and the 32-hour due offset.
	 */
	private static final long HOUR = 3600000L;

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * A shadow that lists what was posted, looked up by id or by tag and id.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * A shadow that records scheduled alarms without firing them.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Registers, logs stress at the given time, then runs the service as the alarm receiver starts it. */
	private void remindAfterLogAt(Date date) throws Exception {
		TestApp.register();
		StressLogEntity log = new StressLogEntity(new EntityKey());
		log.setDate(date);
		log.setLevel(5);
		EntityStorage.getInstance(app).save(log);
		// Idling the looper delivers this broadcast to the alarm receiver. Robolectric only
		// records the service start it asks for, so the next two lines run that service by hand.
		app.sendBroadcast(new Intent("com.lannefen.haemonitor.ACTION_HAE_MONITOR_ALARM"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(LannefenReminderService.class, started).create().startCommand(0, 1);
		// settle is given the two outcomes the service can reach: reminder notification 1 is
		// posted, or an alarm is scheduled.
		TestApp.settle(() -> notifications().getNotification(1) != null || alarms().peekNextScheduledAlarm() != null);
	}

	@Test
	public void anOverdueLogPostsTheReminderWhosePopUpRemindsADayOn() throws Exception {
		// A log 72 hours old counts as overdue, so a reminder is posted rather than an alarm.
		remindAfterLogAt(new Date(System.currentTimeMillis() - 72 * HOUR));
		Notification note = notifications().getNotification(1);
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(ReminderPopUpActivity.class.getName(), tap.getComponent().getClassName());
		TestApp.open(tap);
		// Opening the pop-up removes notification 1.
		assertNull(notifications().getNotification(1));
		// The time is taken just before the click, because the new alarm is measured from it.
		long now = System.currentTimeMillis();
		TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_NEGATIVE);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(LannefenAlarmReceiver.ACTION_LANNEFEN_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
		// The test allows a tolerance of 60000 ms, one minute. For example, with now = T the alarm
		// must fire between T+24h−60s and T+24h+60s.
		assertTrue(Math.abs(alarm.triggerAtTime - now - 24 * HOUR) < 60000);
	}

	@Test
	public void aRecentLogSetsTheAlarmForTheDueTime() throws Exception {
		Date now = new Date();
		remindAfterLogAt(now);
		assertNull(notifications().getNotification(1));
		// The due time is the end of the log's day, as DateManagement computes it, plus 32 hours.
		// It comes from the same Date as the log, so an exact match is expected.
		long due = DateManagement.getEndOfDay(now).getTime() + 32 * HOUR;
		assertEquals(due, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void theServiceStopsItselfWithRemindersOff() throws Exception {
		TestApp.register();
		// With 0 stored under reminder_frequency_days, the test expects the service to stop
		// itself.
		app.getSharedPreferences("general_pref", 0).edit().putInt("reminder_frequency_days", 0).commit();
		final LannefenReminderService service = Robolectric.buildService(LannefenReminderService.class).create().startCommand(0, 1).get();
		TestApp.settle(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theDeviceStartRunsTheReminderService() {
		// No registration happens first: the boot broadcast alone must queue the reminder service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LannefenReminderService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void aPushMessageOpensItsLanding() throws Exception {
		TestApp.register();
		push("GIMONITOR_MEDICATIONS");
		// Each landing is looked up by the tag "C2DMReceiver" and its own id: 8 here, then 9 and 3
		// below.
		Notification note = notifications().getNotification("C2DMReceiver", 8);
		TabApplicationActivity tabs = TestApp.open(shadowOf(note.contentIntent).getSavedIntent());
		// getCurrentActivity goes through TabActivityShadow to the framework ActivityGroup, so
		// this is the child activity that is really shown.
		assertTrue(tabs.getCurrentActivity() instanceof MedicationsActivity);
		// A later tab landing opens its own tab, not the earlier one's.
		push("GIMONITOR_SOCIALIZE");
		note = notifications().getNotification("C2DMReceiver", 9);
		tabs = TestApp.open(shadowOf(note.contentIntent).getSavedIntent());
		assertTrue(tabs.getCurrentActivity() instanceof CommunityActivity);
		push("GIMONITOR_STRESS_LEVEL");
		note = notifications().getNotification("C2DMReceiver", 3);
		// The stress landing opens a standalone screen, not a tab.
		assertTrue(TestApp.open(shadowOf(note.contentIntent).getSavedIntent()) instanceof LogStressActivity);
	}

	private void push(String landing) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The category matches the app's package so that the app's receiver takes the message.
		message.addCategory("com.lannefen.haemonitor");
		message.putExtra("message", "m").putExtra("title", "t").putExtra("landing", landing);
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
