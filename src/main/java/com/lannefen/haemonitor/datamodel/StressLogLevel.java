package com.lannefen.haemonitor.datamodel;

/**
 * A stress level, 0-10 on the scale of LogLevel.
 */
public class StressLogLevel extends LogLevel {

	public StressLogLevel(String value) {
		super(value);
	}
}
