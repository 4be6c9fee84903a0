package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * Turns raw stored values (numbers, strings of digits, null) into typed fields.
 */
public class Serialization {

	/**
	 * Epoch milliseconds, as a number or a string of digits, to a Date. Anything else (null, "")
	 * gives null.
	 */
	public static Date getDate(Object value) {
		if (value instanceof Date)
			return (Date) value;
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		if (value instanceof String && ((String) value).matches("-?\\d+"))
			return new Date(Long.parseLong((String) value));
		return null;
	}

	/**
	 * A number, or a string holding one, to an Integer; anything else gives null.
	 */
	public static Integer getInteger(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return value != null ? Integer.valueOf(value.toString().trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
