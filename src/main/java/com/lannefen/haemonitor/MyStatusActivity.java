/*
 * Shows a status screen that summarises logged attacks and an overall wellness value for a date
 * range. The range is picked from a spinner or from a custom range dialog. Each range change sets
 * fromDate and toDate and calls refreshStatusView, which computes the range status on a worker
 * thread and then fills the labels, attack counts and wellness bar on the UI thread. The share,
 * view-report and send-report actions read the same fromDate, toDate and rangeStatus fields, so
 * they use the range last chosen. The chart and send-report actions first check that a connection
 * to the report host is available.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.CustomLogLevel;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.LogLevel;
import com.lannefen.haemonitor.datamodel.MedEntity;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.status.RangeStatus;
import com.lannefen.haemonitor.status.StatusField;
import com.lannefen.haemonitor.status.StatusHandler;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyStatusActivity extends Activity implements View.OnClickListener {

	static final String TAG = "MyStatusActivity";

	/**
	 * Spinner positions in the order of the spinner's entries. onItemSelected turns the first four
	 * into day counts, and onClick turns all five into share range ids.
	 */
	protected static final int SPINNER_ONE_WEEK_POS = 0;
	protected static final int SPINNER_ONE_MONTH_POS = 1;
	protected static final int SPINNER_THREE_MONTHS_POS = 2;
	protected static final int SPINNER_SIX_MONTHS_POS = 3;
	protected static final int SPINNER_RANGE_POS = 4;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_RANGE_DIALOG = 1;
	private static final int CONNECTION_REQUIRED_DIALOG = 3;
	private static final int MYQOL_INFO_DIALOG = 5;

	/**
	 * Host that ConnectionUtil checks before the chart is opened or a report is sent.
	 */
	private static final String HAEMONITOR_HOST = "reports.example";

	private Spinner mystatusSpinner;
	/**
	 * Length of a preset range in days. It starts at 7 to match the one-week default set in
	 * onCreate.
	 */
	private int daysInRange = 7;

	private SimpleDateFormat formatter;
	private NumberFormat numberFormatter;

	private Button lblOverallStatus;
	private LinearLayout layoutOverallStatus;
	/**
	 * Last wellness value drawn by updateStatusBar, which onClick sends as the share value. It
	 * stays 0.0 until the first refresh has finished.
	 */
	private double wellness;

	/**
	 * Result of the latest statusHandler query. Each refresh replaces it, and updateStatusBar and
	 * retriveReportText read it.
	 */
	private RangeStatus rangeStatus;
	private StatusHandler statusHandler;

	protected Activity activity;

	/**
	 * Bounds of the range being shown. Both are replaced as whole Date objects rather than changed
	 * in place.
	 */
	private Date fromDate, toDate;

	private Button btnMyQOL;
	private Button btnMyChart;
	private Button btn_view_report;
	private Button btn_send_report;

	private TextView lblNumAttacks, lblNumMildAttacks, lblNumModerateAttacks, lblNumSevereAttacks,
			lblMildWorse, lblModerateWorse, lblSevereWorse, lblDateRange;

	private ProgressDialog progressDialog;

	private Resources res;

	/**
	 * True until the spinner's first selection callback has been consumed; see onItemSelected.
	 */
	private boolean firstActivityCall;

	@Override
	protected void onPause() {
		// Dismisses the loading dialog so it is not left showing while the activity is paused; the
		// refresh in onResume shows it again.
		progressDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// CanOne.open here is paired with CanOne.close in onStop, so the logState and logAction
		// calls made while the screen is visible fall between the two.
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystatus);

		activity = this;

		firstActivityCall = true;

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loading_dialog_msg));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		res = getResources();

		statusHandler = new StatusHandler(this);
		rangeStatus = new RangeStatus();

		// 7 * 86400000 ms is 604,800,000 ms, so the default range is the last seven days up to
		// now, matching daysInRange.
		fromDate = new Date((new Date()).getTime() - 7 * 86400000L);
		toDate = new Date();

		mystatusSpinner = (Spinner) findViewById(R.id.mystatus_spinner);
		mystatusSpinner
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
							int position, long id) {
						// The spinner reports its initial selection once after layout. That first
						// callback only clears the flag, because onResume already loads the
						// default week; later callbacks recompute the range and reload.
						if (firstActivityCall == false) {
							switch (position) {
							case SPINNER_ONE_WEEK_POS:
								MyStatusActivity.this.daysInRange = 7;
								break;
							case SPINNER_ONE_MONTH_POS:
								MyStatusActivity.this.daysInRange = 30;
								break;
							case SPINNER_THREE_MONTHS_POS:
								MyStatusActivity.this.daysInRange = 90;
								break;
							case SPINNER_SIX_MONTHS_POS:
								MyStatusActivity.this.daysInRange = 180;
								break;
							// For the custom range, the dates picked in the dialog are applied by
							// the dialog's OK button.
							case SPINNER_RANGE_POS:
								showDialog(DATE_RANGE_DIALOG);
								break;							
							}

							// For example, the one-month entry gives 30 * 86,400,000 ms, so
							// fromDate is 30 days before now and toDate is now.
							MyStatusActivity.this.fromDate = new Date(
									(new Date()).getTime() - 86400000L * MyStatusActivity.this.daysInRange);
							MyStatusActivity.this.toDate = new Date();

							refreshStatusView();
						} else {
							firstActivityCall = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		btnMyQOL = (Button) findViewById(R.id.myqol_btn_info);
		btnMyQOL.setOnClickListener(this);

		btnMyChart = (Button) findViewById(R.id.mystatus_btn_my_chart);
		btnMyChart.setOnClickListener(this);

		btn_view_report = (Button) findViewById(R.id.mystatus_btn_view_report);
		btn_view_report.setOnClickListener(this);
		btn_send_report = (Button) findViewById(R.id.mystatus_btn_send_report);
		btn_send_report.setOnClickListener(this);

		lblDateRange = (TextView) findViewById(R.id.mystatus_lbl_date_range);

		lblNumAttacks = (TextView) findViewById(R.id.myqol_num_attacks);
		lblNumMildAttacks = (TextView) findViewById(R.id.myqol_num_mild_attacks);
		lblNumModerateAttacks = (TextView) findViewById(R.id.myqol_num_moderate_attacks);
		lblNumSevereAttacks = (TextView) findViewById(R.id.myqol_num_severe_attacks);

		lblMildWorse = (TextView) findViewById(R.id.myqol_mild_attacks_worse);
		lblModerateWorse = (TextView) findViewById(R.id.myqol_moderate_attacks_worse);
		lblSevereWorse = (TextView) findViewById(R.id.myqol_severe_attacks_worse);

		// The overall status label is a Button so that tapping it opens sharing in onClick.
		lblOverallStatus = (Button) findViewById(R.id.mystatus_overall_status_text_view);
		lblOverallStatus.setOnClickListener(this);

		layoutOverallStatus = (LinearLayout) findViewById(R.id.mystatus_overall_status_layout);

		// Default date style for the device locale, used for every date printed on this screen and
		// in the report.
		formatter = (SimpleDateFormat) SimpleDateFormat
				.getDateInstance();

		// Keeps at most one decimal digit, so a medication amount of 12.345 prints as 12.3 in the
		// report.
		numberFormatter = NumberFormat.getNumberInstance();
		numberFormatter.setMaximumFractionDigits(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState("mystatus_page");
		// Reloading on every resume shows entries that were added on other screens while this one
		// was in the background.
		refreshStatusView();
	}

	/**
	 * Shows the blocking loading dialog, then clamps toDate and queries statusHandler on a new
	 * thread. The label updates, the EntityStorage counts and hiding the dialog are posted to the
	 * UI thread, because views may only be touched there.
	 */
	private void refreshStatusView() {
		progressDialog.show();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// A custom range that ends in the future is cut back to the current time before
				// the query.
				if (MyStatusActivity.this.toDate.getTime() > (new Date()).getTime()) {
					MyStatusActivity.this.toDate = new Date();
				}
				MyStatusActivity.this.rangeStatus = MyStatusActivity.this.statusHandler
						.getStatusInRange(MyStatusActivity.this.fromDate,
								MyStatusActivity.this.toDate);

				MyStatusActivity.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyStatusActivity.this.lblDateRange.setText(
								formatter.format(MyStatusActivity.this.fromDate) + " - "
										+ formatter.format(MyStatusActivity.this.toDate));

						updateStatusBar(MyStatusActivity.this.rangeStatus.getWellnessLevel());

						EntityStorage entityStorage = EntityStorage
								.getInstance(MyStatusActivity.this.activity);
						// The map is keyed by severity as strings: "0" for mild, "5" for moderate
						// and "10" for severe. A missing key means no attacks at that level and
						// shows as "0".
						HashMap<String, String> numAttacks = entityStorage.getNumAttacksInRange(
								MyStatusActivity.this.fromDate, MyStatusActivity.this.toDate);
						String numMildAttacks = numAttacks.get("0") == null ? "0"
								: numAttacks.get("0");
						String numModerateAttacks = numAttacks.get("5") == null ? "0"
								: numAttacks.get("5");
						String numSevereAttacks = numAttacks.get("10") == null ? "0"
								: numAttacks.get("10");
						// Sum of the three counts as text; for example, "2", "1" and "0" give "3".
						String numAttacksTotal = ""
								+ (Integer.parseInt(numMildAttacks)
										+ Integer.parseInt(numModerateAttacks) + Integer
											.parseInt(numSevereAttacks));

						MyStatusActivity.this.lblNumAttacks.setText(numAttacksTotal);
						MyStatusActivity.this.lblNumMildAttacks.setText(numMildAttacks);
						MyStatusActivity.this.lblNumModerateAttacks.setText(numModerateAttacks);
						MyStatusActivity.this.lblNumSevereAttacks.setText(numSevereAttacks);

						// Uses the same severity keys. Each value is parsed as a number, divided
						// by 86400 and rounded up, so 90000 gives 2, 86400 gives 1 and a missing
						// key gives 0.
						HashMap<String, String> worseAttacks = entityStorage
								.getWorseAttacksInRange(MyStatusActivity.this.fromDate,
										MyStatusActivity.this.toDate);
						int worseMildAttacks = (int) Math.ceil(Double
								.parseDouble(worseAttacks.get("0") == null ? "0" : worseAttacks
										.get("0")) / 86400.0);
						int worseModerateAttacks = (int) Math.ceil(Double
								.parseDouble(worseAttacks.get("5") == null ? "0" : worseAttacks
										.get("5")) / 86400.0);
						int worseSevereAttacks = (int) Math.ceil(Double
								.parseDouble(worseAttacks.get("10") == null ? "0" : worseAttacks
										.get("10")) / 86400.0);

						// Each label string is a format pattern that takes the rounded-up day
						// count as its argument.
						MyStatusActivity.this.lblMildWorse
								.setText(String.format(
										MyStatusActivity.this.res
												.getString(R.string.myqol_mild_attacks_worse_lbl),
										worseMildAttacks));
						MyStatusActivity.this.lblModerateWorse
								.setText(String
										.format(MyStatusActivity.this.res
												.getString(R.string.myqol_moderate_attacks_worse_lbl),
												worseModerateAttacks));
						MyStatusActivity.this.lblSevereWorse.setText(String.format(
								MyStatusActivity.this.res
										.getString(R.string.myqol_severe_attacks_worse_lbl),
								worseSevereAttacks));

						// hide keeps the dialog object so the next refresh can show it again.
						MyStatusActivity.this.progressDialog.hide();
					}
				});
			}
		});
		t.start();
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.myqol_btn_info:
			showDialog(MYQOL_INFO_DIALOG);
			break;
		case R.id.mystatus_overall_status_text_view:
			CanOne.logAction("share_myqol_button");
			i = new Intent(this, OneButtonShareActivity.class);
			
			i.putExtra("share_type", "status");
			// Stays 0 if the spinner position matches none of the five cases. For example, one
			// week maps to 1, one month to 3 and the custom range to 8.
			int rangeID = 0;
			
			// Maps the spinner position to the share range id
			switch(mystatusSpinner.getSelectedItemPosition())
			{
			case SPINNER_ONE_WEEK_POS:
				rangeID = 1;
				break;
			case SPINNER_ONE_MONTH_POS:
				rangeID = 3;
				break;
			case SPINNER_THREE_MONTHS_POS:
				rangeID = 4;
				break;
			case SPINNER_SIX_MONTHS_POS:
				rangeID = 5;
				break;
			case SPINNER_RANGE_POS:
				rangeID = 8;
				break;
			}
			
			// wellness is the value last drawn by updateStatusBar. Both dates are sent as epoch
			// milliseconds.
			i.putExtra("share_value", wellness);
			i.putExtra("share_range_id", rangeID);
			i.putExtra("share_start_date", fromDate.getTime());
			i.putExtra("share_end_date", toDate.getTime());
			
			startActivity(i);
			break;
		case R.id.mystatus_btn_my_chart:
			showMyChart();
			break;
		case R.id.mystatus_btn_view_report:
			i = new Intent(this, ViewReportActivity.class);
			// The report body is markup: the formatted date range, two line breaks, then
			// retriveReportText for the same range.
			i.putExtra("com.lannefen.haemonitor.ReportText", formatter.format(this.fromDate)
					+ " - " + formatter.format(this.toDate) + "<br><br>"
					+ retriveReportText(this.fromDate, this.toDate));
			startActivityForResult(i, ActivityConstants.VIEW_REPORT_ACTIVITY);
			break;
		case R.id.mystatus_btn_send_report:
			// Without a connection this button does nothing, whereas showMyChart shows a dialog in
			// that case.
			if (ConnectionUtil.isConnectionAvailable(this, HAEMONITOR_HOST)) {
				i = new Intent(this, SendReportActivity.class);
				// Dividing milliseconds by 1000 gives Unix seconds; for example, 1,000,000,000,000
				// ms becomes 1,000,000,000.
				i.putExtra("com.lannefen.haemonitor.MyStatusStartUnixtime",
						this.fromDate.getTime() / 1000);
				i.putExtra("com.lannefen.haemonitor.MyStatusEndUnixtime",
						this.toDate.getTime() / 1000);
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the report as markup joined with <br>: a name line, the overall wellness from
	 * rangeStatus, then sections for medications, custom symptoms and stress notes in the range.
	 * Each section heading is added only when its list is non-empty. The wellness comes from the
	 * last completed refresh, not from these arguments.
	 */
	private String retriveReportText(Date fromDate, Date toDate) {		
		UserInfoEntity userInfo = EntityStorage.getInstance(getApplicationContext())
				.getUserInfoEntity();
		String firstname = userInfo.getFirstname();
		String lastname = userInfo.getLastname();
		String output = "";
		// The name line appears only when a last name exists. Last name A and first name B give
		// "A, B"; an empty last name gives just "B"; a null first name adds nothing after the last
		// name.
		if (lastname != null) {
			output += lastname;
			if (lastname.length() > 0 && firstname != null && firstname.length() > 0)
				output += ", ";
			output += (firstname != null) ? firstname : "";
			output += "<br>";
		}
		output += "<br>" + res.getString(R.string.report_overall_label) + ": "
				+ rangeStatus.getWellnessLevel().getFormattedValue() + "<br><br><br><br>";

		List<Entity> currentMedsInRange = EntityStorage.getInstance(getApplicationContext())
				.loadCurrentMedicationsInRange(fromDate, toDate);
		
		output += (currentMedsInRange.size() > 0 ? "<b>" + res.getString(R.string.medications) + "</b>:<br><br>" : "");
		
		for (Entity oneMed : currentMedsInRange) {
			// Every item is cast to CurrentMedLogEntity. Its medication is looked up by reference
			// under "hae_med", and the entry is skipped if no medication is found.
			CurrentMedLogEntity currentMed = (CurrentMedLogEntity) oneMed;
			MedEntity med = (MedEntity) EntityStorage.getInstance(getApplicationContext()).getEntity(
					"hae_med", currentMed.getRefMed().asString());
			if (med != null) {
				Date enddate = currentMed.getEnd();
				Double amount = currentMed.getAmount();
				// One entry per medication: name, amount (0 when null), localized unit, times,
				// localized frequency, then the start date and, if one is set, the end date.
				output += med.getName() + " " + numberFormatter.format((amount != null ? amount : 0.0)) + " "
						+ EncoderDecoder.getLocalizedString(currentMed.getUnit(), this) + " "
						+ currentMed.getTimes() + " "
						+ EncoderDecoder.getLocalizedString(currentMed.getFrequency(), this) + "<br>"
						+ res.getString(R.string.started) + ": "
						+ formatter.format(currentMed.getStart())
						+ (enddate != null ? " / " + res.getString(R.string.ended) + ": "
								+ formatter.format(enddate) : "") + "<br><br>";
			}
		}

		List<Entity> customSymptomsInRange = EntityStorage.getInstance(getApplicationContext())
				.loadLogCustomSymptomsInRange(fromDate, toDate);
		
		output += (customSymptomsInRange.size() > 0 ?  "<br><br><b>" + res.getString(R.string.custom_symptoms)
				+ "</b>: " + "<br><br>" : "");
		
		for (Entity oneCustomSymptom : customSymptomsInRange) {
			// Symptoms whose definition cannot be found under "hae_custom_symptom" are left out of
			// the report.
			CustomSymptomLogEntity logCustomSymptom = (CustomSymptomLogEntity) oneCustomSymptom;
			CustomSymptomEntity customSymptom = (CustomSymptomEntity) EntityStorage
					.getInstance(getApplicationContext()).getEntity(
							"hae_custom_symptom",
							logCustomSymptom.getRefCustomSymptom().asString());
			if (customSymptom != null) {
				// The numeric level is turned into a string because CustomLogLevel is built from
				// text; it supplies the formatted number printed below.
				LogLevel logLevel = new CustomLogLevel(logCustomSymptom.getLevel() + "");
				// A note is added in italics only when it is non-empty; otherwise a single break
				// closes the entry.
				output += formatter.format(logCustomSymptom.getDate()) + "<br>" + "    <b><i>" + 
						customSymptom.getName() + "</i></b><br>" + "    " 
						+ res.getString(R.string.level) + ": " + logLevel.getFormattedNumericValue() + "<br>"
						+ ((logCustomSymptom.getNote() != null && logCustomSymptom.getNote().length() > 0) ? "<i>"
								+ logCustomSymptom.getNote() + "</i><br><br>" : "<br>");
			}
		}

		List<Entity> allLog = EntityStorage.getInstance(getApplicationContext()).loadLogStressInRange(
				fromDate, toDate);
		ArrayList<Entity> stressNotes = new ArrayList<Entity>();
		for (Entity oneStress : allLog) {
			StressLogEntity logEntity = (StressLogEntity) oneStress;
			// Keeps only stress-type entries with a real note; null, empty and the literal
			// "(null)" are all dropped. The notes are collected first so the heading can depend on
			// whether any remain.
			if (logEntity.getNote() != null && !logEntity.getNote().equals("")
					&& !logEntity.getNote().equals("(null)")
					&& logEntity.getType().equals("stress")) {
				stressNotes.add(oneStress);
			}
		}
		
		output += (stressNotes.size() > 0 ? "<br><br><b>" + res.getString(R.string.stress_notes) + "</b>: "
				+ "<br><br>" : "");
		
		for (Entity oneStress : stressNotes) {
			StressLogEntity logEntity = (StressLogEntity) oneStress;
			output += formatter.format(logEntity.getDate()) + "<br>" + "<i>" + logEntity.getNote()
					+ "</i><br><br>";
		}

		return output;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_status_menu, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		switch (item.getItemId()) {
		case R.id.my_chart_menu_view_graph:
			showMyChart();
			break;
		default:
			// Items other than the chart go to the superclass, and its result is returned.
			rv = super.onOptionsItemSelected(item);
			break;
		}
		return rv;
	}

	private void showMyChart() {
		// The graphs screen opens only when the report host is reachable; otherwise the user sees
		// the connection-required dialog.
		if (!ConnectionUtil.isConnectionAvailable(this, HAEMONITOR_HOST)) {
			showDialog(CONNECTION_REQUIRED_DIALOG);
		} else {
			Intent i = new Intent(this, GraphsActivity.class);
			startActivityForResult(i, ActivityConstants.MY_CHART_ACTIVITY);
		}
	}

	/**
	 * The managed dialog framework calls this only the first time each id is shown and reuses the
	 * built dialog afterwards. For the date range dialog, the two calendars and the dates picked
	 * in them therefore persist across later openings in this activity instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_RANGE_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			final SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance(DateFormat.MEDIUM);

			// Both ends start at the date and time at which the dialog was first built.
			final Calendar fromDateCal = Calendar.getInstance();
			final Calendar toDateCal = Calendar.getInstance();

			View dateRangeDialog = factory.inflate(R.layout.date_range_dialog, null);
			final RadioButton radioBtnFrom = (RadioButton) dateRangeDialog
					.findViewById(R.id.date_range_radio_btn_from);
			radioBtnFrom.setText(res.getString(R.string.date_range_from_label) + ": "
					+ formatter.format(fromDateCal.getTime()));
			final RadioButton radioBtnTo = (RadioButton) dateRangeDialog
					.findViewById(R.id.date_range_radio_btn_to);
			radioBtnTo.setText(res.getString(R.string.date_range_to_label) + ": "
					+ formatter.format(toDateCal.getTime()));

			final DatePicker datePicker = (DatePicker) dateRangeDialog
					.findViewById(R.id.date_range_picker);
			// One picker edits both ends. The listener writes the picked day into whichever
			// calendar the "from" radio button selects and updates that button's label. Only year,
			// month and day change, so the time of day stays at the calendar's creation time.
			datePicker.init(fromDateCal.get(Calendar.YEAR), fromDateCal.get(Calendar.MONTH),
					fromDateCal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							if (radioBtnFrom.isChecked()) {
								fromDateCal.set(Calendar.YEAR, year);
								fromDateCal.set(Calendar.MONTH, monthOfYear);
								fromDateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								radioBtnFrom.setText(res.getString(R.string.date_range_from_label)
										+ ": " + formatter.format(fromDateCal.getTime()));
							} else {
								toDateCal.set(Calendar.YEAR, year);
								toDateCal.set(Calendar.MONTH, monthOfYear);
								toDateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								radioBtnTo.setText(res.getString(R.string.date_range_to_label)
										+ ": " + formatter.format(toDateCal.getTime()));
							}
						}
					});

			// Switching radio buttons loads that end's date into the picker, so the picker always
			// shows the calendar it is about to edit.
			radioBtnFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						datePicker.updateDate(fromDateCal.get(Calendar.YEAR),
								fromDateCal.get(Calendar.MONTH),
								fromDateCal.get(Calendar.DAY_OF_MONTH));
					} else {
						datePicker.updateDate(toDateCal.get(Calendar.YEAR),
								toDateCal.get(Calendar.MONTH),
								toDateCal.get(Calendar.DAY_OF_MONTH));
					}
				}
			});

			dialog = new AlertDialog.Builder(MyStatusActivity.this)
					.setTitle(R.string.date_range_title)
					.setView(dateRangeDialog)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// OK copies both calendars into the shown range and reloads
									// the screen; Cancel keeps the previous range.
									MyStatusActivity.this.fromDate = fromDateCal.getTime();
									MyStatusActivity.this.toDate = toDateCal.getTime();
									refreshStatusView();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Nothing to do
								}
							}).create();
			break;
		case CONNECTION_REQUIRED_DIALOG:
			dialog = new AlertDialog.Builder(MyStatusActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(R.string.my_chart_no_connection_dialog_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Nothing to do
								}
							}).create();
			break;
		case MYQOL_INFO_DIALOG:
			dialog = new AlertDialog.Builder(MyStatusActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.myqol)
					.setMessage(R.string.myqol_info_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Nothing to do
								}
							})
					.setNeutralButton(R.string.myqol_learn_more_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://www.info.example/myqol"));
									startActivity(i);
								}
							}).create();
			break;
		}

		return dialog;
	}

	/**
	 * Moves the marker by setting left padding on the bar. At density 2.0, the bar is 600 px, the
	 * marker 80 px and the padding at most 520 px. Wellness 5 gives coeff 4.5 and padding
	 * 600*4.5/9 - 40 = 260. Below 3.33, coeff is lowered by 0.9/wellness: wellness 2 gives 1.35
	 * and padding 50, and wellness 1 gives 0 and -40.
	 */
	private void updateStatusBar(StatusField wellnessLevel) {
		final float SCALE = getResources().getDisplayMetrics().density;
		// Converts dp to px, with the added 0.5 rounding to the nearest pixel.
		int backgroundWidth = (int) (300 * SCALE + 0.5f);
		int triangleWidth = (int) (40 * SCALE + 0.5f);
		int maxPadding = backgroundWidth - triangleWidth;
		wellness = wellnessLevel.getValue();
		double coeff = wellness * 9 / 10;
		if (wellness < 3.33)
			coeff -= 0.9 / wellness;			
		int pxSteps = (int) (((double) backgroundWidth) * coeff / 9.0 - ((double) triangleWidth) / 2.0);
		// Clamping keeps the marker inside the bar. At density 2.0, wellness 10 gives 560, which
		// becomes 520. Wellness 0 makes 0.9/0 infinite, so the cast yields the minimum int and the
		// padding becomes 0.
		if (pxSteps > maxPadding)
			pxSteps = maxPadding;
		else if (pxSteps < 0)
			pxSteps = 0;

		layoutOverallStatus.setPadding(pxSteps, 0, 0, 0);
		lblOverallStatus.setText(wellnessLevel.getFormattedValue());
	}
}
