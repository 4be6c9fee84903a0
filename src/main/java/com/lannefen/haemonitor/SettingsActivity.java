/*
 * Edits the signed-in user's profile entity and a set of app preferences, then stores both and
 * starts a server sync whenever the screen is paused. onCreate wires the widgets and seeds the
 * date pickers, updateView copies the entity and the "general_pref" preferences into the widgets
 * on every resume, and save copies the widgets back before EntityStorage persists the entity.
 * Choice fields (diagnosis, dates, state, country, password confirmation) go through managed
 * dialogs whose ids are dispatched in onCreateDialog, and their callbacks write straight into the
 * shared userInfo field. Two static helpers let other screens check for missing profile data and
 * open this screen in "required settings" mode, where each empty field is flagged.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;
import com.lannefen.haemonitor.util.DateManagement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingsActivity extends Activity implements OnClickListener,
		OnFocusChangeListener, OnCheckedChangeListener
{

	private static final String TAG = "SettingsActivity";

	/**
	 * Ids for the managed dialogs built in onCreateDialog; each must be distinct because the
	 * Activity caches one dialog per id.
	 */
	private static final int DATE_OF_BIRTH_DIALOG = 0;
	private static final int DIAGNOSIS_DIALOG = 3;
	private static final int DIAGNOSIS_DATE_DIALOG = 4;
	private static final int PASSWORD_DIALOG = 9;
	private static final int PASSWORD_DIALOG2 = 10;
	private static final int DIAGNOSED_OTHER_DIALOG = 11;
	protected static final int AGE_LIMIT_DIALOG = 12;
	protected static final int DIAGNOSIS_OTHER_REQUIRED = 13;
	private static final int STATE_DIALOG = 14;
	private static final int COUNTRY_DIALOG = 17;	
	
	/**
	 * Reloaded from EntityStorage by each updateView call; the dialog and spinner callbacks change
	 * this object directly, and save persists whatever it holds.
	 */
	private UserInfoEntity userInfo;

	/**
	 * A fresh task is built on every pause, because an AsyncTask instance can be executed only
	 * once.
	 */
	private SynchronizeAsyncTask synchronizeAsyncTask;

	LinearLayout date_of_birth;
	private TextView date_of_birth_value;

	/**
	 * Localized diagnosis labels; the diagnosis dialog treats the last entry as the free-text
	 * "other" choice.
	 */
	private String[] diagnosis_array;
	
	private String[] weight_array;
	private String[] height_array;
	/**
	 * Localized state labels; picking any entry after the first in the state dialog also sets the
	 * country to "US".
	 */
	private String[] states_array;
	private String[] countries_array;

	/**
	 * Free-text diagnosis; when non-empty it is shown in place of the localized diagnosis label.
	 */
	private String diagnosedOther;

	private EditText edtFirstName, edtLastName;
	private EditText edtWeight, edtHeight;
	private EditText edtStreet, edtCity, edtZip;
	private EditText edtPhone;
	private EditText edtPassword;
	private Button doctorBtn;
	private RadioGroup gender;

	private ToggleButton togglePushNotification;
	private ToggleButton togglePasswordProtection;
	private ToggleButton toggleAskToShare;

	private SimpleDateFormat sdf;

	private Context ctx;

	private Spinner spinnerWeightUnit, spinnerHeightUnit;
	private LinearLayout layDiagnosis, layDiagnosisDate;
	private LinearLayout layState, layCountry;
	private TextView txtDiagnosisValue, txtDiagnosisDateValue;
	private TextView txtStateValue, txtCountryValue;
	
	/**
	 * Localized label of the item last picked in a choice dialog; reset to null each time
	 * onCreateDialog builds a dialog.
	 */
	private String dialogItemSelected = null;

	/**
	 * Initial values for the two date pickers; onCreateDialog reads them only when it first builds
	 * a picker, and later shows reuse that picker with its own state.
	 */
	private int user_dob_Year, user_dob_Month, user_dob_Day;
	private int user_diagnosis_Day, user_diagnosis_Month, user_diagnosis_Year;

	/**
	 * Turns the picked date into a Date and keeps it only if the user is at least 13 years old.
	 */
	private DatePickerDialog.OnDateSetListener dobSetListener = new DatePickerDialog.OnDateSetListener()
	{

		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth)
		{
			user_dob_Year = year;
			user_dob_Month = month;
			user_dob_Day = dayOfMonth;
			
			// Only year, month and day are set, so the Date keeps the current time of day; month
			// is zero-based, as both DatePicker and Calendar use it.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, user_dob_Year);
	        c.set(Calendar.MONTH, user_dob_Month);
	        c.set(Calendar.DAY_OF_MONTH, user_dob_Day);
	        Date birthdate = c.getTime();
	        
	        // The cutoff is today minus 13 years, passed through DateManagement.getEndOfDay; a
	        // birthdate later than it, such as one 12 years ago, opens the age-limit dialog and
	        // leaves the stored birthdate and label unchanged.
	        Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.YEAR, -13);
			
			if (birthdate.compareTo(DateManagement.getEndOfDay(cal.getTime())) > 0)
				showDialog(AGE_LIMIT_DIALOG);
			else
			{
				userInfo.setBirthdate(birthdate);
				date_of_birth_value.setText(sdf.format(birthdate));
			}
			
		}
	};

	/**
	 * Stores the picked diagnosis date without any range check, so any date the picker allows is
	 * accepted.
	 */
	private DatePickerDialog.OnDateSetListener diagnosisSetListener = new DatePickerDialog.OnDateSetListener()
	{

		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth)
		{
			user_diagnosis_Year = year;
			user_diagnosis_Month = month;
			user_diagnosis_Day = dayOfMonth;
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, user_diagnosis_Year);
	        c.set(Calendar.MONTH, user_diagnosis_Month);
	        c.set(Calendar.DAY_OF_MONTH, user_diagnosis_Day);
	        Date diagnosis_date = c.getTime();
			
			userInfo.setDiagnoseddate(diagnosis_date);
			txtDiagnosisDateValue.setText(sdf.format(diagnosis_date));
		}
	};

	/**
	 * CanOne is opened here and closed in onStop, so the two calls bracket the time the screen is
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		userInfo = EntityStorage.getInstance(getApplicationContext())
				.getUserInfoEntity();
		
		// In required mode a marker is shown beside each empty field; the checks match
		// needRequiredSettings and also flag an empty country, which that method does not test.
		boolean requiredSettings = getIntent().getBooleanExtra("com.lannefen.haemonitor.RequiredSettings", false);
		if (requiredSettings)
		{
			findViewById(R.id.required_info_txv).setVisibility(View.VISIBLE);
			
			String firstname = userInfo.getFirstname();
			String lastname = userInfo.getLastname();
			String gender = userInfo.getGender();
			Date birthdate = userInfo.getBirthdate();
			String diagnosed = userInfo.getDiagnosis();
			String street = userInfo.getStreet();
			String city = userInfo.getCity();
			String state = userInfo.getState();
			String zip = userInfo.getZip();
			String medsSurvey = userInfo.getMedsSurvey();
			List<Entity> doctors = EntityStorage.getInstance(getApplicationContext()).getDoctorEntities();
			String country = userInfo.getCountry();
			
			if (firstname == null || firstname.length() == 0)
				findViewById(R.id.firstname_required_txv).setVisibility(View.VISIBLE);

			if (lastname == null || lastname.length() == 0)
				findViewById(R.id.lastname_required_txv).setVisibility(View.VISIBLE);
			
			if (gender == null || gender.length() == 0)
				findViewById(R.id.gender_required_txv).setVisibility(View.VISIBLE);
				
			if (birthdate == null)
				findViewById(R.id.birthdate_required_txv).setVisibility(View.VISIBLE);
			
			if (diagnosed == null || diagnosed.length() == 0)
				findViewById(R.id.diagnosis_required_txv).setVisibility(View.VISIBLE);
			
			if (street == null || street.length() == 0)
				findViewById(R.id.street_required_txv).setVisibility(View.VISIBLE);
			
			if (city == null || city.length() == 0)
				findViewById(R.id.city_required_txv).setVisibility(View.VISIBLE);
			
			if (state == null || state.length() == 0)
				findViewById(R.id.state_required_txv).setVisibility(View.VISIBLE);
			
			if (zip == null || zip.length() == 0)
				findViewById(R.id.zip_required_txv).setVisibility(View.VISIBLE);
			
			if (medsSurvey == null || medsSurvey.length() == 0)
				findViewById(R.id.meds_survey_required_txv).setVisibility(View.VISIBLE);
			
			if (doctors.size() == 0)
				findViewById(R.id.doctor_required_txv).setVisibility(View.VISIBLE);
			
			if (country == null || country.length() == 0)
				findViewById(R.id.country_required_txv).setVisibility(View.VISIBLE);
		}
		
		// Set before any listener can fire, since the dialog callbacks and updateView pass ctx to
		// EncoderDecoder and EntityStorage.
		ctx = this;

		TextView txvUsername = (TextView) findViewById(R.id.setting_username_txv);
		txvUsername.setText(userInfo.getUsername());

		TextView txvEmail = (TextView) findViewById(R.id.setting_email_txv);
		txvEmail.setText(userInfo.getEmail());

		edtFirstName = (EditText) findViewById(R.id.setting_edit_firstname);
		edtFirstName.setOnFocusChangeListener(this);

		edtLastName = (EditText) findViewById(R.id.setting_edit_lastname);
		edtLastName.setOnFocusChangeListener(this);

		gender = (RadioGroup) findViewById(R.id.setting_radiogroup_m_f);
		// clearCheck in updateView reports checkedId -1, which matches neither case, so clearing
		// the group leaves the stored gender untouched.
		gender
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@SuppressWarnings("incomplete-switch")
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						switch (checkedId)
						{
						case R.id.setting_radio_male:
							Log.d(TAG, "Checked: M");
							userInfo.setGender("male");
							break;
						case R.id.setting_radio_female:
							Log.d(TAG, "Checked: F");
							userInfo.setGender("female");
							break;
						}
					}
				});

		date_of_birth = (LinearLayout) findViewById(R.id.setting_dob);
		date_of_birth.setOnClickListener(this);
		date_of_birth_value = (TextView) findViewById(R.id.setting_txt_dob_value);
		
		edtWeight = (EditText) findViewById(R.id.setting_edit_weight_value);
		edtWeight.setOnFocusChangeListener(this);

		spinnerWeightUnit = (Spinner) findViewById(R.id.setting_edit_weight_unit);

		weight_array = getResources().getStringArray(R.array.weight_unit);
		ArrayAdapter<String> weightUnitAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, weight_array);
		weightUnitAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerWeightUnit.setAdapter(weightUnitAdapter);
		// Also fires for the setSelection calls in updateView, writing the stored unit back; the
		// listener reads the userInfo field when it runs, so it always writes into the current
		// entity.
		spinnerWeightUnit
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id)
					{
						Log.d(TAG, "Weight Unit: " + weight_array[position]);
						userInfo.setWeightUnit(weight_array[position]);
					}

					public void onNothingSelected(AdapterView<?> parentView) {
						Log.d(TAG, "Weight Unit: NOTHING SELECTED");
					}

				});

		edtHeight = (EditText) findViewById(R.id.setting_edit_height_value);
		edtHeight.setOnFocusChangeListener(this);

		spinnerHeightUnit = (Spinner) findViewById(R.id.setting_edit_height_unit);

		height_array = getResources().getStringArray(R.array.height_unit);
		ArrayAdapter<String> heightUnitAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, height_array);
		heightUnitAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerHeightUnit.setAdapter(heightUnitAdapter);
		spinnerHeightUnit
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id)
					{
						Log.d(TAG, "Height Unit: " + height_array[position]);
						userInfo.setHeightUnit(height_array[position]);
					}

					public void onNothingSelected(AdapterView<?> parentView) {
						Log.d(TAG, "Height Unit: NOTHING SELECTED");
					}

				});
		edtPhone = (EditText) findViewById(R.id.setting_edit_phone);
		edtPhone.setOnFocusChangeListener(this);

		layDiagnosis = (LinearLayout) findViewById(R.id.setting_diagnosis);
		layDiagnosis.setOnClickListener(this);

		txtDiagnosisValue = (TextView) findViewById(R.id.setting_txt_diagnosis_value);
		diagnosis_array = getResources().getStringArray(R.array.diagnosis);

		layDiagnosisDate = (LinearLayout) findViewById(R.id.setting_diagnosis_date);
		layDiagnosisDate.setOnClickListener(this);

		txtDiagnosisDateValue = (TextView) findViewById(R.id.setting_txt_diagnosis_date_value);

		doctorBtn = (Button) findViewById(R.id.settings_doctor_btn);	

		edtStreet = (EditText) findViewById(R.id.setting_edit_street);
		edtStreet.setOnFocusChangeListener(this);

		edtCity = (EditText) findViewById(R.id.setting_edit_city);
		edtCity.setOnFocusChangeListener(this);

		edtZip = (EditText) findViewById(R.id.setting_edit_zip);
		edtZip.setOnFocusChangeListener(this);

		layState = (LinearLayout) findViewById(R.id.setting_state);
		layState.setOnClickListener(this);

		txtStateValue = (TextView) findViewById(R.id.setting_txt_state_value);
		states_array = getResources().getStringArray(R.array.us_states);

		layCountry = (LinearLayout) findViewById(R.id.setting_country);
		layCountry.setOnClickListener(this);

		txtCountryValue = (TextView) findViewById(R.id.setting_txt_country_value);
		countries_array = getResources().getStringArray(R.array.world_countries);

		togglePushNotification = (ToggleButton) findViewById(R.id.setting_toggle_push_not);
		// Build.VERSION.SDK is the API level as a string; push needs level 8 or higher, and on
		// older systems the toggle is disabled and a notice shown.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		if (sdkVersion >= 8)
		{
			togglePushNotification.setEnabled(true);
			togglePushNotification.setOnCheckedChangeListener(this);
		}
		else
		{
			TextView txtPusgMsgVersion = (TextView) findViewById(R.id.setting_txt_push_notification_msg_version);
			txtPusgMsgVersion.setVisibility(View.VISIBLE);
			togglePushNotification.setEnabled(false);
		}
		
		SharedPreferences pref = getSharedPreferences("general_pref",
				MODE_PRIVATE);
		
		boolean socialize_ask_to_share = pref.getBoolean("socialize_ask_to_share", true);
		toggleAskToShare = (ToggleButton) findViewById(R.id.settings_socialize_ask_to_share_tgl);
		// The stored value is applied before the listener is attached, so restoring it does not
		// write the preference back.
		toggleAskToShare.setChecked(socialize_ask_to_share);
		toggleAskToShare.setOnCheckedChangeListener(this);

		boolean pass_enabled = pref.getBoolean("password_enabled", false);
		togglePasswordProtection = (ToggleButton) findViewById(R.id.setting_toggle_password_prot);
		togglePasswordProtection.setChecked(pass_enabled);
		togglePasswordProtection.setOnCheckedChangeListener(this);

		edtPassword = (EditText) findViewById(R.id.setting_edit_password);
		edtPassword.setOnFocusChangeListener(this);

		// The birthdate picker starts at the stored birthdate, or at exactly 13 years ago, the
		// youngest age the listener accepts; the diagnosis picker starts at the stored date or
		// today.
		Calendar c = Calendar.getInstance();

		Date birthdate = userInfo.getBirthdate();
		if (birthdate != null) {
			c.setTime(birthdate);
		} else {
			c.setTime(new Date());
			c.add(Calendar.YEAR, -13);
		}
		user_dob_Year = c.get(Calendar.YEAR);
		user_dob_Month = c.get(Calendar.MONTH);
		user_dob_Day = c.get(Calendar.DAY_OF_MONTH);

		Date diagnoseddate = userInfo.getDiagnoseddate();
		if (diagnoseddate != null) {
			c.setTime(diagnoseddate);
		} else {
			c.setTime(new Date());
		}
		user_diagnosis_Year = c.get(Calendar.YEAR);
		user_diagnosis_Month = c.get(Calendar.MONTH);
		user_diagnosis_Day = c.get(Calendar.DAY_OF_MONTH);
		
		// Read once here; later changes come only from the diagnosis dialogs, and updateView shows
		// this field rather than re-reading the entity.
		diagnosedOther = userInfo.getDiagnosedOther();

		sdf = DateManagement.getSettingsDateFormatter();

		cbxMedsSurveyCinryze = (CheckBox) findViewById(R.id.meds_survey_cinryze_cbx);
		cbxMedsSurveyCinryze.setOnCheckedChangeListener(this);

		cbxMedsSurveyBerinert = (CheckBox) findViewById(R.id.meds_survey_berinert_cbx);
		cbxMedsSurveyBerinert.setOnCheckedChangeListener(this);

		cbxMedsSurveyKalbitor = (CheckBox) findViewById(R.id.meds_survey_kalbitor_cbx);
		cbxMedsSurveyKalbitor.setOnCheckedChangeListener(this);

		cbxMedsSurveyFirazyr = (CheckBox) findViewById(R.id.meds_survey_firazyr_cbx);
		cbxMedsSurveyFirazyr.setOnCheckedChangeListener(this);

		cbxMedsSurveyNone = (CheckBox) findViewById(R.id.meds_survey_none_cbx);
		cbxMedsSurveyNone.setOnCheckedChangeListener(this);
	}

	private CheckBox cbxMedsSurveyCinryze, cbxMedsSurveyBerinert, cbxMedsSurveyKalbitor, 
		cbxMedsSurveyFirazyr, cbxMedsSurveyNone;
	
	/**
	 * updateView runs on every resume, so changes made in other screens, such as adding a doctor,
	 * show up when the user returns.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		
		CanOne.logState("settings_page");

		updateView();
	}

	/**
	 * save runs before the sync task starts, so the sync works on the values just stored.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause: Saving UserInfo entity");
		save();

		synchronizeAsyncTask = new SynchronizeAsyncTask();
		synchronizeAsyncTask.execute(this);
	}

	/**
	 * Copies stored values into the widgets; several setChecked and setSelection calls here fire
	 * the listeners attached in onCreate.
	 */
	private void updateView()
	{
		userInfo = EntityStorage.getInstance(getApplicationContext())
				.getUserInfoEntity();
		SharedPreferences pref = getSharedPreferences("general_pref",
				MODE_PRIVATE);

		edtFirstName.setText(userInfo.getFirstname());
		edtLastName.setText(userInfo.getLastname());

		String gender = userInfo.getGender();
		RadioButton male = (RadioButton) findViewById(R.id.setting_radio_male);
		RadioButton female = (RadioButton) findViewById(R.id.setting_radio_female);
				
		// An empty gender clears both buttons; any non-empty value other than "female" checks the
		// male button.
		if (gender == null || gender.length() == 0)
		{
			this.gender.clearCheck();
		}
		else
		{
			if (gender.equals("female"))
			{
				male.setChecked(false);
				female.setChecked(true);
			}
			else
			{
				male.setChecked(true);
				female.setChecked(false);
			}
		}
		
		Date dob = null;
		// With no stored birthdate the label keeps whatever text it already had.
		if ((dob = userInfo.getBirthdate()) != null)
		{
			date_of_birth_value.setText(sdf.format(dob));
		}

		edtWeight.setText((userInfo.getWeight()) != null ? userInfo.getWeight()
				.toString() : "");
		String weight_unit = userInfo.getWeightUnit();
		if (weight_unit != null)
		{
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerWeightUnit
					.getAdapter();
			spinnerWeightUnit.setSelection(adapter.getPosition(weight_unit));
		}
		edtHeight.setText((userInfo.getHeight()) != null ? userInfo.getHeight()
				.toString() : "");
		String height_unit = userInfo.getHeightUnit();
		if (height_unit != null)
		{
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerHeightUnit
					.getAdapter();
			spinnerHeightUnit.setSelection(adapter.getPosition(height_unit));
		}

		edtPhone.setText(userInfo.getPhone());
		
		txtDiagnosisValue.setText(EncoderDecoder.getLocalizedString(userInfo.getDiagnosis(), ctx));
		
		Date diagnosis_date = userInfo.getDiagnoseddate();
		if (diagnosis_date != null) {
			txtDiagnosisDateValue.setText(sdf.format(diagnosis_date));
		}


		// The label is chosen now, but the click handler counts doctors again, so it acts on the
		// count at click time.
		if (EntityStorage.getInstance(ctx).getDoctorEntities().size() > 0)
			doctorBtn.setText(R.string.settings_doctor_see_txt);
		else
			doctorBtn.setText(R.string.settings_doctor_who_is_txt);
		
		doctorBtn.setOnClickListener(new OnClickListener()
		{			
			public void onClick(View v)
			{
				if (EntityStorage.getInstance(ctx).getDoctorEntities().size() > 0)
				{
					startActivity(new Intent(ctx, MyDoctorsActivity.class));
				}
				else
				{
					// A state of "--" is what the country dialog stores for a non-US country; that
					// case goes straight to manual entry instead of the search screen.
					if (userInfo.getState() != null && userInfo.getState().equals("--"))
						startActivity(new Intent(ctx, AddDoctorActivity.class));
					else
						startActivity(new Intent(ctx, SearchDoctorActivity.class));
				}
			}
		});
		
		edtStreet.setText(userInfo.getStreet());

		edtCity.setText(userInfo.getCity());

		txtStateValue.setText(EncoderDecoder.getLocalizedString(userInfo.getState(), ctx));

		edtZip.setText(userInfo.getZip());
		
		// Countries are stored as codes and localized through a key made by prefixing "c", so "US"
		// is looked up as "cUS".
		txtCountryValue.setText((userInfo.getCountry() != null && userInfo.getCountry().length() > 0) 
				? EncoderDecoder.getLocalizedString("c" + userInfo.getCountry(), ctx) : "");
		
		if (userInfo.getEmail_notification() == null)
			userInfo.setEmail_notification("enabled");
		
		// abilita il bottone solo se è Android >= 2.2
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		// The push preference defaults to true; if the check state changes, setChecked fires
		// onCheckedChanged, which writes the preference and may send a registration intent.
		if (sdkVersion >= 8 && pref.getBoolean("c2dm_push_enabled", true))
		{
			togglePushNotification.setChecked(true);
		}
		else
		{
			togglePushNotification.setChecked(false);
		}

		boolean pass_enabled = pref.getBoolean("password_enabled", false);
		togglePasswordProtection.setChecked(pass_enabled);

		String password = pref.getString("password", "");
		edtPassword.setText(password);
		
        // Runs after the localized diagnosis is set, so non-empty free text overrides it.
        if (diagnosedOther != null && diagnosedOther.length() > 0)
        {
        	txtDiagnosisValue.setText(diagnosedOther);
        	
        } 
        
        try
		{
        	// The survey is a JSON array of the localized medication labels saved by save; each
        	// element is compared with the current resource strings.
        	if (userInfo.getMedsSurvey() != null)
        	{
				JSONArray medsSurvey = new JSONArray(userInfo.getMedsSurvey());
				if (medsSurvey.length() > 0)
				{
					// Checkboxes are only set here, never cleared; because each setChecked fires
					// the exclusion rule in onCheckedChanged, the last matching element wins, so
					// an array holding a medication and then the none label ends with only none
					// checked.
					for (int i = 0; i < medsSurvey.length(); i++)
					{
						String med = medsSurvey.getString(i);
	
						String cinryze = getResources().getString(R.string.meds_survey_cinryze);
						if (med.equals(cinryze))
							cbxMedsSurveyCinryze.setChecked(true);
						
						String berinert = getResources().getString(R.string.meds_survey_berinert);
						if (med.equals(berinert))
							cbxMedsSurveyBerinert.setChecked(true);
						
						String kalbitor = getResources().getString(R.string.meds_survey_kalbitor);
						if (med.equals(kalbitor))
							cbxMedsSurveyKalbitor.setChecked(true);
						
						String firazyr = getResources().getString(R.string.meds_survey_firazyr);
						if (med.equals(firazyr))
							cbxMedsSurveyFirazyr.setChecked(true);
						
						String none = getResources().getString(R.string.meds_survey_none);
						if (med.equals(none))
							cbxMedsSurveyNone.setChecked(true);
						
					}				
				}
        	}
        	
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies widget text into userInfo, writes the password preference, and stores the entity;
	 * called from onPause.
	 */
	public void save()
	{
		// salvo sul database
		userInfo.setFirstname(edtFirstName.getText().toString());
		userInfo.setLastname(edtLastName.getText().toString());

		// An empty field keeps the stored value; Integer.parseInt accepts only whole numbers, so
		// "70" is stored as 70 and "70.5" throws NumberFormatException.
		String weight = edtWeight.getText().toString();
		if (weight != null && weight.length() > 0)
		{
			userInfo.setWeight(Integer.parseInt(weight));
		}

		// Height is parsed as a double, so "5.9" is stored as 5.9; empty text keeps the stored
		// height.
		String height = edtHeight.getText().toString();
		if (height != null && height.length() > 0)
		{
			userInfo.setHeight(Double.parseDouble(height));
		}
		userInfo.setPhone(edtPhone.getText().toString());
		
		userInfo.setStreet(edtStreet.getText().toString());

		userInfo.setCity(edtCity.getText().toString());

		// An empty field skips the block, so the stored ZIP is kept rather than cleared.
		if (edtZip.getText().toString().length() > 0)
		{
			// A US ZIP is five digits with an optional dash and four digits, such as "12345" or
			// "12345-6789"; the postal code of another country is kept as typed. A non-matching US
			// value keeps the old ZIP and shows a toast.
			String zipPattern = "^\\d{5}(-\\d{4})?$";
			String country = userInfo.getCountry();

			// A null or empty country gets the US check too, so "ABC" is rejected unless a non-US
			// country is set.
			if (Pattern.matches(zipPattern, edtZip.getText().toString()) || (country != null && country.length() > 0 && !"US".equals(country)))
			{
				userInfo.setZip(edtZip.getText().toString());
			}
			else
				Toast.makeText(ctx, "Invalid Zip Code", Toast.LENGTH_SHORT).show();
		}
		
		// Labels are added in fixed checkbox order; with nothing checked the result is "[]", a
		// two-character string, which still counts as filled for needRequiredSettings.
		JSONArray medsSurvey = new JSONArray();
		if (cbxMedsSurveyCinryze.isChecked())
			medsSurvey.put(getResources().getString(R.string.meds_survey_cinryze));
		
		if (cbxMedsSurveyBerinert.isChecked())
			medsSurvey.put(getResources().getString(R.string.meds_survey_berinert));
		
		if (cbxMedsSurveyKalbitor.isChecked())
			medsSurvey.put(getResources().getString(R.string.meds_survey_kalbitor));
		
		if (cbxMedsSurveyFirazyr.isChecked())
			medsSurvey.put(getResources().getString(R.string.meds_survey_firazyr));
		
		if (cbxMedsSurveyNone.isChecked())
			medsSurvey.put(getResources().getString(R.string.meds_survey_none));
		
		userInfo.setMedsSurvey(medsSurvey.toString());
		
		// salvo il valore della password
		SharedPreferences prefs = getSharedPreferences("general_pref",
				MODE_PRIVATE);
		// The password text is written on every save, whether or not protection is enabled; commit
		// writes synchronously.
		Editor editor = prefs.edit();
		editor.putString("password", edtPassword.getText().toString());
		editor.commit();

		EntityStorage.getInstance(getApplicationContext()).save(userInfo);
	}

	/**
	 * Maps each clickable row to its managed dialog; other ids are ignored.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.setting_dob:
			showDialog(DATE_OF_BIRTH_DIALOG);
			break;
		case R.id.setting_diagnosis:
			showDialog(DIAGNOSIS_DIALOG);
			break;
		case R.id.setting_diagnosis_date:
			showDialog(DIAGNOSIS_DATE_DIALOG);
			break;
			
		case R.id.setting_state:
			showDialog(STATE_DIALOG);
			break;
		case R.id.setting_country:
			showDialog(COUNTRY_DIALOG);
			break;

		default:
			break;
		}

	}

	/**
	 * The text fields are read in save, so focus changes need no action here.
	 */
	public void onFocusChange(View v, boolean hasFocus)
	{
		switch (v.getId())
		{
		default:
			break;
		}
	}

	/**
	 * Handles the medication checkboxes and the three preference toggles.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
		case R.id.meds_survey_cinryze_cbx:
		case R.id.meds_survey_berinert_cbx:
		case R.id.meds_survey_kalbitor_cbx:
		case R.id.meds_survey_firazyr_cbx:
			// Checking any medication unchecks none, and checking none unchecks all four; the
			// nested setChecked(false) calls re-enter this method with isChecked false and do
			// nothing more.
			if (isChecked)
			{
				cbxMedsSurveyNone.setChecked(false);
			}
			break;
			
		case R.id.meds_survey_none_cbx:
			if (isChecked)
			{
				cbxMedsSurveyCinryze.setChecked(false);
				cbxMedsSurveyBerinert.setChecked(false);
				cbxMedsSurveyKalbitor.setChecked(false);
				cbxMedsSurveyFirazyr.setChecked(false);
			}
			break;
			
		case R.id.settings_socialize_ask_to_share_tgl:
			SharedPreferences prefs = getSharedPreferences("general_pref",
					MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putBoolean("socialize_ask_to_share", isChecked);
			editor.commit();
			break;
		case R.id.setting_toggle_push_not:
			Log.d(TAG, "Toggle Push Notification" + isChecked);
			// The preference is written before any registration, so the choice is stored even if
			// the registration intent fails.
			prefs = getSharedPreferences("general_pref",
					MODE_PRIVATE);
			editor = prefs.edit();
			editor.putBoolean("c2dm_push_enabled", isChecked);
			editor.commit();

			if (isChecked)
			{

				// A registration intent goes out only when no registration id is stored under
				// "c2dm_registration_id"; the unregister branch likewise runs only when one is
				// stored.
				String c2mdRegistrationId = prefs.getString(
						"c2dm_registration_id", null);

				if (c2mdRegistrationId == null)
				{

					Intent registrationIntent = new Intent(
							"com.google.android.c2dm.intent.REGISTER");
					// The "app" extra carries a PendingIntent that identifies this application to
					// the registration service.
					registrationIntent.putExtra("app", PendingIntent
							.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
					registrationIntent.putExtra("sender", "push-sender@mail.example");

					registrationIntent.setPackage("com.google.android.gsf");
					startService(registrationIntent);
				}
			}
			else
			{
				String c2mdRegistrationId = prefs.getString(
						"c2dm_registration_id", null);

				if (c2mdRegistrationId != null)
				{

					Intent unregIntent = new Intent(
							"com.google.android.c2dm.intent.UNREGISTER");
					unregIntent.putExtra("app", PendingIntent.getBroadcast(
							this, 0, new Intent(), 0)); // boilerplate
					unregIntent.setPackage("com.google.android.gsf");
					startService(unregIntent);
				}
			}
			break;

		case R.id.setting_toggle_password_prot:
			Log.d(TAG, "Toggle Password Protection" + isChecked);
			prefs = getSharedPreferences("general_pref", MODE_PRIVATE);
			editor = prefs.edit();
			if (isChecked)
			{
				// With an empty password a warning opens whose OK and Cancel buttons both uncheck
				// the toggle, which re-enters here with false and stores password_enabled as
				// false.
				if (edtPassword.getText().toString().equals(""))
				{
					showDialog(PASSWORD_DIALOG2);
				}
				else
				{
					// The flag is stored as true at once; Cancel in the confirmation unchecks the
					// toggle, which stores false again.
					showDialog(PASSWORD_DIALOG);
					editor.putBoolean("password_enabled", true);
					editor.commit();
				}
			}
			else
			{
				editor.putBoolean("password_enabled", false);
				editor.commit();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Managed dialogs are built once and reused, so the parts that depend on current state are
	 * refreshed here before each show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case PASSWORD_DIALOG:
			((AlertDialog) dialog)
					.setMessage(String
							.format(getResources().getString(
									R.string.are_you_sure_to_set_password),
									edtPassword.getText().toString()));
			break;
		case DIAGNOSED_OTHER_DIALOG:
			EditText txtOtherDiagnosis = (EditText) dialog.findViewById(R.id.diagnosed_other);
			
			txtOtherDiagnosis.setText((diagnosedOther != null) ? diagnosedOther : "");
			break;
		default:
			break;
		}

	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Cleared so a stale pick from an earlier dialog is not read by a new one.
		dialogItemSelected = null;
		switch (id)
		{
		case DATE_OF_BIRTH_DIALOG:
			dialog = new DatePickerDialog(this, dobSetListener,
					user_dob_Year, user_dob_Month, user_dob_Day);
			break;

		case DIAGNOSIS_DIALOG:

			// ArrayUtils.indexOf returns -1 when the localized current diagnosis is not in the
			// array, which leaves no item pre-selected.
			int index = ArrayUtils.indexOf(diagnosis_array, EncoderDecoder.getLocalizedString(userInfo.getDiagnosis(), ctx));
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.diagnosis)
			.setSingleChoiceItems(R.array.diagnosis, 
					index,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							/* User clicked on a radio button do some stuff */
							Log.d(TAG, "Cliccato: " + diagnosis_array[whichButton]);
							dialogItemSelected = diagnosis_array[whichButton];
							Toast.makeText(getApplicationContext(),
									diagnosis_array[whichButton],
									Toast.LENGTH_SHORT).show();
							dismissDialog(DIAGNOSIS_DIALOG);
							
							// Choosing the last item clears the stored diagnosis and asks for free
							// text; any other item stores the unlocalized value from
							// EncoderDecoder.getOriginalString and drops the free text.
							if (whichButton == diagnosis_array.length - 1) // OTHER
							{
								userInfo.setDiagnosis(null);
								txtDiagnosisValue.setText("");
								
								showDialog(DIAGNOSED_OTHER_DIALOG);
							}
							else
							{
								diagnosedOther = null;
								userInfo.setDiagnosedOther(diagnosedOther);
								userInfo.setDiagnosis(EncoderDecoder.getOriginalString(dialogItemSelected, ctx));
								txtDiagnosisValue.setText(dialogItemSelected);
							}
						}
					}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();
			break;
		case DIAGNOSIS_DATE_DIALOG:
			dialog = new DatePickerDialog(this,
					diagnosisSetListener, user_diagnosis_Year, user_diagnosis_Month, user_diagnosis_Day);
			break;
		case PASSWORD_DIALOG:
			// Built with the password text at creation time; onPrepareDialog rewrites the message
			// before each later show.
			String message = String.format(getResources().getString(
					R.string.are_you_sure_to_set_password),
					edtPassword.getText().toString());

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									SharedPreferences prefs = getSharedPreferences(
											"general_pref", MODE_PRIVATE);
									Editor editor = prefs.edit();
									editor.putBoolean("password_enabled", true);
									editor.commit();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									togglePasswordProtection.setChecked(false);
								}
							}).create();
			break;
		case PASSWORD_DIALOG2:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.set_a_password)
					.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton)
										{
											togglePasswordProtection.setChecked(false);
										}
									})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									togglePasswordProtection.setChecked(false);
								}
							}).create();
			break;

		case DIAGNOSED_OTHER_DIALOG:
			// The inflated view is captured by the Save handler, which reads its text field when
			// the button is pressed.
			final View view = LayoutInflater.from(this).inflate(R.layout.diagnosed_other, null);
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.other_diagnosis)
					.setView(view)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									/* User clicked Yes so do some stuff */
									diagnosedOther = ((EditText) view.findViewById(R.id.diagnosed_other)).getText().toString();

									// Non-empty text is stored with the diagnosis "Other"; empty
									// text opens the required notice, whose OK reopens this
									// dialog, so the loop repeats until text is entered or Cancel
									// is pressed.
									if (diagnosedOther != null && diagnosedOther.length() != 0)
									{
										userInfo.setDiagnosedOther(diagnosedOther);
										txtDiagnosisValue.setText(diagnosedOther);
										userInfo.setDiagnosis("Other");
									}
									else
									{
										showDialog(DIAGNOSIS_OTHER_REQUIRED);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									// Cancel keeps an earlier non-empty free text; after an empty
									// Save the field holds "", so Cancel then clears it, and since
									// choosing "other" nulled the diagnosis, no diagnosis remains.
									if (diagnosedOther != null && diagnosedOther.length() > 0)
									{
										txtDiagnosisValue.setText(diagnosedOther);
										userInfo.setDiagnosis("Other");
									}
									else
									{
										diagnosedOther = null;
										userInfo.setDiagnosedOther(diagnosedOther);
										txtDiagnosisValue.setText("");
									}
								}
							}).create();
			break;
		
		case DIAGNOSIS_OTHER_REQUIRED:
			dialog = new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(R.string.other_diagnosis)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.diagnosis_other_required_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{
									showDialog(DIAGNOSED_OTHER_DIALOG);
								}
							}).create();
			break;		
		// OK only dismisses the notice; the birthdate stays as it was before the rejected pick.
		case AGE_LIMIT_DIALOG:
			dialog = new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(R.string.app_name)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.age_limit_reminder_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{
								}
							}).create();
			break;
		case STATE_DIALOG:
			int selection = -1;
			// Preselects the stored state by its localized label, or nothing when it is not found.
			selection = ArrayUtils.indexOf(states_array, EncoderDecoder.getLocalizedString(userInfo.getState(), ctx));
			
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.settings_state_lbl).setSingleChoiceItems(
					R.array.us_states,
					selection,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							/* User clicked on a radio button do some stuff */
							dialogItemSelected = states_array[whichButton];
							Toast.makeText(getApplicationContext(),
									states_array[whichButton],
									Toast.LENGTH_SHORT).show();
								
							userInfo.setState(EncoderDecoder.getOriginalString(dialogItemSelected, ctx));							

							// Any state after the first implies the country "US"; choosing the
							// first entry clears the country only when it was "US", leaving
							// another country in place.
							if (whichButton > 0)
							{
								userInfo.setCountry("US");
								txtCountryValue.setText(EncoderDecoder.getLocalizedString("cUS", ctx));
							}
							else if ("US".equals(userInfo.getCountry()))
							{				
								userInfo.setCountry("");
								txtCountryValue.setText("");
							}
								
							txtStateValue.setText(dialogItemSelected);
							
							dismissDialog(STATE_DIALOG);
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
						}
					}).create();
			break;
		case COUNTRY_DIALOG:
			selection = -1;
			
			// Without a stored country the dialog opens with nothing pre-selected.
			if (userInfo.getCountry() != null)
				selection = ArrayUtils.indexOf(countries_array, EncoderDecoder.getLocalizedString("c" + userInfo.getCountry(), ctx));
			
			dialog = 
				new AlertDialog.Builder(this)
				.setTitle(R.string.settings_country_lbl)
				.setSingleChoiceItems(
						R.array.world_countries,
						selection,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								/* User clicked on a radio button do some stuff */
								dialogItemSelected = countries_array[whichButton];
								Toast.makeText(getApplicationContext(),
										countries_array[whichButton],
										Toast.LENGTH_SHORT).show();
								
								userInfo.setCountry(EncoderDecoder.getOriginalString(dialogItemSelected, ctx));
								
								// Keeps state and country consistent: choosing "US" clears a "--"
								// state so a real one can be picked, and any other country forces
								// the state to "--".
								if ( EncoderDecoder.getOriginalString(dialogItemSelected, ctx).equals("US"))
								{								
									if ("--".equals(userInfo.getState()))
									{
										userInfo.setState("");
										txtStateValue.setText("");
									}
								}
								else
								{
									if (!"--".equals(userInfo.getState()))
									{
										userInfo.setState("--");
										txtStateValue.setText(EncoderDecoder.getLocalizedString(userInfo.getState(), ctx));
									}
								}

								txtCountryValue.setText(dialogItemSelected);

								dismissDialog(COUNTRY_DIALOG);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
							}
						}).create();
			break;

		default:
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);		
	}
	
	/**
	 * Set by needRequiredSettings and read by getRequiredSettingsDialog, so the check must run,
	 * and return true, before the dialog is built.
	 */
	private static int requiredSettingsMsg;
	/**
	 * Returns true when the stored profile has a gap; a null entity returns false.
	 */
	public static boolean needRequiredSettings(Context ctx)
	{
		boolean more = false;
		
		UserInfoEntity userInfo = EntityStorage.getInstance(ctx.getApplicationContext()).getUserInfoEntity();
		if (userInfo != null)
		{
			String firstname = userInfo.getFirstname();
			String lastname = userInfo.getLastname();
			String gender = userInfo.getGender();
			Date birthdate = userInfo.getBirthdate();
			String diagnosed = userInfo.getDiagnosis();
			String street = userInfo.getStreet();
			String city = userInfo.getCity();
			String state = userInfo.getState();
			String zip = userInfo.getZip();
			String medsSurvey = userInfo.getMedsSurvey();
			List<Entity> doctors = EntityStorage.getInstance(ctx).getDoctorEntities();

			// Profile gaps take precedence: with every field filled but no doctors, the second
			// message is chosen instead, and an empty country alone does not trigger a prompt.
			if ((firstname == null || firstname.length() == 0) || (diagnosed == null || diagnosed.length() == 0) ||
				(lastname == null || lastname.length() == 0) || 
				(gender == null || gender.length() == 0) || 
				(birthdate == null) ||
				(diagnosed == null || diagnosed.length() == 0) ||
				(street == null || street.length() == 0) ||
				(city == null || city.length() == 0) ||
				(state == null || state.length() == 0) || 
				(zip == null || zip.length() == 0) ||
				(medsSurvey == null || medsSurvey.length() == 0))
			{				
				requiredSettingsMsg = R.string.required_settings_dialog_msg;
				more = true;
			}
			else if (doctors.size() == 0)
			{
				requiredSettingsMsg = R.string.required_settings_dialog_new_features_msg;
				more = true;
			}
		}
		
		return more;
	}
	
	/**
	 * The dialog has one button; it opens this activity with the extra that onCreate reads to flag
	 * empty fields.
	 */
	public static Dialog getRequiredSettingsDialog(final Activity activity)
	{
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.app_name)
		.setMessage(requiredSettingsMsg)
		.setPositiveButton(R.string.set_now,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton)
					{
						/* User clicked Yes so do some stuff */
						Intent i = new Intent(activity, SettingsActivity.class);
						i.putExtra("com.lannefen.haemonitor.RequiredSettings", true);
						activity.startActivity(i);
					}
				}).create();
	}
}
