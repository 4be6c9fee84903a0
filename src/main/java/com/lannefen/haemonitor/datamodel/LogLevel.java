package com.lannefen.haemonitor.datamodel;

import com.lannefen.haemonitor.R;

/**
 * A logged level as the lists show it: a label, the number and a colour code (1 red, 2 yellow,
 * 3 green, 0 no dot). This base reads the 0-10 scale of the level slider, where 0 is none and 10
 * is the worst: 0-3 green, 4-6 yellow, 7-10 red. A value that is not a number (such as "null")
 * gives the "none" label, an empty number and no dot.
 */
public abstract class LogLevel {

	protected Integer value;

	protected LogLevel(String value) {
		try {
			this.value = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			this.value = null;
		}
	}

	public int getLocalizedStringID() {
		if (value == null || value <= 0)
			return R.string.level_none;
		if (value <= 3)
			return R.string.level_low;
		if (value <= 6)
			return R.string.level_medium;
		return R.string.level_high;
	}

	public String getFormattedNumericValue() {
		return value != null ? value.toString() : "";
	}

	public int getColor() {
		if (value == null)
			return 0;
		if (value <= 3)
			return 3;
		if (value <= 6)
			return 2;
		return 1;
	}
}
