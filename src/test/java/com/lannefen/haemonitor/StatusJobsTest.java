/*
 * Seeds attacks, stress notes, a medication dose and a symptom straight into EntityStorage, timed
 * from one fixed now. It then checks the status tab's counts and score, the report, the
 * send-report address, the chart page, sharing to the community and photo voting. Helpers set
 * dates as days back from now and switch the emulated network off and on through the connectivity
 * shadow. They poll with TestApp.settle while background work finishes. Tests that read server
 * pages sync first, so the server holds what was seeded.
 */
package com.lannefen.haemonitor;

import static com.lannefen.haemonitor.TestApp.dialog;
import static com.lannefen.haemonitor.TestApp.message;
import static com.lannefen.haemonitor.TestApp.next;
import static com.lannefen.haemonitor.TestApp.open;
import static com.lannefen.haemonitor.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.MedEntity;
import com.lannefen.haemonitor.datamodel.PhotoObject;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.datamodel.graph.GraphManager;
import com.lannefen.haemonitor.server.Synchronizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Predicate;

/**
 * My Status for a range, the report viewed and sent, charts, sharing to the community
 * and photo therapy, from the start against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {

	/**
	 * Milliseconds in a day; hour lengths below are written as multiples of 3600000 ms.
	 */
	private static final long DAY = 86400000L;
	/**
	 * JUnit makes a new instance for each test, so every entry and date in a test shares this one
	 * reference time.
	 */
	private final long now = System.currentTimeMillis();

	/**
	 * Three attacks: level 10 three days back lasting 36 hours, level 0 two days back, and level 5
	 * twenty days back. The default range sees the first two, one severe and one mild. Spinner
	 * choice 1 also takes in the twenty-day-old moderate one.
	 */
	@Test
	public void statusCountsAttacksBySeverityAndWellnessForTheRange() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		attack(tabs, 10, 3 * DAY, 36 * 3600000L);
		attack(tabs, 0, 2 * DAY, 3600000L);
		attack(tabs, 5, 20 * DAY, 10 * 3600000L);
		MyStatusActivity status = status(tabs);
		assertCounts(status, "2", "1", "0", "1");
		assertEquals(status.getString(R.string.myqol_severe_attacks_worse_lbl, 2), text(status, R.id.myqol_severe_attacks_worse));
		// 7 days, (1 mild + 3 for the severe) / 3 weighted attacks: 10 - 2 * 10 * 4 / 3 / 7 / 3
		assertEquals("8.7", text(status, R.id.mystatus_overall_status_text_view));

		select(status, 1);
		assertCounts(status, "3", "1", "1", "1");

		// A custom range from 25 to 15 days ago holds only the moderate attack.
		select(status, 4);
		// The range dialog is found among the shown dialogs by its picker; settle waits until it
		// appears.
		settle(() -> rangeDialog() != null);
		AlertDialog range = rangeDialog();
		DatePicker picker = (DatePicker) range.findViewById(R.id.date_range_picker);
		// One picker serves both ends: it sets the start date first, then the "to" radio button
		// switches it so the next date is the end.
		setDate(picker, 25);
		range.findViewById(R.id.date_range_radio_btn_to).performClick();
		setDate(picker, 15);
		TestApp.click(range, DialogInterface.BUTTON_POSITIVE);
		// From 25 to 15 days back, only the level 5 attack at 20 days falls inside, giving one
		// moderate.
		assertCounts(status, "1", "0", "1", "0");
	}

	/**
	 * Seeds a medication, a daily dose started three days back, a custom symptom at level 6 and a
	 * stress note at level 7. It opens the report from the status tab and checks each shows up.
	 */
	@Test
	public void viewReportShowsNameLevelMedicationsSymptomsAndStressNotes() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		TestApp.completeProfile(tabs);
		EntityStorage storage = EntityStorage.getInstance(tabs);
		MedEntity med = new MedEntity(new EntityKey());
		med.setName("Berinert");
		storage.save(med);
		CurrentMedLogEntity taken = new CurrentMedLogEntity(new EntityKey());
		taken.setRefMed(med.getEntityKey());
		// The report prints this amount with one decimal, as 2.3.
		taken.setAmount(2.34);
		taken.setUnit("mg");
		taken.setTimes("1");
		taken.setFrequency("daily");
		taken.setStart(new Date(now - 3 * DAY));
		storage.save(taken);
		CustomSymptomEntity symptom = new CustomSymptomEntity(new EntityKey());
		symptom.setName("Fatigue");
		storage.save(symptom);
		CustomSymptomLogEntity felt = new CustomSymptomLogEntity(new EntityKey());
		felt.setRefCustomSymptom(symptom.getEntityKey());
		felt.setLevel(6);
		felt.setDate(new Date(now - DAY));
		storage.save(felt);
		stress(tabs, "Exams");
		MyStatusActivity status = status(tabs);
		status.findViewById(R.id.mystatus_btn_view_report).performClick();
		String report = text(open(next(status)), R.id.report_text_view);
		assertTrue(report, report.contains("Lane, Ada"));
		// No attacks; stress 7 and symptom 6 average 6.5: 10 - 6.5 / 3
		assertTrue(report, report.contains(status.getString(R.string.report_overall_label) + ": 7.8"));
		// The dose line joins name, rounded amount, unit, times and frequency with single spaces.
		assertTrue(report, report.contains("Berinert 2.3 mg 1 daily"));
		assertTrue(report, report.contains("Fatigue"));
		assertTrue(report, report.contains("Exams"));
	}

	/**
	 * Syncs first, then checks the send-report web view's address. The address is built from the
	 * uid, the end and start unixtimes (end first) passed in the extras, and the URL-encoded
	 * email. The page fetched from it must list the single stress entry.
	 */
	@Test
	public void sendReportLoadsTheServersReportForTheUserAndRange() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		stress(tabs, "Exams");
		// Logged now for 40 days ago, it stays out of the one-week report.
		attack(tabs, 10, 40 * DAY, 3600000L);
		// The sync must report success, or the server's report would lack the seeded entries.
		assertTrue(Synchronizer.getInstance(tabs).synchronizeDatabaseWithServer());
		MyStatusActivity status = status(tabs);
		status.findViewById(R.id.mystatus_btn_send_report).performClick();
		Intent request = next(status);
		Activity send = open(request);
		String url = shadowOf((WebView) send.findViewById(R.id.send_report_web_view)).getLastLoadedUrl();
		String email = EntityStorage.getInstance(tabs).getUserInfoEntity().getEmail();
		assertEquals("http://test.studio.example/mobile/report/" + tabs.getSharedPreferences("general_pref", 0).getInt("uid", -1)
				+ "/" + request.getLongExtra("com.lannefen.haemonitor.MyStatusEndUnixtime", 0)
				+ "/" + request.getLongExtra("com.lannefen.haemonitor.MyStatusStartUnixtime", 0)
				+ "?m=" + URLEncoder.encode(email, "UTF-8") + "&d=android", url);
		String page;
		// The page is fetched directly, since the WebView shadow only records the address and
		// loads nothing.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page, page.contains("Report for " + email) && page.contains("level 7: Exams") && page.contains(": 1 entries"));
	}

	/**
	 * Spinner entry 2 makes the app write Details.html under newcharts in its files directory for
	 * the last 30 days, then load it from a file address. With the network off, the chart button
	 * shows the no-connection dialog instead.
	 */
	@Test
	public void chartShowsTheServersPageForTheRangeAndNeedsAConnection() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		attack(tabs, 5, 20 * DAY, 3600000L);
		assertTrue(Synchronizer.getInstance(tabs).synchronizeDatabaseWithServer());
		MyStatusActivity status = status(tabs);
		status.findViewById(R.id.mystatus_btn_my_chart).performClick();
		final Activity graphs = open(next(status));
		final WebView web = (WebView) graphs.findViewById(R.id.my_chart_web_view);
		// Waits for the first load before the range is changed, so the later address check sees
		// the new page.
		settle(() -> shadowOf(web).getLastLoadedUrl() != null);
		((Spinner) graphs.findViewById(R.id.my_chart_spinner)).setSelection(2);
		final String path = graphs.getFilesDir().getAbsolutePath() + "/newcharts/Details.html";
		settle(() -> read(path).contains("last 30 days"));
		assertEquals("file:///" + path, shadowOf(web).getLastLoadedUrl());
		// The twenty-day-old level 5 attack counts as one moderate in the 30-day totals.
		assertTrue(read(path).contains("Total: 1 (mild 0, moderate 1, severe 0)"));

		offline(status);
		status.findViewById(R.id.mystatus_btn_my_chart).performClick();
		assertEquals(status.getString(R.string.my_chart_no_connection_dialog_msg), message());
	}

	/**
	 * updateGraph returns a map. While offline its errcode is 11; after the saved network is
	 * restored, the next call on the same manager has none.
	 */
	@Test
	public void aChartUpdateAfterAFailedOneSucceeds() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		GraphManager charts = new GraphManager(tabs);
		NetworkInfo network = offline(tabs);
		assertEquals(11, charts.updateGraph(7).get("errcode"));
		connectivity(tabs).setActiveNetworkInfo(network);
		assertNull(charts.updateGraph(7).get("errcode"));
	}

	/**
	 * With nothing logged the status reads 10, which the share text carries with the last-7-days
	 * wording. Sharing offline shows a connection error and the screen stays open. The second
	 * attempt online posts and finishes.
	 */
	@Test
	public void sharedStatusIsListedInTheCommunityTab() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		MyStatusActivity status = status(tabs);
		status.findViewById(R.id.mystatus_overall_status_text_view).performClick();
		final OneButtonShareActivity share = open(next(status));
		assertEquals(share.getString(R.string.community_myqol_post, share.getString(R.string.community_myqol_post_last_7_days), "10"),
				text(share, R.id.text_to_share_txv));
		// now makes the comment unique, so the community lookup finds this post alone.
		final String comment = "A good week " + now;
		((EditText) share.findViewById(R.id.post_edt)).setText(comment);
		NetworkInfo network = offline(share);
		share.findViewById(R.id.share_btn).performClick();
		assertEquals(share.getString(R.string.community_connection_error_message), message());
		connectivity(share).setActiveNetworkInfo(network);
		share.findViewById(R.id.share_btn).performClick();
		settle(share::isFinishing);

		// The community listing shows the shared text and the comment joined by a newline.
		assertEquals(text(share, R.id.text_to_share_txv) + "\n" + comment, TestApp.communityText(tabs, post -> comment.equals(post.getContent())));
	}

	@Test
	public void photoIsAddedAndLoved() throws Exception {
		TabApplicationActivity tabs = TestApp.home();
		Activity home = tabs.getCurrentActivity();
		// The pager holds both pages of buttons; page 1's is the one with a click listener.
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.awesomepager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btn_feature_7);
			if (shadowOf(button).getOnClickListener() != null) {
				button.performClick();
			}
		}
		final PhotoTherapyActivity photos = open(next(home));
		photos.findViewById(R.id.pt_btn_add_a_photo).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = next(photos);
		// The result returns its bitmap under the "data" extra, the key a camera capture intent
		// uses for its thumbnail.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// After the camera result, the caption dialog is the latest one shown.
		Dialog add = ShadowDialog.getLatestDialog();
		String caption = "Sunset " + now;
		((EditText) add.findViewById(R.id.pt_edt_add_photo_caption)).setText(caption);
		add.findViewById(R.id.pt_btn_add_photo_save).performClick();
		final ListView list = (ListView) photos.findViewById(R.id.photo_therapy_list);
		final Predicate<Object> added = photo -> caption.equals(((PhotoObject) photo).getCaption());
		// The list is searched by caption each time rather than held at a fixed position.
		settle(() -> find(list, added) >= 0);

		list.performItemClick(null, find(list, added), 0);
		// Item 0 of the photo's dialog casts the vote. settle waits until the item reports it is
		// voted, and the new photo then has exactly one vote.
		shadowOf(dialog()).clickOnItem(0);
		settle(() -> ((PhotoObject) list.getItemAtPosition(find(list, added))).isVoted());
		assertEquals(1, ((PhotoObject) list.getItemAtPosition(find(list, added))).getVotes());
	}

	/**
	 * Tab 1 holds MyStatusActivity. Waiting for the attack count to be filled in means the status
	 * has been computed.
	 */
	private MyStatusActivity status(TabApplicationActivity tabs) {
		tabs.getTabHost().setCurrentTab(1);
		final MyStatusActivity status = (MyStatusActivity) tabs.getCurrentActivity();
		settle(() -> text(status, R.id.myqol_num_attacks).length() > 0);
		return status;
	}

	/**
	 * Linear search; returns the first matching position, or -1 if none.
	 */
	private static int find(ListView list, Predicate<Object> match) {
		for (int i = 0; i < list.getCount(); i++) {
			if (match.test(list.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first showing dialog that contains the date range picker, or null while none
	 * does.
	 */
	private static AlertDialog rangeDialog() {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(R.id.date_range_picker) != null) {
				return (AlertDialog) shown;
			}
		}
		return null;
	}

	private static void select(MyStatusActivity status, int position) {
		((Spinner) status.findViewById(R.id.mystatus_spinner)).setSelection(position);
	}

	/**
	 * Only the total is polled; the other three counts are read once it matches.
	 */
	private static void assertCounts(final MyStatusActivity status, String total, String mild, String moderate, String severe) {
		settle(() -> text(status, R.id.myqol_num_attacks).equals(total));
		assertEquals(mild, text(status, R.id.myqol_num_mild_attacks));
		assertEquals(moderate, text(status, R.id.myqol_num_moderate_attacks));
		assertEquals(severe, text(status, R.id.myqol_num_severe_attacks));
	}

	/**
	 * daysAgo * DAY is int times long, so it is worked out in long and 25 days cannot overflow.
	 */
	private void setDate(DatePicker picker, int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now - daysAgo * DAY);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * ago and length are in milliseconds, with start at now - ago. For example, level 10, 3 days
	 * back, 36 hours long ends 1.5 days back.
	 */
	private void attack(Context ctx, int level, long ago, long length) {
		AttackLogEntity attack = new AttackLogEntity(new EntityKey());
		attack.setLevel(level);
		attack.setStart(new Date(now - ago));
		attack.setEnd(new Date(now - ago + length));
		EntityStorage.getInstance(ctx).save(attack);
	}

	/**
	 * Every stress entry is level 7 and dated a day back, which the report's score of 7.8 depends
	 * on.
	 */
	private void stress(Context ctx, String note) {
		StressLogEntity stress = new StressLogEntity(new EntityKey());
		stress.setLevel(7);
		stress.setNote(note);
		stress.setDate(new Date(now - DAY));
		EntityStorage.getInstance(ctx).save(stress);
	}

	/** Takes the device offline; returns the network it had. */
	private static NetworkInfo offline(Context ctx) {
		// The active network is returned so a test can restore it with setActiveNetworkInfo.
		NetworkInfo network = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		connectivity(ctx).setActiveNetworkInfo(null);
		return network;
	}

	private static ShadowConnectivityManager connectivity(Context ctx) {
		return shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private static String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// A missing or unreadable file gives an empty string, so settle can poll before the
			// chart file exists.
			return "";
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
