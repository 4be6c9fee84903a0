/*
 * Anything the home screen can show and later dismiss.
 */
package com.lannefen.haemonitor.reminder;

public interface IReminder {

	public void show();
	public void dismiss();
}
