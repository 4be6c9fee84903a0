/*
 * Drives the app's REST client, synchronizer and doctor check against the replacement server that
 * TestServer starts. One extra test points the client at a throwaway local HttpServer to read the
 * request body it sends. Each test instance makes a random e-mail address, so accounts made by
 * earlier tests in the same server process do not collide.
 */
package com.lannefen.haemonitor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.TestServer;
import com.lannefen.haemonitor.database.DatabaseConnection;
import com.lannefen.haemonitor.database.SqliteDatabase;
import com.lannefen.haemonitor.datamodel.AttackLogEntity;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private Context ctx;
	/**
	 * JUnit makes a new instance for each test method, so every test registers under its own
	 * address.
	 */
	private final String email = UUID.randomUUID() + "@example.org";

	@Before
	public void setUp() {
		// TestServer.start() throws when AddressConstants was already loaded with a non-test URL.
		// That is why it comes before any use of AddressConstants.SERVER_URL in the tests.
		TestServer.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerAndLogIn() {
		RestClientFacade facade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		// Registering the same address a second time gives "KO", with a message that names the
		// address.
		assertEquals("OK", facade.enrolmentNew(email, "secret").get("code"));
		HashMap<Object, Object> taken = facade.enrolmentNew(email, "other");
		assertEquals("KO", taken.get("code"));
		assertTrue(((String) taken.get("msg")).contains(email));

		HashMap<Object, Object> login = facade.enrolmentLogin(email, "secret");
		assertEquals("OK", login.get("code"));
		// Two logins to one account report the same remote_uid, even though each login gets its
		// own session.
		assertEquals(login.get("remote_uid"), facade.enrolmentLogin(email, "secret").get("remote_uid"));
		assertEquals("KO", facade.enrolmentLogin(email, "wrong").get("code"));
	}

	@Test
	public void syncSendsTheLogsAndBringsBackTheAccount() {
		Synchronizer synchronizer = Synchronizer.getInstance(ctx);
		// A session pair the server does not know makes the sync return false with error code 401,
		// rather than throwing.
		ctx.getSharedPreferences("general_pref", 0).edit().putString("session_name", "SESS1").putString("session_id", "unknown").commit();
		assertFalse(synchronizer.synchronizeDatabaseWithServer());
		assertEquals(401, synchronizer.getErrorCode());

		RestClientFacade facade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		facade.enrolmentNew(email, "secret");
		HashMap<Object, Object> login = facade.enrolmentLogin(email, "secret");
		// The login's session name and id go into the same general_pref keys that the synchronizer
		// reads.
		ctx.getSharedPreferences("general_pref", 0).edit().putString("session_name", (String) login.get("session_name"))
				.putString("session_id", (String) login.get("session_id")).commit();
		EntityStorage storage = EntityStorage.getInstance(ctx);
		AttackLogEntity attack = new AttackLogEntity(new EntityKey());
		attack.setStart(new Date());
		attack.setLevel(5);
		// This key is one of the attack locations the server sends; it names "Throat".
		attack.setLocation(new EntityKey("90BFDF29-F561-4790-967E-826549EF3F8B"));
		storage.save(attack);
		assertTrue(synchronizer.synchronizeDatabaseWithServer());
		assertEquals(0, synchronizer.getErrorCode());
		assertEquals(email, storage.getUserInfoEntity().getEmail());
		// The server gives every account the same nine shared medications.
		assertEquals(9, storage.getAllMedEntities().size());
		assertEquals("Throat", storage.getAttackLocation(attack.getLocation()));

		// A fresh device of the same account gets the attack back.
		sql("DELETE FROM hae_log_attack");
		// With local attacks deleted and server_time_at_last_sync set to 0, the next sync asks for
		// everything newer than time 0. The server then returns the attack stored by the first
		// sync.
		sql("UPDATE hae_application_info SET client_time_at_last_sync = ?, server_time_at_last_sync = 0", System.currentTimeMillis());
		assertTrue(synchronizer.synchronizeDatabaseWithServer());
		assertEquals(1, storage.getOngoingAttacks().size());
	}

	@Test
	public void doctorVerificationMatchesTheDoctorList() {
		DoctorVerificationService service = new DoctorVerificationService(ctx);
		DoctorEntity doctor = new DoctorEntity(new EntityKey());
		// An empty first name matches any first name. State CA then narrows the two Millers to the
		// one whose NPI ends in 893.
		doctor.setFirstName("");
		doctor.setLastName("Miller");
		doctor.setState("CA");
		Object[] matches = (Object[]) service.verifyDoctor(doctor).get("matches");
		assertEquals(1, matches.length);
		assertEquals("1234567893", ((HashMap<?, ?>) matches[0]).get("npi_number"));
		doctor.setLastName("Nobody");
		assertEquals(0, ((Object[]) service.verifyDoctor(doctor).get("matches")).length);
	}

	@Test
	public void medicalRecordMatchSendsTheBirthdateAsYearMonthDay() throws Exception {
		final String[] sent = new String[1];
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The form body is URL-decoded so the JSON inside it can be searched as plain text.
			sent[0] = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			// The length 2 is the byte count of the "{}" body written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		server.start();
		try {
			UserInfoEntity user = new UserInfoEntity(new EntityKey());
			// Calendar.MARCH is 2, so the expected "19800312" shows the month is sent counted from
			// 1.
			user.setBirthdate(new GregorianCalendar(1980, Calendar.MARCH, 12).getTime());
			new RestClientFacade("http://127.0.0.1:" + server.getAddress().getPort() + "/", ctx).checkMdrMatch(user, "1234");
		} finally {
			// Stopping the server in finally frees the port even when the call throws.
			server.stop(0);
		}
		// Passing sent[0] as the message prints the whole request body if the check fails.
		assertTrue(sent[0], sent[0].contains("\"date_of_birth\":\"19800312\""));
	}

	/**
	 * Runs one statement through the app's shared connection and closes it in finally, so a
	 * failing statement does not leave the database open.
	 */
	private void sql(String sql, Object... args) {
		SQLiteDatabase db = DatabaseConnection.getInstance().openDatabase(SqliteDatabase.getInstance(ctx));
		try {
			db.execSQL(sql, args);
		} finally {
			DatabaseConnection.getInstance().closeDatabase(db, true);
		}
	}

}
