/*
 * Robolectric tests that run EntityStorage against the app's SQLite database. They cover saving,
 * reading, editing and deleting several entity types, the hae_log row a log writes beside its own
 * row, and the range and aggregate queries over attacks, medications and symptoms. They also check
 * the wellness level StatusHandler derives from attacks, and that a failed database open does not
 * block a later caller. Each test takes the storage singleton in setUp and builds fixtures through
 * the attack and med helpers, which save straight to storage. Every date is placed relative to
 * now, which is read once per test instance, so exact-date assertions hold.
 */
package com.lannefen.haemonitor;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lannefen.haemonitor.database.SqliteTransaction;
import com.lannefen.haemonitor.datamodel.*;
import com.lannefen.haemonitor.status.StatusHandler;

@RunWith(RobolectricTestRunner.class)
public class EntityStorageTest {

	private static final long H = 3600000L;
	private EntityStorage storage;
	/**
	 * Read once when JUnit creates the instance for a test, so every fixture date and every
	 * expected date in that test share one base.
	 */
	private long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		storage = EntityStorage.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void recordsAreSavedReadBackEditedAndDeleted() {
		MedEntity med = new MedEntity(new EntityKey());
		med.setName("Zeta");
		storage.save(med);
		MedEntity other = new MedEntity(new EntityKey());
		other.setName("alpha");
		storage.save(other);
		med.setName("beta");
		storage.save(med);
		// Saving med again updated its row rather than adding one, so only two names remain,
		// listed alpha before beta.
		assertEquals("[alpha, beta]", storage.getAllMedEntities().toString());
		storage.delete(other);
		assertEquals("[beta]", storage.getAllMedEntities().toString());
		// A deleted key reads back as null rather than throwing.
		assertNull(storage.getMedEntity(other.getEntityKey().asString()));

		DoctorEntity doctor = new DoctorEntity(new EntityKey());
		doctor.setLastName("House");
		doctor.setState("NJ");
		storage.save(doctor);
		assertEquals("NJ", ((DoctorEntity) storage.getDoctorEntities().get(0)).getState());
		storage.delete(doctor);
		assertTrue(storage.getDoctorEntities().isEmpty());

		QuestionLogEntity question = new QuestionLogEntity(new EntityKey());
		question.setQuestion("Why?");
		question.setState("pending");
		question.setDate(new Date());
		storage.save(question);
		// The pending and answered lists are chosen by the state field, so re-saving the same key
		// with "answered" moves it from one list to the other.
		assertEquals(1, storage.getAllPendingQuestionEntities().size());
		question.setState("answered");
		storage.save(question);
		assertTrue(storage.getAllPendingQuestionEntities().isEmpty());
		assertEquals("Why?", ((QuestionLogEntity) storage.getAllAnsweredQuestionEntities().get(0)).getQuestion());

		// Before anything is saved, getUserInfoEntity still returns an entity, with its birthdate
		// null.
		UserInfoEntity user = storage.getUserInfoEntity();
		assertNull(user.getBirthdate());
		user.setFirstname("Ann");
		user.setWeight(70);
		user.setBirthdate(new Date(0));
		user.setCountry("IT");
		storage.save(user);
		// The raw update changes uid behind the storage's back, and the reread below must still
		// return the saved fields.
		SqliteTransaction.doQuery("UPDATE hae_user_info SET uid=5", RuntimeEnvironment.getApplication());
		user = storage.getUserInfoEntity();
		assertEquals("Ann", user.getFirstname());
		assertEquals(Integer.valueOf(70), user.getWeight());
		assertEquals(new Date(0), user.getBirthdate());
		assertEquals("IT", user.getCountry());
	}

