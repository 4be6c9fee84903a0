/*
 * Collects shared constants: one integer code per screen, intent extra keys, shared preference
 * keys, a request code and custom result codes. It holds no state or logic, and a value only works
 * if both the sender and the receiver use the same one.
 */
package com.lannefen.haemonitor;

public class ActivityConstants {
    /**
     * Screen codes run from 1 to 39 and are all distinct, with 36 and 38 skipped. The protected
     * ones can be read only within this package or by subclasses.
     */
    public static final int REGISTRATION_ACTIVITY = 1;
    public static final int LOGIN_ACTIVITY = 2;
    public static final int HOME_ACTIVITY = 3;
    public static final int LOG_ATTACK_ACTIVITY = 4;
    public static final int LOG_MEAL_ACTIVITY = 5;
    public static final int LOG_STRESS_ACTIVITY = 6;
    public static final int LOG_MISSEDMED_ACTIVITY = 7;
    public static final int LOG_PAIN_ACTIVITY = 8;
    public static final int LOG_CUSTOM_SYMPTOM_ACTIVITY = 9;

    public static final int DATE_TIME_ACTIVITY = 10;
    public static final int MEDICATIONS_LIST_ACTIVITY = 11;
    public static final int ADD_MEDICATION_ACTIVITY = 12;
    public static final int MEDICATIONS_HISTORY_ACTIVITY = 13;
    public static final int CUSTOM_SYMPTOMS_LIST_ACTIVITY = 14;
    public static final int MEAL_TIMES_ACTIVITY = 15;
    public static final int RECENT_FOODS_ACTIVITY = 16;
    public static final int FOOD_ACTIVITY = 17;
    public static final int VIEW_REPORT_ACTIVITY = 18;
    public static final int MY_CHART_ACTIVITY = 19;
    public static final int SETTINGS_ACTIVITY = 20;
    protected static final int TERMS_OF_SERVICE_ACTIVITY = 21;
    protected static final int PRIVACY_POLICY_ACTIVITY = 22;
    public static final int COMMUNITY_POST_ACTIVITY = 23;
    public static final int FOURSQUARE_CONNECT_ACTIVITY = 24;

    public static final int QUESTIONS_FOR_DOC_ACTIVITY = 25;
    public static final int PHOTOTHERAPY_ACTIVITY = 26;

    public static final int LATEST_NEWS_ACTIVITY = 27;
    public static final int DAILY_LOGS_ACTIVITY = 28;
    public static final int NEWS_ACTIVITY = 29;
    public static final int HELP_ACTIVITY = 30;
    public static final int ATTACK_LOCATION_ACTIVITY = 31;
    public static final int LOG_HOSPITALIZATION_ACTIVITY = 32;
    public static final int HOSPITALIZATION_DETAILS_ACTIVITY = 33;
    public static final int ATTACK_ENDED_ACTIVITY = 34;

    public static final int MY_DOCTORS_ACTIVITY = 35;
    public static final int EDIT_DOCTOR_ACTIVITY = 37;

    protected final static int DOCTOR_SEARCH_RESULTS_ACTIVITY = 39;


    /**
     * Extra keys carry the package name as a prefix, which keeps them apart from keys that other
     * apps put in the same Intent.
     */
    public static final String INTENT_EXTRA_KEY_MYSTATUS_START_UNIXTIME =
            "com.lannefen.haemonitor.MyStatusStartUnixtime";
    public static final String INTENT_EXTRA_KEY_MYSTATUS_END_UNIXTIME =
            "com.lannefen.haemonitor.MyStatusEndUnixtime";

    public static final String INTENT_EXTRA_KEY_REQUIRED_SETTINGS =
            "com.lannefen.haemonitor.RequiredSettings";
    public static final String INTENT_EXTRA_KEY_REQUIRED_DOB =
            "com.lannefen.haemonitor.RequiredDOB";
    public static final String INTENT_EXTRA_KEY_NOTIFICATION_MSG =
            "com.lannefen.haemonitor.NotificationMsg";
    public static final String INTENT_EXTRA_KEY_DATA_GAP_DATE =
            "com.lannefen.haemonitor.DataGapEntities";

    /**
     * Preference key names; AcceptOtherTermsActivity writes the NewTermsAccepted flag to
     * general_pref using the same literal text.
     */
    public static final String PREFS_KEY_WHEN_SHOW_NEW_TERMS =
            "WhenShowNewTerms";
    public static final String PREFS_KEY_NEW_TERMS_ACCEPTED =
            "NewTermsAccepted";

    /**
     * Its value 1 equals REGISTRATION_ACTIVITY, so a check on the number alone cannot tell the two
     * apart.
     */
    public static final int REQUEST_DATA_GAP = 1;

    protected static final String INTENT_EXTRA_KEY_SHOW_REMINDER_FREQUENCY_ADVICE =
            "com.lannefen.haemonitor.ShowReminderFrequencyAdvice";

    /**
     * Result codes are negative to stay clear of Activity.RESULT_CANCELED (0), RESULT_OK (-1) and
     * RESULT_FIRST_USER (1); for example, RESULT_QUIT is -2, one below RESULT_OK.
     */
    public static final int RESULT_QUIT = -2;
    public static final int RESULT_NO_CONNECTION = -3;
    public static final int RESULT_SUCCESS = -4;
    public static final int RESULT_REFRESH = -5;
}
