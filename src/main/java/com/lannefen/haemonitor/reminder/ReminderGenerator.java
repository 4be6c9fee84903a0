/*
 * Base class for reminder producers. Subclasses fill the shared reminders queue in
 * createReminders, and callers read the queue back through getReminders.
 */
package com.lannefen.haemonitor.reminder;

import java.util.Enumeration;

public abstract class ReminderGenerator {
	
	Reminders reminders = new Reminders();
	
	public Reminders getReminders() {
		return reminders;
	}
	
	public abstract void createReminders();
	
	/**
	 * Only an exact class match counts, so a subclass instance does not match its parent class.
	 */
	public boolean checkIfReminderAlreadyExists(Class<?> clazz) {
		boolean result = false;
		Enumeration<IReminder> elements = reminders.getReminders();
		while (elements.hasMoreElements()) {
			IReminder reminder = elements.nextElement();
			if(reminder.getClass().equals(clazz)) {				
				result = true;
				break;
			}
		}		
		return result;
	}
}
