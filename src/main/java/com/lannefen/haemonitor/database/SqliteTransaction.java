package com.lannefen.haemonitor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SqliteTransaction {

	/**
	 * Runs one SQL statement in its own transaction; a failing statement is rolled back and its
	 * exception passed on.
	 */
	public static void doQuery(String sql, Context context) {
		SQLiteDatabase db = DatabaseConnection.getInstance().openDatabase(SqliteDatabase.getInstance(context));
		boolean ok = false;
		try {
			db.execSQL(sql);
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
	}
}
