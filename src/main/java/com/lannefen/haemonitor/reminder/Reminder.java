/*
 * Holds a reminder's title and message. Subclasses supply show and dismiss.
 */
package com.lannefen.haemonitor.reminder;

public abstract class Reminder implements IReminder {

	protected String title;
	protected String message;	
	
	public Reminder(String title, String msg) {
		this.title = title;
		this.message = msg;
	}
	
}