	@Test
	public void aLogKeepsItsHaeLogRowInStep() {
		// With no logs saved, both last-log lookups return null.
		assertNull(storage.loadLastLog());
		assertNull(storage.getLatestLogDate());
		StressLogEntity stress = new StressLogEntity(new EntityKey());
		stress.setDate(new Date(now));
		stress.setLevel(4);
		storage.save(stress);
		String key = stress.getEntityKey().asString();
		// Saving the stress log also wrote a hae_log row under the same key, carrying the type
		// "stress" and a created date that the stress log read back below shares.
		LogEntity log = (LogEntity) storage.getEntity("hae_log", key);
		assertEquals("stress", log.getType());
		assertNotNull(log.getCreated());
		StressLogEntity read = (StressLogEntity) storage.getLogsDataForDate(new Date(now)).get(0);
		assertEquals(Integer.valueOf(4), read.getLevel());
		assertEquals(log.getCreated(), read.getCreated());

		// The hae_log row and the stress row are deleted one at a time, and afterwards neither the
		// key nor the day's logs remain.
		storage.delete(log);
		storage.delete(read);
		assertNull(storage.getEntity("hae_log", key));
		assertTrue(storage.getLogsDataForDate(new Date(now)).isEmpty());
	}

	@Test
	public void rangeQueries() {
		// Four attacks: level 0 lasting one hour and level 10 lasting two, both inside the last
		// week; level 5 still open since half an hour ago; and a level-10 attack about 21 days
		// back (500 hours), outside the week.
		attack(0, now - 48 * H, now - 47 * H);
		attack(10, now - 24 * H, now - 22 * H);
		AttackLogEntity ongoing = attack(5, now - H / 2, null);
		attack(10, now - 500 * H, now - 499 * H);
		Date from = new Date(now - 7 * 24 * H), to = new Date(now);

		// Counts are keyed by level as a string, and the old level-10 attack falls before from, so
		// level 10 counts 1.
		HashMap<String, String> counts = storage.getNumAttacksInRange(from, to);
		assertEquals("1", counts.get("0"));
		assertEquals("1", counts.get("5"));
		assertEquals("1", counts.get("10"));
		// The values match each attack's length in seconds: level 0 lasted 3600, level 10 lasted
		// 7200, and the open level-5 attack counts 1800, the half hour from its start to now.
		HashMap<String, String> worse = storage.getWorseAttacksInRange(from, to);
		assertEquals("3600", worse.get("0"));
		assertEquals("1800", worse.get("5"));
		assertEquals("7200", worse.get("10"));
		List<Entity> open = storage.getOngoingAttacks();
		assertEquals(1, open.size());
		assertEquals(ongoing.getEntityKey().asString(), open.get(0).getEntityKey().asString());
		// The latest attack date is the open attack's start, not any end.
		assertEquals(new Date(now - H / 2), storage.getLatestAttackLogDate());

		// m1 started ten days ago, has no end and a refill reminder one hour past; m2 ended
		// yesterday, and its refill of 0 becomes no reminder in the helper.
		CurrentMedLogEntity current = med("m1", now - 240 * H, null, now - H);
		med("m2", now - 240 * H, now - 24 * H, 0);
		assertTrue(storage.alreadyTakingMedication("m1"));
		assertFalse(storage.alreadyTakingMedication("m2"));
		assertEquals(1, storage.getAllCurrentMedEntities().size());
		// The helper never sets a recurrence, yet it reads back as 0.
		assertEquals(Integer.valueOf(0), ((CurrentMedLogEntity) storage.getAllCurrentMedEntities().get(0)).getReminderRecurrence());
		assertEquals("m2", ((CurrentMedLogEntity) storage.getMedicationsHistoryEntities().get(0)).getRefMed().asString());
		// Both records overlap the week, so the range query also returns m2, which has already
		// ended.
		assertEquals(2, storage.loadCurrentMedicationsInRange(from, to).size());
		// Only m1 has a refill reminder in the past.
		List<Entity> due = storage.loadMedicationsWithRefillReminderExpired();
		assertEquals(1, due.size());
		assertEquals(current.getEntityKey().asString(), due.get(0).getEntityKey().asString());

		CustomSymptomEntity symptom = new CustomSymptomEntity(new EntityKey());
		symptom.setName("Rash");
		storage.save(symptom);
		CustomSymptomLogEntity log = new CustomSymptomLogEntity(new EntityKey());
		log.setDate(new Date(now - 60000));
		log.setLevel(7);
		log.setRefCustomSymptom(symptom.getEntityKey());
		storage.save(log);
		assertEquals(1, storage.loadLogCustomSymptomsInRange(from, to).size());
		assertTrue(storage.loadLogStressInRange(from, to).isEmpty());
		// The custom symptom log, one minute old, is newer than the open attack's start half an
		// hour ago. Its map carries the symptom's name and the level as the string "7", and its
		// date must be parsed with Serialization.getDate.
		HashMap<String, Object> last = storage.loadLastLog();
		assertEquals("hae_log_custom_symptom", last.get("tablename"));
		assertEquals("Rash", last.get("name"));
		assertEquals("7", last.get("level"));
		assertEquals(new Date(now - 60000), Serialization.getDate(last.get("date")));
		assertEquals(new Date(now - 60000), storage.getLatestLogDate());
	}

