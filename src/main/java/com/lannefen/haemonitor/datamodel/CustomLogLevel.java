package com.lannefen.haemonitor.datamodel;

/**
 * A custom symptom level, 0-10 on the scale of LogLevel (low is good, high is bad).
 */
public class CustomLogLevel extends LogLevel {

	public CustomLogLevel(String value) {
		super(value);
	}
}
