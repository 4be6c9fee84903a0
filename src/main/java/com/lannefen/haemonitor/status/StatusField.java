package com.lannefen.haemonitor.status;

import java.util.Locale;

/**
 * A value on the 0-10 scale of the status bar, where 10 is best.
 */
public class StatusField {

	private double value;

	public StatusField(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	/** One decimal, e.g. "7.5". */
	public String getFormattedValue() {
		return String.format(Locale.US, "%.1f", value);
	}
}