	@Test
	public void wellnessFallsWithAttacks() {
		StatusHandler status = new StatusHandler(RuntimeEnvironment.getApplication());
		Date from = new Date(now - 3 * 24 * H), to = new Date(now);
		// With no attacks in range, wellness is the full 10.
		assertEquals(10.0, status.getStatusInRange(from, to).getWellnessLevel().getValue(), 0.001);
		attack(10, now - 24 * H, now - 20 * H);
		double wellness = status.getStatusInRange(from, to).getWellnessLevel().getValue();
		// One level-10 attack of four hours in a three-day range gives 10 - 2*10/3/3 = 10 - 2.222,
		// about 7.778.
		assertEquals(10 - 2 * 10 / 3.0 / 3, wellness, 0.001);
	}

	@Test
	public void aDatabaseThatFailsToOpenIsFreeForTheNextCaller() throws Exception {
		// This first read opens the database, so its file exists to be moved.
		assertTrue(storage.getAllMedEntities().isEmpty());
		File file = RuntimeEnvironment.getApplication().getDatabasePath("haemonitor.db"), moved = new File(file + ".moved");
		// A directory in place of the database file makes the next open fail.
		assertTrue(file.renameTo(moved) && file.mkdir());
		try {
			storage.getAllMedEntities();
			fail();
		} catch (RuntimeException expected) {
		}
		// The real file is restored before the second caller tries.
		assertTrue(file.delete() && moved.renameTo(file));
		// A fresh thread must get the empty list within ten seconds. The get times out if the
		// failed open left the database unavailable to other callers.
		FutureTask<List<Entity>> next = new FutureTask<>(storage::getAllMedEntities);
		new Thread(next).start();
		assertTrue(next.get(10, TimeUnit.SECONDS).isEmpty());
	}

	/**
	 * Saves an attack with the given level and start, ended at end or left open when end is null,
	 * always at the same location key.
	 */
	private AttackLogEntity attack(int level, long start, Long end) {
		AttackLogEntity attack = new AttackLogEntity(new EntityKey());
		attack.setLevel(level);
		attack.setStart(new Date(start));
		attack.setEnd(end != null ? new Date(end) : null);
		attack.setLocation(new EntityKey("AE0D642B-72B5-4B9D-BE50-2DDA60571747"));
		storage.save(attack);
		return attack;
	}

	/**
	 * Saves a medication record of amount 1.0 for the medicine key. A refill of 0 or less leaves
	 * no refill reminder, and a null end leaves it current.
	 */
	private CurrentMedLogEntity med(String medKey, long start, Long end, long refill) {
		CurrentMedLogEntity med = new CurrentMedLogEntity(new EntityKey());
		med.setAmount(1.0);
		med.setStart(new Date(start));
		med.setEnd(end != null ? new Date(end) : null);
		med.setRefillReminder(refill > 0 ? new Date(refill) : null);
		med.setRefMed(new EntityKey(medKey));
		storage.save(med);
		return med;
	}
}
