/*
 * Opens, and on first use builds, the app's SQLite file through one shared helper. getInstance
 * keeps a single helper per application context. open() asks it for a writable handle, which makes
 * SQLiteOpenHelper run onCreate when the file does not exist yet. onCreate runs the table
 * statements in array order, then seeds the two rows the rest of storage expects to find.
 */
package com.lannefen.haemonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannefen.haemonitor.datamodel.EntityKey;

/**
 * The app's SQLite file. Reach it only through DatabaseConnection, which closes what open() hands
 * out; the next open() then opens the file again.
 */
public class SqliteDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "haemonitor.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade here runs
	 * no statements.
	 */
	private static final int DATABASE_VERSION = 1;

	private static SqliteDatabase instance;

	private Context context;

	private SqliteDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized SqliteDatabase getInstance(Context context) {
		// Compared by reference: every Activity in one process returns the same application
		// context, so the helper is reused and a new one is built only for a different application
		// context.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new SqliteDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * On the first call this may create the file and run onCreate, so it can do disk work.
	 */
	public SQLiteDatabase open() {
		return getWritableDatabase();
	}

	/**
	 * Creates every table, the device's one user row and the one application info row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String[] tables = { DatabaseConstants.HAE_USER_INFO_DATABASE_CREATE,
				DatabaseConstants.HAE_MED_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_CURRENT_MED_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_LOG_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_LOG_HOSPITALIZATION_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_LOG_ATTACK_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_LOG_CUSTOM_SYMPTOMS_DATABASE_CREATE,
				DatabaseConstants.HAE_LOG_STRESS_DATABASE_CREATE,
				DatabaseConstants.HAE_STATUS_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_LEVEL_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_DOCTOR_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_ATTACK_LOCATION_TABLE_DATABASE_CREATE,
				DatabaseConstants.HAE_APPLICATION_DATABASE_CREATE,
				DatabaseConstants.HAE_CUSTOM_SYMPTOMS_DATABASE_CREATE,
				DatabaseConstants.HAE_QUESTION_TABLE_DATABASE_CREATE };
		// SQLiteOpenHelper runs onCreate inside a transaction, so if one statement throws, the
		// whole creation is rolled back and the next open tries again.
		for (String sql : tables) {
			db.execSQL(sql);
		}
		ContentValues user = new ContentValues();
		// A fresh upper-case UUID, so each new database gets its own user uniqid.
		user.put("uniqid", new EntityKey().asString());
		// insertOrThrow throws instead of returning -1, so a failed seed aborts onCreate like a
		// failed table statement.
		db.insertOrThrow(DatabaseConstants.HAE_USER_INFO_TABLE, null, user);
		ContentValues info = new ContentValues();
		info.put("client_time_at_last_sync", 0);
		info.put("server_time_at_last_sync", 0);
		info.put("db_version_number", 1);
		db.insertOrThrow(DatabaseConstants.HAE_APPLICATION_INFO_TABLE, null, info);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
