/*
 * Maps entities to rows and back. table picks an entity's table by its class, values and logValues
 * turn it into columns, and read rebuilds an entity from a cursor row, choosing the class by table
 * name. load and value run the queries and each opens and closes the shared connection around its
 * cursor. A typed log lives in its own table plus a hae_log row under the same uniqid, and load
 * joins the two so created and log group come back filled. The instance is a singleton bound to
 * the application context.
 */
package com.lannefen.haemonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannefen.haemonitor.database.DatabaseConnection;
import com.lannefen.haemonitor.database.DatabaseConstants;
import com.lannefen.haemonitor.database.SqliteDatabase;
import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.CurrentMedLogEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomEntity;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.HospitalizationLogEntity;
import com.lannefen.haemonitor.datamodel.LogEntity;
import com.lannefen.haemonitor.datamodel.MedEntity;
import com.lannefen.haemonitor.datamodel.QuestionLogEntity;
import com.lannefen.haemonitor.datamodel.Serialization;
import com.lannefen.haemonitor.datamodel.StressLogEntity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.util.DateManagement;

/**
 * Reads and writes the entities, one table per entity class. Dates are stored as epoch
 * milliseconds. save inserts or updates by uniqid and stamps lastUpdate; a typed log also writes
 * its hae_log row under the same key. delete sets live=0 (the row stays for the sync) and every
 * query skips such rows. Each method holds the database once through DatabaseConnection, which is
 * not re-entrant, so no method here calls another while it holds it.
 */
public class EntityStorage {

	/**
	 * Short names for the typed log tables; isLogTable and read compare table names against these.
	 */
	private static final String ATTACKS = DatabaseConstants.HAE_LOG_ATTACK_TABLE;
	private static final String STRESS = DatabaseConstants.HAE_LOG_STRESS_TABLE;
	private static final String SYMPTOMS = DatabaseConstants.HAE_LOG_CUSTOM_SYMPTOM_TABLE;
	private static final String HOSPITALIZATIONS = DatabaseConstants.HAE_LOG_HOSPITALIZATION_TABLE;
	private static final String CURRENT_MEDS = DatabaseConstants.HAE_CURRENT_MED_TABLE;
	private static final String QUESTIONS = DatabaseConstants.HAE_QUESTION_TABLE;
	private static final String LOG = DatabaseConstants.HAE_LOG_TABLE;

	/** Overlaps [from, to]: the values are to, then from. */
	private static final String OVERLAPS = "t.start <= ? AND (t.end IS NULL OR t.end >= ?)";

	/** The logs of the four log tables with their table, date, level and name. */
	private static final String LOGS = "SELECT 'hae_log_attack' AS tablename, start AS date, level, NULL AS name FROM hae_log_attack WHERE live=1"
			+ " UNION ALL SELECT 'hae_log_stress', date, level, NULL FROM hae_log_stress WHERE live=1"
			+ " UNION ALL SELECT 'hae_log_custom_symptom', l.date, l.level, s.name FROM hae_log_custom_symptom l"
			+ " LEFT JOIN hae_custom_symptom s ON s.uniqid=l.refCustomSymptom WHERE l.live=1"
			+ " UNION ALL SELECT 'hae_log_hospitalization', start, NULL, NULL FROM hae_log_hospitalization WHERE live=1";

	/** The user's country has no column in hae_user_info; it is kept in this preference. */
	private static final String COUNTRY_PREF = "country";

	/**
	 * Replaced whenever a caller brings a different application context.
	 */
	private static EntityStorage instance;

	/**
	 * Always the application context, taken in the constructor, so the singleton holds no
	 * Activity.
	 */
	private Context context;

	private EntityStorage(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized EntityStorage getInstance(Context context) {
		// Compared by identity: a caller whose application context is another object gets a fresh
		// instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new EntityStorage(context);
		}
		return instance;
	}

