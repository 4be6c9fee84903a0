/*
 * A first-in, first-out queue of reminders backed by a Vector. put adds at the end, and next takes
 * from the front.
 */
package com.lannefen.haemonitor.reminder;

import java.util.Enumeration;
import java.util.Vector;

public class Reminders {

	Vector<IReminder> reminders = new Vector<IReminder>();
	
	public Enumeration<IReminder> getReminders() {
		return reminders.elements();
	}

	public void put(IReminder reminder) {
		reminders.addElement(reminder);
	}
	
	/**
	 * Returns null when the queue is empty. Otherwise it removes and returns the oldest reminder.
	 */
	public IReminder next() {
		IReminder result = null;
		if (reminders.size() > 0) {
			result = reminders.get(0);
			reminders.remove(0);
		}
		return result;
	}
	
	public void clear() {
		reminders.clear();
	}
}
