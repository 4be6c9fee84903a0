/*
 * Hands out the SQLite database to one caller at a time through a singleton lock. openDatabase
 * waits until no one holds it, then opens it and begins a transaction. Each caller must hand it
 * back to closeDatabase, which commits only when succesfull is true, closes it and wakes one
 * waiter.
 */
package com.lannefen.haemonitor.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseConnection {
	
	private boolean locked = false;
	private static DatabaseConnection instance;
	
	public static synchronized DatabaseConnection getInstance() {
        if (instance == null) {
            instance = new DatabaseConnection();
        }
        return instance;
    }
	
	public synchronized SQLiteDatabase openDatabase(SqliteDatabase databaseHelper) {
		// An interrupt is printed and the wait resumes, so a caller cannot get past the lock.
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		locked = true;
		try {
			SQLiteDatabase db = databaseHelper.open();
			db.beginTransaction();
			return db;
		} catch (RuntimeException e) {
			// A database that cannot be opened leaves no holder to release the lock, so it is
			// released here.
			locked = false;
			notify();
			throw e;
		}
	}
	
	public synchronized void closeDatabase(SQLiteDatabase db, boolean succesfull) {
		try {
			if (succesfull)
				db.setTransactionSuccessful();
		} finally {
			if (db.isOpen()) {
				db.endTransaction();
				db.close();
			}
			locked = false;
			notify();
		}
	}

}
