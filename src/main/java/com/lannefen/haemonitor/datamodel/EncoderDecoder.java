package com.lannefen.haemonitor.datamodel;

import java.util.Locale;

import android.content.Context;
import android.content.res.Resources;

import com.lannefen.haemonitor.R;

/**
 * Maps a stored ("original") value to the label shown ("localized") and back, by position in
 * the string arrays of res/values/arrays_codes.xml. States are stored as their two-letter code
 * ("--" for outside the US); diagnosis, unit and frequency as their English labels; a country as
 * its ISO code, which callers look up as "c" + code (the prefix keeps "CA" the state apart from
 * Canada). Null gives null and a value found nowhere is returned as it is.
 */
public class EncoderDecoder {

	/** The codes of R.array.us_states, in its order; us_states_doctor has the same states. */
	private static final String[] STATE_CODES = { "--", "AL", "AK", "AZ", "AR", "CA", "CO", "CT",
			"DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA",
			"MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK",
			"OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY" };

	private static final String[] DIAGNOSIS = { "HAE type I", "HAE type II",
			"HAE with normal C1-INH", "Other" };

	private static final String[] DOSAGE_UNITS = { "mg", "ml", "units", "tablets", "capsules",
			"drops", "puffs" };

	private static final String[] FREQUENCIES = { "daily", "weekly", "monthly", "as needed",
			"one time" };

	private static final int[] ARRAYS = { R.array.us_states, R.array.diagnosis,
			R.array.dosage_unit, R.array.med_frequency };

	private static final String[][] CODES = { STATE_CODES, DIAGNOSIS, DOSAGE_UNITS, FREQUENCIES };

	public static String getLocalizedString(String original, Context context) {
		if (original == null)
			return null;
		Resources res = context.getResources();
		if (original.matches("c[A-Z]{2}")) {
			String name = new Locale("", original.substring(1)).getDisplayCountry(Locale.ENGLISH);
			String[] countries = res.getStringArray(R.array.world_countries);
			for (String country : countries) {
				if (country.equals(name))
					return country;
			}
			return original;
		}
		for (int i = 0; i < ARRAYS.length; i++) {
			for (int j = 0; j < CODES[i].length; j++) {
				if (CODES[i][j].equals(original))
					return res.getStringArray(ARRAYS[i])[j];
			}
		}
		return original;
	}

	public static String getOriginalString(String localized, Context context) {
		if (localized == null)
			return null;
		Resources res = context.getResources();
		for (int i = 0; i < ARRAYS.length; i++) {
			String[] labels = res.getStringArray(ARRAYS[i]);
			for (int j = 0; j < labels.length; j++) {
				if (labels[j].equals(localized))
					return CODES[i][j];
			}
		}
		String[] doctorStates = res.getStringArray(R.array.us_states_doctor);
		for (int j = 1; j < doctorStates.length; j++) {
			if (doctorStates[j].equals(localized))
				return STATE_CODES[j];
		}
		for (String code : Locale.getISOCountries()) {
			if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(localized))
				return code;
		}
		return localized;
	}
}
