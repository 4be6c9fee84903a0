/*
 * Runs a two-way sync between the local database and the server. It reads every row changed since
 * the last sync, closes the database, sends those rows with the server time of the last sync, then
 * reopens the database to write the server's rows and the new sync times. A single instance is
 * kept for each application context, and the sync method is synchronized, so two syncs never run
 * at once through one instance. After a failed sync errorCode holds the facade's response code;
 * after a successful one it is 0.
 */
package com.lannefen.haemonitor.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannefen.haemonitor.database.DatabaseConnection;
import com.lannefen.haemonitor.database.SqliteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the local tables and the server's copy in step, one sync at a time. What goes up is
 * {server_time_at_last_sync, tables:{table:[row...]}} with every row whose lastUpdate is newer
 * than the last sync (deleted rows included, as live=0); what comes down is
 * {server_time, tables:{table:[row...]}}, the rows changed on the server since then.
 */
public class Synchronizer {

	/**
	 * Each table listed must have a lastUpdate column, because every one is queried on it.
	 */
	private static final String[] SYNCED_TABLES = { "hae_user_info", "hae_med", "hae_current_med", "hae_log", "hae_log_attack",
			"hae_log_hospitalization", "hae_log_custom_symptom", "hae_log_stress", "hae_custom_symptom", "hae_attack_location",
			"hae_doctor", "hae_question" };

	private static Synchronizer instance;

	private Context ctx;
	private RestClientFacade restClientFacade;
	private int errorCode;

	public static synchronized Synchronizer getInstance(Context ctx) {
		// Rebuilt when the caller's application context differs, so the stored context and facade
		// never belong to another application.
		if (instance == null || instance.ctx != ctx.getApplicationContext()) {
			instance = new Synchronizer(ctx);
		}
		return instance;
	}

	private Synchronizer(Context ctx) {
		this.ctx = ctx.getApplicationContext();
		// The facade gets the context as passed in, not the application context kept in ctx.
		restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
	}

	public synchronized boolean synchronizeDatabaseWithServer() {
		SharedPreferences pref = ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		// Missing session values are sent as empty strings rather than stopping the sync.
		String sessionName = pref.getString("session_name", "");
		String sessionID = pref.getString("session_id", "");

		// Taken before the rows are read; it becomes the threshold for lastUpdate on the next
		// sync.
		long clientTime = System.currentTimeMillis();
		HashMap<String, Object> dataToSend = new HashMap<String, Object>();
		HashMap<String, Object> tables = new HashMap<String, Object>();
		SqliteDatabase helper = SqliteDatabase.getInstance(ctx);
		SQLiteDatabase db = DatabaseConnection.getInstance().openDatabase(helper);
		boolean ok = false;
		try {
			Cursor info = db.rawQuery("SELECT client_time_at_last_sync, server_time_at_last_sync FROM hae_application_info", null);
			long lastClientTime = 0;
			long lastServerTime = 0;
			// With no info row both times stay 0, so every row of every table is sent and the
			// server is asked for everything.
			if (info.moveToFirst()) {
				lastClientTime = info.getLong(0);
				lastServerTime = info.getLong(1);
			}
			info.close();
			for (String table : SYNCED_TABLES) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				// The table name comes from the constant list, and the time is bound as a
				// parameter.
				Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE lastUpdate > ?", new String[] { String.valueOf(lastClientTime) });
				while (c.moveToNext()) {
					HashMap<String, Object> row = new HashMap<String, Object>();
					for (int i = 0; i < c.getColumnCount(); i++) {
						// Null and blob columns match no case, so they are left out of the row map
						// entirely.
						switch (c.getType(i)) {
						case Cursor.FIELD_TYPE_INTEGER:
							row.put(c.getColumnName(i), c.getLong(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							row.put(c.getColumnName(i), c.getDouble(i));
							break;
						case Cursor.FIELD_TYPE_STRING:
							row.put(c.getColumnName(i), c.getString(i));
							break;
						default:
							break;
						}
					}
					rows.add(row);
				}
				c.close();
				// Tables without changes are omitted rather than sent as empty lists.
				if (!rows.isEmpty()) {
					tables.put(table, rows);
				}
			}
			dataToSend.put("server_time_at_last_sync", lastServerTime);
			dataToSend.put("tables", tables);
			ok = true;
		} finally {
			// The flag tells closeDatabase whether the whole read finished without throwing.
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}

		// The network call runs while the database is closed, so it is not held open for the
		// request.
		@SuppressWarnings("unchecked")
		HashMap<Object, Object> reply = (HashMap<Object, Object>) restClientFacade.synchronizeSendingChanges(dataToSend, sessionName, sessionID);
		// The stored sync times are untouched, so the next attempt sends the same rows again.
		if (reply == null) {
			errorCode = restClientFacade.getResponseCode();
			return false;
		}

		db = DatabaseConnection.getInstance().openDatabase(helper);
		ok = false;
		try {
			@SuppressWarnings("unchecked")
			HashMap<Object, Object> serverTables = (HashMap<Object, Object>) reply.get("tables");
			if (serverTables != null) {
				for (Map.Entry<Object, Object> entry : serverTables.entrySet()) {
					String table = (String) entry.getKey();
					// Each table's rows arrive as an array of maps.
					for (Object o : (Object[]) entry.getValue()) {
						@SuppressWarnings("unchecked")
						HashMap<Object, Object> row = (HashMap<Object, Object>) o;
						applyRow(db, table, row);
					}
				}
			}
			ContentValues times = new ContentValues();
			times.put("client_time_at_last_sync", clientTime);
			// The reply must carry server_time, and it becomes the threshold sent up next time.
			times.put("server_time_at_last_sync", ((Number) reply.get("server_time")).longValue());
			// No where clause, so every row of hae_application_info gets the new times.
			db.update("hae_application_info", times, null, null);
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
		errorCode = 0;
		return true;
	}

	/**
	 * Inserts or replaces the row by uniqid. The account's user row replaces the device's one user
	 * row, whatever its key.
	 */
	private void applyRow(SQLiteDatabase db, String table, HashMap<Object, Object> row) {
		if (table.equals("hae_user_info")) {
			// Every other user row is removed first, so the table ends with only the account's
			// row.
			db.delete(table, "uniqid <> ?", new String[] { (String) row.get("uniqid") });
		}
		ContentValues values = new ContentValues();
		for (Map.Entry<Object, Object> column : row.entrySet()) {
			Object value = column.getValue();
			// Quoted, since a column may be named by a keyword (desc).
			String name = "\"" + column.getKey() + "\"";
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(name, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				// SQLite has no boolean type, so true is stored as 1 and false as 0.
				values.put(name, (Boolean) value ? 1 : 0);
			} else {
				// Anything else, strings included, is stored as its toString text.
				values.put(name, value.toString());
			}
		}
		// A row with the same unique key is replaced; any other failure throws and ends the apply
		// loop.
		db.replaceOrThrow(table, null, values);
	}

	public int getErrorCode() {
		// 0 after a successful sync; otherwise the code recorded when the send got no reply.
		return errorCode;
	}

	public RestClientFacade getRestClientFacade() {
		// The same facade that the sync uses, so its response code reflects the last call made
		// through it.
		return restClientFacade;
	}
}