	/**
	 * One now stamps both rows, so a typed log and its hae_log row share lastUpdate. Example:
	 * saving a new StressLogEntity with no created date sets created to now, writes
	 * hae_log_stress, then writes hae_log with type, created and logGroup.
	 */
	public void save(Entity entity) {
		long now = System.currentTimeMillis();
		ContentValues values = values(entity);
		values.put("lastUpdate", now);
		SQLiteDatabase db = open();
		boolean ok = false;
		try {
			write(db, table(entity), entity, values);
			// A plain LogEntity already maps to hae_log through table(), so only subclasses need
			// the second row.
			if (entity instanceof LogEntity && entity.getClass() != LogEntity.class) {
				LogEntity log = (LogEntity) entity;
				// The stamp goes on the entity itself, so the caller sees it; a created date
				// already set is kept on later saves.
				if (log.getCreated() == null)
					log.setCreated(new Date(now));
				ContentValues logValues = logValues(log);
				logValues.put("lastUpdate", now);
				write(db, LOG, entity, logValues);
			}
			// ok stays false if either write throws, and is handed to closeDatabase either way.
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
		// Runs only for the user row, after the database has been released.
		if (entity instanceof UserInfoEntity) {
			context.getSharedPreferences("general_pref", Context.MODE_PRIVATE).edit()
					.putString(COUNTRY_PREF, ((UserInfoEntity) entity).getCountry()).commit();
		}
	}

	/**
	 * Rows are never removed: live=0 and a fresh lastUpdate go to the entity's table and, for any
	 * LogEntity, to hae_log under the same key. A key with no row updates nothing and raises no
	 * error.
	 */
	public void delete(Entity entity) {
		ContentValues values = new ContentValues();
		values.put("live", 0);
		values.put("lastUpdate", System.currentTimeMillis());
		String[] key = { entity.getEntityKey().asString() };
		SQLiteDatabase db = open();
		boolean ok = false;
		try {
			db.update(table(entity), values, "uniqid=?", key);
			if (entity instanceof LogEntity)
				db.update(LOG, values, "uniqid=?", key);
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
	}

	/** Never null: SqliteDatabase creates the device's one user row. */
	public UserInfoEntity getUserInfoEntity() {
		// Takes the first live row, in no set order; if no row is live, get(0) throws.
		UserInfoEntity user = (UserInfoEntity) load(DatabaseConstants.HAE_USER_INFO_TABLE, null, null, null).get(0);
		// The preference overrides whatever country the row held, and is null if no country was
		// ever saved.
		user.setCountry(context.getSharedPreferences("general_pref", Context.MODE_PRIVATE).getString(COUNTRY_PREF, null));
		return user;
	}

	/** The live row of the table with this key as its entity class, or null. */
	public Entity getEntity(String table, String key) {
		// read chooses the entity class from the table name, so the typed getters below cast to
		// that table's class.
		List<Entity> entities = load(table, "t.uniqid=?", new String[] { key }, null);
		return entities.isEmpty() ? null : entities.get(0);
	}

	public MedEntity getMedEntity(String key) {
		return (MedEntity) getEntity(DatabaseConstants.HAE_MED_TABLE, key);
	}

	/** The name of a medication's medicine, or "" when the medicine is gone from storage. */
	public String getMedName(CurrentMedLogEntity currentMed) {
		// An unknown or deleted medicine gives "" rather than null; getRefMed itself is
		// dereferenced, so it has to be set.
		MedEntity med = getMedEntity(currentMed.getRefMed().asString());
		return med != null ? med.getName() : "";
	}

	public CustomSymptomEntity getCustomSymptomEntity(String key) {
		return (CustomSymptomEntity) getEntity(DatabaseConstants.HAE_CUSTOM_SYMPTOM_TABLE, key);
	}

	/** The description of an attack location, or null. */
	public String getAttackLocation(EntityKey key) {
		// Goes through value(), so a missing or deleted location comes back as null.
		return value("SELECT desc FROM hae_attack_location WHERE live=1 AND uniqid=?", new String[] { key.asString() });
	}

	/**
	 * The stress and custom symptom logs of the day, then the attacks and hospitalizations that
	 * overlap it (an attack begun on an earlier day is carried over while it lasts).
	 */
	public List<Entity> getLogsDataForDate(Date date) {
		// The day's bounds as epoch-ms strings, the form every date argument in this class takes.
		String start = arg(DateManagement.getStartOfDay(date));
		String end = arg(DateManagement.getEndOfDay(date));
		// The result is four groups, each sorted on its own and not merged: stress by date,
		// symptoms by date, then attacks and hospitalizations by start.
		List<Entity> logs = load(STRESS, "t.date BETWEEN ? AND ?", new String[] { start, end }, "t.date");
		logs.addAll(load(SYMPTOMS, "t.date BETWEEN ? AND ?", new String[] { start, end }, "t.date"));
		// OVERLAPS takes the day's end first, then its start. Example: an attack begun at 22:00
		// the day before with no end matches, because start <= the day's end and end IS NULL.
		logs.addAll(load(ATTACKS, OVERLAPS, new String[] { end, start }, "t.start"));
		logs.addAll(load(HOSPITALIZATIONS, OVERLAPS, new String[] { end, start }, "t.start"));
		return logs;
	}

	public List<Entity> getOngoingAttacks() {
		// Open attacks from any date, oldest start first.
		return load(ATTACKS, "t.end IS NULL", null, "t.start");
	}

	/** Medications with no end, or an end still to come; newest first. */
	public List<Entity> getAllCurrentMedEntities() {
		// Splits at now with the history query below: an end after now is current, an end at or
		// before now is history, and a null end is only ever current.
		return load(CURRENT_MEDS, "(t.end IS NULL OR t.end > ?)", new String[] { arg(new Date()) }, "t.start DESC");
	}

	/** Medications that have ended; the latest ended first. */
	public List<Entity> getMedicationsHistoryEntities() {
		return load(CURRENT_MEDS, "t.end <= ?", new String[] { arg(new Date()) }, "t.end DESC");
	}

	public List<Entity> getAllMedEntities() {
		return load(DatabaseConstants.HAE_MED_TABLE, null, null, "t.name COLLATE NOCASE");
	}

	public List<Entity> getCustomSymptomEntities() {
		return load(DatabaseConstants.HAE_CUSTOM_SYMPTOM_TABLE, null, null, "t.name COLLATE NOCASE");
	}

	public boolean alreadyTakingMedication(String medKey) {
		// Uses the same "current" test as getAllCurrentMedEntities; any live current row for
		// medKey makes it true.
		return !load(CURRENT_MEDS, "t.refMed=? AND (t.end IS NULL OR t.end > ?)",
				new String[] { medKey, arg(new Date()) }, null).isEmpty();
	}

	public List<Entity> getDoctorEntities() {
		return load(DatabaseConstants.HAE_DOCTOR_TABLE, null, null, "t.lastname COLLATE NOCASE, t.firstname COLLATE NOCASE");
	}

	public List<Entity> getAllPendingQuestionEntities() {
		// state holds the literal "pending" or "answered"; the newest question comes first.
		return load(QUESTIONS, "t.state=?", new String[] { "pending" }, "t.date DESC");
	}

	public List<Entity> getAllAnsweredQuestionEntities() {
		return load(QUESTIONS, "t.state=?", new String[] { "answered" }, "t.date DESC");
	}

	/**
	 * The newest attack, stress, custom symptom or hospitalization log: "tablename", "date" (epoch
	 * ms as a Long), "level" (a String, null for a hospitalization) and "name" (the symptom's name,
	 * or the attack title). Null when nothing is logged.
	 */
	public HashMap<String, Object> loadLastLog() {
		HashMap<String, Object> lastLog = null;
		SQLiteDatabase db = open();
		boolean ok = false;
		try {
			// Undated rows are left out, and only the latest of the rest is read; ties on date
			// come back in no set order.
			Cursor c = db.rawQuery("SELECT tablename, date, level, name FROM (" + LOGS
					+ ") WHERE date IS NOT NULL ORDER BY date DESC LIMIT 1", null);
			try {
				if (c.moveToFirst()) {
					lastLog = new HashMap<String, Object>();
					lastLog.put("tablename", c.getString(0));
					// The date comes back as a Long of epoch ms; level is read as text, and stays
					// null for a hospitalization because its level is NULL.
					lastLog.put("date", c.getLong(1));
					lastLog.put("level", c.getString(2));
					lastLog.put("name", c.getString(3));
				}
			} finally {
				c.close();
			}
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
		// Done after the database is closed: the attack arm of LOGS gives NULL as the name, so the
		// attack title fills it.
		if (lastLog != null && ATTACKS.equals(lastLog.get("tablename")))
			lastLog.put("name", context.getString(R.string.log_attack_daily_logs_title));
		return lastLog;
	}

	/** Attacks overlapping the range, counted by level: "0", "5", "10" → count. */
	public HashMap<String, String> getNumAttacksInRange(Date from, Date to) {
		// Counts are kept as decimal strings, parsed and re-formatted on each hit. Example: levels
		// 5, 5 and 10 give {"5":"2","10":"1"}, and a level with no attack has no key.
		HashMap<String, String> counts = new HashMap<String, String>();
		for (Entity e : load(ATTACKS, OVERLAPS, new String[] { arg(to), arg(from) }, null)) {
			String level = "" + ((AttackLogEntity) e).getLevel();
			counts.put(level, "" + (counts.containsKey(level) ? Integer.parseInt(counts.get(level)) + 1 : 1));
		}
		return counts;
	}

	/**
	 * Time spent in attacks within the range, by level: "0", "5", "10" → seconds. An attack still
	 * going on counts up to now.
	 */
	public HashMap<String, String> getWorseAttacksInRange(Date from, Date to) {
		HashMap<String, String> seconds = new HashMap<String, String>();
		long now = System.currentTimeMillis();
		for (Entity e : load(ATTACKS, OVERLAPS, new String[] { arg(to), arg(from) }, null)) {
			AttackLogEntity attack = (AttackLogEntity) e;
			// Both ends are clipped to [from, to]. Example: for a range of 0 to 10,000 ms, an
			// ongoing attack from 4,000 ms with now at 20,000 gives end 10,000 and start 4,000,
			// which adds 6 seconds.
			long end = Math.min(attack.getEnd() != null ? attack.getEnd().getTime() : now, to.getTime());
			long start = Math.max(attack.getStart().getTime(), from.getTime());
			String level = "" + attack.getLevel();
			// A negative span, such as an ongoing attack starting after now, counts as 0. Each
			// span is cut to whole seconds before it is added, so 1,999 ms adds 1.
			long sum = Math.max(end - start, 0) / 1000 + (seconds.containsKey(level) ? Long.parseLong(seconds.get(level)) : 0);
			seconds.put(level, "" + sum);
		}
		return seconds;
	}

	/** Medications taken at some time in the range. */
	public List<Entity> loadCurrentMedicationsInRange(Date from, Date to) {
		// The same OVERLAPS test, so a medication with no end counts from its start onward.
		return load(CURRENT_MEDS, OVERLAPS, new String[] { arg(to), arg(from) }, "t.start");
	}

	public List<Entity> loadLogCustomSymptomsInRange(Date from, Date to) {
		// BETWEEN includes both bounds; the stress query below works the same way.
		return load(SYMPTOMS, "t.date BETWEEN ? AND ?", new String[] { arg(from), arg(to) }, "t.date");
	}

	public List<Entity> loadLogStressInRange(Date from, Date to) {
		return load(STRESS, "t.date BETWEEN ? AND ?", new String[] { arg(from), arg(to) }, "t.date");
	}

	/** Current medications whose refill reminder date has come. */
	public List<Entity> loadMedicationsWithRefillReminderExpired() {
		String now = arg(new Date());
		// refillReminder > 0 leaves out rows with no reminder, since both 0 and NULL fail it. The
		// medication must still be current too.
		return load(CURRENT_MEDS, "t.refillReminder > 0 AND t.refillReminder <= ? AND (t.end IS NULL OR t.end > ?)",
				new String[] { now, now }, "t.refillReminder");
	}

	public Date getLatestAttackLogDate() {
		// MAX over no live rows is NULL, which getDate turns into null, as in d().
		return Serialization.getDate(value("SELECT MAX(start) FROM hae_log_attack WHERE live=1", null));
	}

	/** The date of the newest attack, stress, custom symptom or hospitalization log, or null. */
	public Date getLatestLogDate() {
		// LOGS already keeps only live rows, and MAX skips NULL dates.
		return Serialization.getDate(value("SELECT MAX(date) FROM (" + LOGS + ")", null));
	}

	private SQLiteDatabase open() {
		// Every caller pairs this with closeDatabase in a finally block, since the connection is
		// shared.
		return DatabaseConnection.getInstance().openDatabase(SqliteDatabase.getInstance(context));
	}

	/** The first column of the first row, or null. */
	private String value(String sql, String[] args) {
		String value = null;
		SQLiteDatabase db = open();
		boolean ok = false;
		try {
			// getString returns a numeric column in text form, which callers then parse, for
			// example through Serialization.getDate.
			Cursor c = db.rawQuery(sql, args);
			try {
				if (c.moveToFirst())
					value = c.getString(0);
			} finally {
				c.close();
			}
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
		return value;
	}

	/**
	 * The live rows of a table (alias t) that match where, as entities. A typed log table is
	 * joined with hae_log for the created date and the log group.
	 */
	private List<Entity> load(String table, String where, String[] args, String orderBy) {
		// Example: load(STRESS, "t.date BETWEEN ? AND ?", args, "t.date") gives SELECT t.*,
		// l.created AS log_created, l.logGroup AS log_group FROM hae_log_stress t LEFT JOIN
		// hae_log l ON l.uniqid=t.uniqid WHERE t.live=1 AND t.date BETWEEN ? AND ? ORDER BY
		// t.date. The LEFT JOIN keeps a typed row that has no hae_log row, with null created and
		// group. where and orderBy are pasted in as SQL text, and values go through args.
		String sql = "SELECT t.*" + (isLogTable(table)
				? ", l.created AS log_created, l.logGroup AS log_group FROM " + table + " t LEFT JOIN hae_log l ON l.uniqid=t.uniqid"
				: " FROM " + table + " t")
				+ " WHERE t.live=1" + (where != null ? " AND " + where : "")
				+ (orderBy != null ? " ORDER BY " + orderBy : "");
		List<Entity> entities = new ArrayList<Entity>();
		SQLiteDatabase db = open();
		boolean ok = false;
		try {
			Cursor c = db.rawQuery(sql, args);
			try {
				// Each row goes through read, which picks the entity class from the table name.
				while (c.moveToNext())
					entities.add(read(table, c));
			} finally {
				c.close();
			}
			ok = true;
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, ok);
		}
		return entities;
	}

	private static boolean isLogTable(String table) {
		// The tables that have hae_log partner rows; hae_log itself is not among them, so reading
		// it skips the join.
		return table.equals(ATTACKS) || table.equals(STRESS) || table.equals(SYMPTOMS)
				|| table.equals(HOSPITALIZATIONS) || table.equals(CURRENT_MEDS) || table.equals(QUESTIONS);
	}

	private static void write(SQLiteDatabase db, String table, Entity entity, ContentValues values) {
		String key = entity.getEntityKey().asString();
		// Update first, and insert only when no row has the key; uniqid joins the values only for
		// the insert. A failed insert throws through insertOrThrow, which leaves the caller's ok
		// false.
		if (db.update(table, values, "uniqid=?", new String[] { key }) == 0) {
			values.put("uniqid", key);
			db.insertOrThrow(table, null, values);
		}
	}

	/**
	 * Every typed log is also a LogEntity, so the subclass checks have to come before the
	 * LogEntity check. Anything unmatched falls to the user info table.
	 */
	private static String table(Entity entity) {
		if (entity instanceof AttackLogEntity)
			return ATTACKS;
		if (entity instanceof StressLogEntity)
			return STRESS;
		if (entity instanceof CustomSymptomLogEntity)
			return SYMPTOMS;
		if (entity instanceof HospitalizationLogEntity)
			return HOSPITALIZATIONS;
		if (entity instanceof CurrentMedLogEntity)
			return CURRENT_MEDS;
		if (entity instanceof QuestionLogEntity)
			return QUESTIONS;
		if (entity instanceof LogEntity)
			return LOG;
		if (entity instanceof MedEntity)
			return DatabaseConstants.HAE_MED_TABLE;
		if (entity instanceof CustomSymptomEntity)
			return DatabaseConstants.HAE_CUSTOM_SYMPTOM_TABLE;
		if (entity instanceof DoctorEntity)
			return DatabaseConstants.HAE_DOCTOR_TABLE;
		return DatabaseConstants.HAE_USER_INFO_TABLE;
	}

	/**
	 * The hae_log row's columns; a null group is stored as "" rather than NULL.
	 */
	private static ContentValues logValues(LogEntity log) {
		ContentValues v = new ContentValues();
		v.put("type", log.getType());
		v.put("created", ms(log.getCreated()));
		v.put("logGroup", log.getLogGroup() != null ? log.getLogGroup() : "");
		return v;
	}

	/** The columns of the entity's own table, uniqid, lastUpdate and live aside. */
	private static ContentValues values(Entity entity) {
		ContentValues v = new ContentValues();
		if (entity instanceof AttackLogEntity) {
			AttackLogEntity e = (AttackLogEntity) entity;
			v.put("level", e.getLevel());
			v.put("note", e.getNote());
			v.put("start", ms(e.getStart()));
			v.put("end", ms(e.getEnd()));
			v.put("location", key(e.getLocation()));
		} else if (entity instanceof StressLogEntity) {
			StressLogEntity e = (StressLogEntity) entity;
			v.put("date", ms(e.getDate()));
			v.put("note", e.getNote());
			v.put("level", e.getLevel());
		} else if (entity instanceof CustomSymptomLogEntity) {
			CustomSymptomLogEntity e = (CustomSymptomLogEntity) entity;
			v.put("date", ms(e.getDate()));
			v.put("note", e.getNote());
			v.put("level", e.getLevel());
			v.put("refCustomSymptom", key(e.getRefCustomSymptom()));
		} else if (entity instanceof HospitalizationLogEntity) {
			HospitalizationLogEntity e = (HospitalizationLogEntity) entity;
			v.put("icu", e.getIcu());
			v.put("note", e.getNote());
			v.put("start", ms(e.getStart()));
			v.put("end", ms(e.getEnd()));
		} else if (entity instanceof CurrentMedLogEntity) {
			CurrentMedLogEntity e = (CurrentMedLogEntity) entity;
			v.put("amount", e.getAmount());
			v.put("unit", e.getUnit());
			v.put("times", e.getTimes());
			v.put("frequency", e.getFrequency());
			v.put("start", ms(e.getStart()));
			v.put("end", ms(e.getEnd()));
			v.put("refMed", key(e.getRefMed()));
			v.put("refillReminder", ms(e.getRefillReminder()));
			v.put("reminderRecurrence", e.getReminderRecurrence());
		} else if (entity instanceof QuestionLogEntity) {
			QuestionLogEntity e = (QuestionLogEntity) entity;
			v.put("question", e.getQuestion());
			v.put("answer", e.getAnswer());
			v.put("date", ms(e.getDate()));
			v.put("state", e.getState());
		} else if (entity instanceof LogEntity) {
			// A plain LogEntity's own table is hae_log, so it uses the same columns as the partner
			// rows.
			v = logValues((LogEntity) entity);
		} else if (entity instanceof MedEntity) {
			v.put("name", ((MedEntity) entity).getName());
		} else if (entity instanceof CustomSymptomEntity) {
			CustomSymptomEntity e = (CustomSymptomEntity) entity;
			v.put("name", e.getName());
			v.put("desc", e.getDesc());
		} else if (entity instanceof DoctorEntity) {
			DoctorEntity e = (DoctorEntity) entity;
			v.put("firstname", e.getFirstName());
			v.put("lastname", e.getLastName());
			v.put("state", e.getState());
			v.put("npi_number", e.getNpiNumber());
			v.put("email", e.getEmail());
			v.put("phone", e.getPhone());
		} else {
			// Matches table()'s fallback; any other class fails this cast with a
			// ClassCastException.
			UserInfoEntity e = (UserInfoEntity) entity;
			v.put("firstname", e.getFirstname());
			v.put("lastname", e.getLastname());
			v.put("username", e.getUsername());
			v.put("email", e.getEmail());
			v.put("birthdate", ms(e.getBirthdate()));
			v.put("gender", e.getGender());
			// Weight is stored as text and read back through Serialization.getInteger.
			v.put("weight", e.getWeight() != null ? e.getWeight().toString() : null);
			v.put("weight_unit", e.getWeightUnit());
			v.put("height", e.getHeight());
			v.put("height_unit", e.getHeightUnit());
			v.put("phone", e.getPhone());
			v.put("diagnosis", e.getDiagnosis());
			v.put("diagnosed_other", e.getDiagnosedOther());
			v.put("diagnoseddate", ms(e.getDiagnoseddate()));
			v.put("street", e.getStreet());
			v.put("city", e.getCity());
			v.put("state", e.getState());
			v.put("zip", e.getZip());
			v.put("meds_survey", e.getMedsSurvey());
			v.put("email_notification", e.getEmail_notification());
		}
		return v;
	}

	/**
	 * The entity of the table's row under the cursor. Missing numbers read as 0, so a null
	 * reminder recurrence comes back as 0; a refill reminder of 0 comes back as null.
	 */
	private static Entity read(String table, Cursor c) {
		// Branches match on table name, not entity class; any unlisted table falls through to the
		// user info branch.
		EntityKey key = new EntityKey(s(c, "uniqid"));
		if (table.equals(ATTACKS)) {
			AttackLogEntity e = new AttackLogEntity(key);
			e.setLevel(c.getInt(c.getColumnIndexOrThrow("level")));
			e.setNote(s(c, "note"));
			e.setStart(d(c, "start"));
			e.setEnd(d(c, "end"));
			// location is never null after reading: a NULL column is wrapped in a new EntityKey.
			e.setLocation(new EntityKey(s(c, "location")));
			return log(e, c);
		} else if (table.equals(STRESS)) {
			StressLogEntity e = new StressLogEntity(key);
			e.setDate(d(c, "date"));
			e.setNote(s(c, "note"));
			e.setLevel(c.getInt(c.getColumnIndexOrThrow("level")));
			return log(e, c);
		} else if (table.equals(SYMPTOMS)) {
			CustomSymptomLogEntity e = new CustomSymptomLogEntity(key);
			e.setDate(d(c, "date"));
			e.setNote(s(c, "note"));
			e.setLevel(c.getInt(c.getColumnIndexOrThrow("level")));
			e.setRefCustomSymptom(new EntityKey(s(c, "refCustomSymptom")));
			return log(e, c);
		} else if (table.equals(HOSPITALIZATIONS)) {
			HospitalizationLogEntity e = new HospitalizationLogEntity(key);
			e.setIcu(c.getInt(c.getColumnIndexOrThrow("icu")));
			e.setNote(s(c, "note"));
			e.setStart(d(c, "start"));
			e.setEnd(d(c, "end"));
			return log(e, c);
		} else if (table.equals(CURRENT_MEDS)) {
			CurrentMedLogEntity e = new CurrentMedLogEntity(key);
			e.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
			e.setUnit(s(c, "unit"));
			e.setTimes(s(c, "times"));
			e.setFrequency(s(c, "frequency"));
			e.setStart(d(c, "start"));
			e.setEnd(d(c, "end"));
			e.setRefMed(new EntityKey(s(c, "refMed")));
			Date refill = d(c, "refillReminder");
			e.setRefillReminder(refill != null && refill.getTime() > 0 ? refill : null);
			e.setReminderRecurrence(c.getInt(c.getColumnIndexOrThrow("reminderRecurrence")));
			return log(e, c);
		} else if (table.equals(QUESTIONS)) {
			QuestionLogEntity e = new QuestionLogEntity(key);
			e.setQuestion(s(c, "question"));
			e.setAnswer(s(c, "answer"));
			e.setDate(d(c, "date"));
			e.setState(s(c, "state"));
			return log(e, c);
		} else if (table.equals(LOG)) {
			// A plain hae_log row takes its type from the row, and created and logGroup under
			// their own names rather than the join aliases.
			LogEntity e = new LogEntity(key, s(c, "type"));
			e.setCreated(d(c, "created"));
			e.setLogGroup(s(c, "logGroup"));
			return e;
		} else if (table.equals(DatabaseConstants.HAE_MED_TABLE)) {
			MedEntity e = new MedEntity(key);
			e.setName(s(c, "name"));
			return e;
		} else if (table.equals(DatabaseConstants.HAE_CUSTOM_SYMPTOM_TABLE)) {
			CustomSymptomEntity e = new CustomSymptomEntity(key);
			e.setName(s(c, "name"));
			e.setDesc(s(c, "desc"));
			return e;
		} else if (table.equals(DatabaseConstants.HAE_DOCTOR_TABLE)) {
			DoctorEntity e = new DoctorEntity(key);
			e.setFirstName(s(c, "firstname"));
			e.setLastName(s(c, "lastname"));
			e.setState(s(c, "state"));
			e.setNpiNumber(s(c, "npi_number"));
			e.setEmail(s(c, "email"));
			e.setPhone(s(c, "phone"));
			return e;
		}
		UserInfoEntity e = new UserInfoEntity(key);
		e.setFirstname(s(c, "firstname"));
		e.setLastname(s(c, "lastname"));
		e.setUsername(s(c, "username"));
		e.setEmail(s(c, "email"));
		e.setBirthdate(d(c, "birthdate"));
		e.setGender(s(c, "gender"));
		e.setWeight(Serialization.getInteger(s(c, "weight")));
		e.setWeightUnit(unit(c, "weight_unit"));
		// A NULL height reads as 0.0.
		e.setHeight(c.getDouble(c.getColumnIndexOrThrow("height")));
		e.setHeightUnit(unit(c, "height_unit"));
		e.setPhone(s(c, "phone"));
		e.setDiagnosis(s(c, "diagnosis"));
		e.setDiagnosedOther(s(c, "diagnosed_other"));
		e.setDiagnoseddate(d(c, "diagnoseddate"));
		e.setStreet(s(c, "street"));
		e.setCity(s(c, "city"));
		e.setState(s(c, "state"));
		e.setZip(s(c, "zip"));
		e.setMedsSurvey(s(c, "meds_survey"));
		e.setEmail_notification(s(c, "email_notification"));
		return e;
	}

	/**
	 * Fills the fields that the LEFT JOIN in load supplies, so it works only on cursors built with
	 * that join.
	 */
	private static LogEntity log(LogEntity e, Cursor c) {
		e.setCreated(d(c, "log_created"));
		e.setLogGroup(s(c, "log_group"));
		return e;
	}

	private static String s(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	/** A unit column: null for NULL and the "" default, so Settings selects no unknown unit. */
	private static String unit(Cursor c, String column) {
		String unit = s(c, column);
		return unit == null || unit.length() == 0 ? null : unit;
	}

	/** A DATE column: epoch ms, or null for NULL and the "" default of hae_user_info. */
	private static Date d(Cursor c, String column) {
		return Serialization.getDate(s(c, column));
	}

	private static String key(EntityKey key) {
		return key != null ? key.asString() : null;
	}

	/**
	 * Epoch ms as a decimal string; for example, 1,000 ms becomes "1000".
	 */
	private static String arg(Date date) {
		return String.valueOf(date.getTime());
	}

	/**
	 * Boxed, so a null date is stored as a NULL column rather than 0.
	 */
	private static Long ms(Date date) {
		return date != null ? date.getTime() : null;
	}
}
