// Stands in for the app's server (the enrolment, sync, file provisioner, doctor, community, photo and
// report calls of RestClientFacade and SendReportActivity). A program of its own, run from the project
// root with the JDK's source launcher (see README, "Replacement server"); it keeps everything in memory.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * All state lives in this one instance and is kept in memory only, so it is gone when the process
 * ends. The HTTP executor is a cached thread pool, but handle runs each request's route while
 * holding this instance's lock, so the maps, lists and counters below are read and changed by one
 * request at a time.
 */
public class ReplacementServer {

	/** The doctor list that js-common-api/doctor/verify searches. */
	static final String[][] DOCTORS = {
		// firstname, lastname, state, npi_number, credential, specialization, address, city
		{ "Anna", "Berger", "CA", "1234567890", "MD", "Allergy & Immunology", "100 Main Street", "San Diego" },
		{ "Robert", "Chen", "NY", "1234567891", "MD", "Immunology", "22 Park Avenue", "New York" },
		{ "Maria", "Lopez", "TX", "1234567892", "DO", "Internal Medicine", "5 Elm Road", "Austin" },
		{ "James", "Miller", "CA", "1234567893", "MD", "Allergy & Immunology", "8 Ocean Drive", "Los Angeles" },
		{ "Susan", "Miller", "OH", "1234567894", "MD", "Hematology", "41 High Street", "Columbus" },
	};

	/** Medications every account gets in hae_med. */
	static final String[] MEDICATIONS = { "Berinert", "Cinryze", "Danazol", "Firazyr", "Kalbitor", "Oxandrolone", "Ruconest", "Stanozolol", "Tranexamic acid" };

	/** hae_attack_location rows under the keys of AttackLocationActivity. */
	static final String[][] LOCATIONS = {
		{ "AE0D642B-72B5-4B9D-BE50-2DDA60571747", "Head" }, { "C485AD6B-62A9-41C9-856B-F6998F89DC1D", "Lips" },
		{ "9DE3AD39-E305-4B6B-AAC9-62267EA21CA5", "Mouth/Tongue" }, { "90BFDF29-F561-4790-967E-826549EF3F8B", "Throat" },
		{ "B34AD181-1977-4315-B9A0-4213C30E3312", "Chest" }, { "C951F932-0ED0-49A6-8D6C-26DF4CDA9354", "Abdomen" },
		{ "FC88B087-B683-4341-8301-8567DB7D61C4", "Right arm" }, { "5827DB89-4262-41A2-AAFD-2A10233977D0", "Right hand" },
		{ "835767BA-A18C-4853-95FE-94629CAB2E1E", "Left arm" }, { "93D57843-54B2-4CF5-9B90-D0D4FF068452", "Left hand" },
		{ "09A571D3-816F-4681-8185-B1C095A90D6B", "Pelvic area" }, { "1EE31258-73C1-437A-A2DB-63937BF9A554", "Right leg" },
		{ "2C2128F1-F8F0-4693-BADD-BB3A801359AD", "Right foot" }, { "8CF68EB4-0F69-4964-BD19-0F1DDB0DE72B", "Left leg" },
		{ "2222F5EC-1C6E-4CE0-BE41-7AB1002A627B", "Left foot" },
	};

	/**
	 * files compares the client's files_version with this: a client at 0 gets terms.html, and one
	 * at 1 or more gets no file, but both get newversion 1.
	 */
	static final int TERMS_VERSION = 1;

	/**
	 * One synced record, with the server time it was last written. sync sends a row back only when
	 * stamp is greater than the client's server_time_at_last_sync. The shared rows are stamped 1,
	 * so only a client sending 0 (or no value) receives them.
	 */
	static class Row {
		JsonObject data;
		long stamp;

		Row(JsonObject data, long stamp) {
			this.data = data;
			this.stamp = stamp;
		}
	}

	static class Account {
		int uid;
		String email, password;
		boolean termsAccepted;
		/** The push registration id the account's device sent last in its device_info. */
		String registrationId;
		Row userRow;
		/**
		 * Table name to uniqid to row. The outer map is a HashMap, so the order of tables in a
		 * sync reply is not fixed. The inner maps are created in sync as LinkedHashMaps, so a row
		 * sent again with the same uniqid replaces the old one and keeps its place.
		 */
		Map<String, Map<String, Row>> tables = new HashMap<>();
		/**
		 * Highest post nid seen when this account last called listPosts. notifications reports
		 * posts above it, and it starts at 0, so before the first listing every post by others
		 * counts.
		 */
		int lastSeenPost;
		/**
		 * Raised by one for each chart request and returned as newversion, so the first chart gets
		 * 1 and every later chart gets a larger number.
		 */
		int chartVersion;
	}

	/**
	 * nid comes from nextNid, which photos use too, so a post and a photo never share a nid and
	 * nid order is creation order. created is in seconds.
	 */
	static class Post {
		int nid;
		Account author;
		long created;
		JsonObject data;
	}

	/**
	 * voters and flaggers hold uids in sets, so each user counts at most once, and the vote and
	 * flag counts are the sizes of these sets.
	 */
	static class Photo {
		int nid;
		Account author;
		long created;
		String caption;
		byte[] jpeg;
		Set<Integer> voters = new HashSet<>();
		Set<Integer> flaggers = new HashSet<>();
	}

	/**
	 * With HTML escaping off, <, >, & and = are written into JSON as they are, so the escaped file
	 * contents and the HTML strings go out unchanged.
	 */
	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Keyed by the trimmed, lower-cased e-mail; enrolment, login, chart and report all look
	 * accounts up in that form.
	 */
	final Map<String, Account> accountsByEmail = new HashMap<>();
	/**
	 * Session id to account. login adds an entry on every call, and nothing here removes one, so
	 * an account can hold several live ids at once.
	 */
	final Map<String, Account> sessions = new HashMap<>();
	/**
	 * Linked maps, so the shared rows go out in the order of MEDICATIONS and LOCATIONS.
	 */
	final Map<String, Row> sharedMeds = new LinkedHashMap<>();
	final Map<String, Row> sharedLocations = new LinkedHashMap<>();
	final List<Post> posts = new ArrayList<>();
	final List<Photo> photos = new ArrayList<>();
	/**
	 * The first enrolled account gets uid 1001, so its session cookie name is SESS1001.
	 */
	int nextUid = 1001;
	int nextNid = 1;
	/**
	 * The last value handed out by nextTime.
	 */
	long lastTime;

	ReplacementServer() {
		for (String name : MEDICATIONS) {
			JsonObject med = new JsonObject();
			// A name-based UUID of "med:" plus the name, upper-cased. It is the same on every
			// start of the server, so uniqids the client has stored still point at the same
			// medications after a restart.
			med.addProperty("uniqid", UUID.nameUUIDFromBytes(("med:" + name).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase());
			med.addProperty("name", name);
			med.addProperty("lastUpdate", 0);
			med.addProperty("live", 1);
			// Stamp 1 is below every value nextTime gives, so these rows reach a client only in a
			// sync with since 0.
			sharedMeds.put(med.get("uniqid").getAsString(), new Row(med, 1));
		}
		for (String[] location : LOCATIONS) {
			JsonObject row = new JsonObject();
			row.addProperty("uniqid", location[0]);
			row.addProperty("desc", location[1]);
			row.addProperty("lastUpdate", 0);
			row.addProperty("live", 1);
			sharedLocations.put(location[0], new Row(row, 1));
		}
	}

	public static void main(String[] args) throws IOException {
		// The port is the first argument and defaults to 80, the port that TestServer probes. The
		// server binds only 127.0.0.1.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		ReplacementServer server = new ReplacementServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("Replacement server on 127.0.0.1:" + port);
	}

	/** A reply: status, content type and body. */
	static class Reply {
		int status;
		String type;
		byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	Reply json(int status, JsonObject o) {
		return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	Reply html(int status, String page) {
		return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Parses the path, the query and the form-encoded body. data is the JSON object in the form
	 * field "data", or an empty object when there is no such field.
	 */
	void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			// Dropping the leading slash makes "/js-api/device" into "js-api/device", the form
			// that route compares against. The raw path is used, so percent-escapes stay
			// undecoded.
			String path = ex.getRequestURI().getRawPath().substring(1);
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			// A data field that is not a JSON object throws here. That is a RuntimeException, so
			// the client gets the 400 below.
			JsonObject data = form.containsKey("data") ? JsonParser.parseString(form.get("data")).getAsJsonObject() : new JsonObject();
			synchronized (this) {
				reply = route(ex, path, query, form, data);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			JsonObject o = new JsonObject();
			o.addProperty("error", String.valueOf(e));
			reply = json(400, o);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		// The API reads a length of 0 as a chunked body, so an empty body is sent as -1, meaning
		// no body; writing the empty array afterwards writes nothing.
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/**
	 * Paths that need no session are checked first: enrolment, login, doctor lookup and reports.
	 * Then the session is looked up. The file provisioner and photo downloads work with or without
	 * a session, and every other path answers 401 when there is none.
	 */
	Reply route(HttpExchange ex, String path, Map<String, String> query, Map<String, String> form, JsonObject data) {
		String method = ex.getRequestMethod();
		if (path.equals("js-api/enrolment")) {
			return enrolment(data);
		}
		if (path.equals("js-api/enrolment/login")) {
			return login(data);
		}
		if (path.equals("js-common-api/doctor/verify")) {
			return verifyDoctor(data);
		}
		if (path.startsWith("mobile/report/")) {
			// "mobile/report/1001/1700003600/1700000000" splits into 5 parts: [2] is the uid, [3]
			// the end and [4] the start, in seconds.
			return report(path.split("/"), query);
		}
		Account account = sessionAccount(ex);
		if (path.equals("js-api/fileprovisioner/getdata")) {
			// account may be null here: terms works without a session, and chart checks the e-mail
			// and password itself.
			return files(account, data);
		}
		if (path.startsWith("photos/") && method.equals("GET")) {
			// "photos/7.jpg" gives "7.jpg", then "7". A name that is not a number throws
			// NumberFormatException, which handle turns into a 400.
			Photo photo = findPhoto(Integer.parseInt(path.substring(7).replace(".jpg", "")));
			return photo == null ? html(404, "no such photo") : new Reply(200, "image/jpeg", photo.jpeg);
		}
		if (account == null) {
			JsonObject o = new JsonObject();
			o.addProperty("error", "Access denied: unknown session");
			return json(401, o);
		}
		switch (path) {
		case "js-api/sync/perform":
			// device_info and sync_data arrive as JSON text inside data, so each is parsed a
			// second time. If device_info is an object instead, str gives its JSON text, so that
			// form parses too. A missing sync_data throws, which gives a 400.
			JsonObject device = data.has("device_info") ? JsonParser.parseString(str(data, "device_info")).getAsJsonObject() : new JsonObject();
			if (device.has("registration_id")) {
				// js-api/device later returns this id. It stays unset until a device sends one.
				account.registrationId = str(device, "registration_id");
			}
			return sync(account, JsonParser.parseString(data.get("sync_data").getAsString()).getAsJsonObject());
		case "js-api/device":
			JsonObject o = new JsonObject();
			o.addProperty("registration_id", account.registrationId);
			return json(200, o);
		case "community/js-community-api/post":
			return createPost(account, data);
		case "community/js-community-api/views/community_posts":
			return listPosts(account, query);
		case "community/js-community-api/community/notifications":
			return notifications(account, form.get("type"));
		case "js-api/views/get_images":
			return listPhotos(account, query, false, ex);
		case "js-api/views/get_images_most_loved":
			return listPhotos(account, query, true, ex);
		case "js-api/files/create":
			return uploadPhoto(account, data);
		case "js-api/files/vote":
			return vote(account, data);
		case "js-api/files/flag":
			return flag(account, data);
		default:
			return html(404, "Not found: " + path);
		}
	}

	// ---------------------------------------------------------------- accounts

	Reply enrolment(JsonObject data) {
		// A missing field reads as "" through str, so both a missing and a blank e-mail or
		// password get KO. Every outcome is HTTP 200, and the code field tells success from
		// failure.
		String email = str(data, "email").trim().toLowerCase();
		String password = str(data, "password");
		JsonObject o = new JsonObject();
		if (email.isEmpty() || password.isEmpty()) {
			o.addProperty("code", "KO");
			o.addProperty("msg", "Please enter an e-mail address and a password.");
		} else if (accountsByEmail.containsKey(email)) {
			o.addProperty("code", "KO");
			o.addProperty("msg", "The e-mail address " + email + " is already registered.");
		} else {
			Account account = new Account();
			account.uid = nextUid++;
			account.email = email;
			account.password = password;
			JsonObject user = new JsonObject();
			// A random uniqid for the user row. sync never lets the client overwrite it.
			user.addProperty("uniqid", UUID.randomUUID().toString());
			user.addProperty("email", email);
			user.addProperty("uid", account.uid);
			user.addProperty("lastUpdate", 0);
			user.addProperty("live", 1);
			// Stamped now, so the account's first sync (since 0) returns this row.
			account.userRow = new Row(user, nextTime());
			accountsByEmail.put(email, account);
			o.addProperty("code", "OK");
			o.addProperty("msg", "Account created.");
		}
		return json(200, o);
	}

	Reply login(JsonObject data) {
		Account account = accountsByEmail.get(str(data, "email").trim().toLowerCase());
		JsonObject o = new JsonObject();
		// The e-mail is normalized as in enrolment; the password must match exactly.
		if (account == null || !account.password.equals(str(data, "password"))) {
			o.addProperty("code", "KO");
			o.addProperty("msg", "Wrong e-mail address or password.");
		} else {
			// A 32-character hex id. The client must send it under the cookie name SESS plus the
			// uid, since sessionAccount checks both.
			String sessionId = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sessionId, account);
			o.addProperty("code", "OK");
			o.addProperty("remote_uid", String.valueOf(account.uid));
			o.addProperty("session_name", "SESS" + account.uid);
			o.addProperty("session_id", sessionId);
		}
		return json(200, o);
	}

	/** The account of the Cookie "name=id" when the pair is a live session. */
	Account sessionAccount(HttpExchange ex) {
		// Only the first Cookie header is read. For "other=x; SESS1001=abc" the loop skips
		// "other=x" and returns the account when "abc" is a live session id whose uid is 1001.
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		for (String pair : cookie.split(";")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2) {
				Account account = sessions.get(kv[1]);
				if (account != null && kv[0].equals("SESS" + account.uid)) {
					return account;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- sync

	long nextTime() {
		// Stamps rise strictly even when the clock stands still or goes back: two calls in the
		// same millisecond 5000 give 5000 and 5001.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/**
	 * First stores the rows the client sent, stamped now. Then it returns every row stamped after
	 * since, except those this request just sent. The client sends server_time back as its next
	 * since. Rows written now carry stamp == now, which is not greater than it, so the next sync
	 * does not return them again.
	 */
	Reply sync(Account account, JsonObject syncData) {
		long since = syncData.has("server_time_at_last_sync") ? syncData.get("server_time_at_last_sync").getAsLong() : 0;
		long now = nextTime();
		Set<String> sent = new HashSet<>();
		JsonObject sentTables = syncData.has("tables") ? syncData.getAsJsonObject("tables") : new JsonObject();
		for (Map.Entry<String, JsonElement> table : sentTables.entrySet()) {
			for (JsonElement e : table.getValue().getAsJsonArray()) {
				JsonObject row = e.getAsJsonObject();
				// hae_user_info is merged into the single user row column by column rather than
				// stored by uniqid.
				if (table.getKey().equals("hae_user_info")) {
					// One user row per account: its key, e-mail and uid stay the server's.
					for (Map.Entry<String, JsonElement> column : row.entrySet()) {
						if (!column.getKey().equals("uniqid") && !column.getKey().equals("email") && !column.getKey().equals("uid")) {
							account.userRow.data.add(column.getKey(), column.getValue());
						}
					}
					// The user row is not added to sent, so its merged form comes back in this
					// same reply unless since is at least now.
					account.userRow.stamp = now;
				} else {
					// A row without uniqid throws here, which gives a 400. Rows earlier in the
					// same request have already been stored by then.
					String uniqid = row.get("uniqid").getAsString();
					// The row object is stored as the client sent it, live flag included. A row
					// with live 0 is kept and still synced, but rows() leaves it out.
					account.tables.computeIfAbsent(table.getKey(), k -> new LinkedHashMap<>()).put(uniqid, new Row(row, now));
					sent.add(table.getKey() + "/" + uniqid);
				}
			}
		}
		JsonObject tables = new JsonObject();
		if (account.userRow.stamp > since) {
			addRow(tables, "hae_user_info", account.userRow.data);
		}
		for (Row row : sharedMeds.values()) {
			if (row.stamp > since) {
				addRow(tables, "hae_med", row.data);
			}
		}
		for (Row row : sharedLocations.values()) {
			if (row.stamp > since) {
				addRow(tables, "hae_attack_location", row.data);
			}
		}
		for (Map.Entry<String, Map<String, Row>> table : account.tables.entrySet()) {
			for (Map.Entry<String, Row> row : table.getValue().entrySet()) {
				if (row.getValue().stamp > since && !sent.contains(table.getKey() + "/" + row.getKey())) {
					addRow(tables, table.getKey(), row.getValue().data);
				}
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("server_time", now);
		o.add("tables", tables);
		return json(200, o);
	}

	/**
	 * Arrays are created only when needed, so a table with nothing to send is absent from the
	 * reply.
	 */
	static void addRow(JsonObject tables, String table, JsonObject row) {
		if (!tables.has(table)) {
			tables.add(table, new JsonArray());
		}
		tables.getAsJsonArray(table).add(row);
	}

	/** The account's live rows of a table. */
	static List<JsonObject> rows(Account account, String table) {
		List<JsonObject> result = new ArrayList<>();
		for (Row row : account.tables.getOrDefault(table, Map.of()).values()) {
			if (!row.data.has("live") || row.data.get("live").getAsInt() != 0) {
				result.add(row.data);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- files: terms and chart

	Reply files(Account account, JsonObject data) {
		String callType = str(data, "call_type");
		int filesVersion = data.has("files_version") ? data.get("files_version").getAsInt() : 0;
		JsonObject options = data.has("options") ? data.getAsJsonObject("options") : new JsonObject();
		JsonObject o = new JsonObject();
		JsonArray add = new JsonArray();
		if (callType.equals("terms")) {
			boolean accepted = options.has("accepted") && options.get("accepted").getAsBoolean();
			if (account != null) {
				// Once accepted, the flag stays true for the account, so a later request with
				// accepted false still gets true. Without a session, the reply echoes what the
				// request sent.
				account.termsAccepted |= accepted;
				accepted = account.termsAccepted;
			}
			if (filesVersion < TERMS_VERSION) {
				add.add(file("terms.html", "<html><head><title>Terms of Service</title></head><body><h1>Terms of Service</h1>"
					+ "<p>Version " + TERMS_VERSION + ".</p><p>The app keeps a diary of your attacks, medications and doctors and shares it "
					+ "with this service so that it can be synchronized and reported. It does not replace medical advice: "
					+ "talk to your doctor about your treatment.</p></body></html>"));
			}
			o.addProperty("newversion", TERMS_VERSION);
			JsonObject responseOptions = new JsonObject();
			responseOptions.addProperty("accepted", accepted);
			// options goes back as JSON text, not as a nested object.
			o.addProperty("options", responseOptions.toString());
		} else if (callType.equals("chart")) {
			// chart checks the e-mail and password in options, not the session.
			Account user = accountsByEmail.get(str(options, "email").trim().toLowerCase());
			if (user == null || !user.password.equals(str(options, "password"))) {
				JsonObject error = new JsonObject();
				error.addProperty("errtype", 2);
				error.addProperty("errmsg", "Wrong e-mail address or password.");
				o.add("error", error);
				return json(200, o);
			}
			// Defaults to 30 days when number_of_days is missing.
			int days = options.has("number_of_days") ? options.get("number_of_days").getAsInt() : 30;
			add.add(file("Details.html", chartPage(user, days)));
			o.addProperty("newversion", ++user.chartVersion);
		} else {
			JsonObject error = new JsonObject();
			error.addProperty("errtype", 3);
			error.addProperty("errmsg", "Unknown call type " + callType);
			o.add("error", error);
			return json(200, o);
		}
		o.add("add", add);
		return json(200, o);
	}

	JsonObject file(String path, String content) {
		JsonObject f = new JsonObject();
		f.addProperty("filepath", path);
		// The content goes out HTML-escaped through esc.
		f.addProperty("filecontent", esc(content));
		return f;
	}

	String chartPage(Account user, int days) {
		// start values are compared as milliseconds. With days 30, from is now minus 2,592,000,000
		// ms.
		long from = System.currentTimeMillis() - days * 86400000L;
		List<JsonObject> attacks = new ArrayList<>();
		for (JsonObject a : rows(user, "hae_log_attack")) {
			if (a.has("start") && a.get("start").getAsLong() >= from) {
				attacks.add(a);
			}
		}
		attacks.sort(Comparator.comparingLong(a -> a.get("start").getAsLong()));
		int[] byLevel = new int[3];
		StringBuilder table = new StringBuilder();
		for (JsonObject a : attacks) {
			int level = a.has("level") ? a.get("level").getAsInt() : 0;
			// level/5 capped at 2 follows levelName: levels 0–4 go to 0 (mild), 5–9 to 1
			// (moderate), and 10 or more to 2 (severe).
			byLevel[Math.min(2, level / 5)]++;
			table.append("<tr><td>").append(date(a.get("start").getAsLong())).append("</td><td>").append(levelName(level))
				.append("</td><td>").append(a.has("end") ? date(a.get("end").getAsLong()) : "ongoing")
				.append("</td><td>").append(esc(locationName(a))).append("</td><td>").append(esc(str(a, "note"))).append("</td></tr>");
		}
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>My chart</title></head><body>"
			+ "<h1>Attacks in the last " + days + " days</h1>"
			+ "<p>Total: " + attacks.size() + " (mild " + byLevel[0] + ", moderate " + byLevel[1] + ", severe " + byLevel[2] + ")</p>"
			+ "<table border=\"1\"><tr><th>Started</th><th>Level</th><th>Ended</th><th>Location</th><th>Note</th></tr>"
			+ table + "</table></body></html>";
	}

	String locationName(JsonObject attack) {
		// Only the shared locations are searched; an unknown or missing location gives "".
		Row location = sharedLocations.get(str(attack, "location"));
		return location == null ? "" : location.data.get("desc").getAsString();
	}

	static String levelName(int level) {
		return level >= 10 ? "severe" : level >= 5 ? "moderate" : "mild";
	}

	// ---------------------------------------------------------------- doctors

	Reply verifyDoctor(JsonObject data) {
		String first = str(data, "firstname").trim();
		String last = str(data, "lastname").trim();
		String state = str(data, "state").trim();
		JsonObject o = new JsonObject();
		if (last.isEmpty()) {
			o.addProperty("code", "KO");
			o.addProperty("msg", "Please enter the doctor's last name.");
			return json(200, o);
		}
		JsonArray matches = new JsonArray();
		for (String[] d : DOCTORS) {
			if (d[1].equalsIgnoreCase(last) && d[0].toLowerCase().startsWith(first.toLowerCase())
					&& (state.isEmpty() || d[2].equalsIgnoreCase(state))) {
				JsonObject m = new JsonObject();
				// In the same order as the columns of DOCTORS.
				String[] keys = { "firstname", "lastname", "state", "npi_number", "credential", "specialization", "address", "city" };
				for (int i = 0; i < keys.length; i++) {
					m.addProperty(keys[i], d[i]);
				}
				matches.add(m);
			}
		}
		o.addProperty("code", "OK");
		o.add("matches", matches);
		return json(200, o);
	}

	// ---------------------------------------------------------------- community

	Reply createPost(Account account, JsonObject data) {
		Post post = new Post();
		post.nid = nextNid++;
		post.author = account;
		post.created = System.currentTimeMillis() / 1000;
		// The data object is kept as the client sent it; postJson and postsOf read its fields
		// later.
		post.data = data;
		posts.add(post);
		JsonObject o = new JsonObject();
		o.addProperty("nid", post.nid);
		return json(200, o);
	}

	/** Posts of the section (all when none is given), newest first. */
	List<Post> postsOf(String section) {
		List<Post> result = new ArrayList<>();
		for (Post p : posts) {
			if (section == null || section.isEmpty() || (p.data.has("sections") && p.data.get("sections").toString().contains(gson.toJson(section)))) {
				result.add(0, p);
			}
		}
		return result;
	}

	JsonObject postJson(Post p) {
		JsonObject e = new JsonObject();
		e.addProperty("nid", p.nid);
		e.addProperty("content", str(p.data, "content"));
		e.addProperty("author", displayName(p.author));
		e.addProperty("created", p.created);
		e.addProperty("field_type", str(p.data, "field_type"));
		if (p.data.has("field_value")) {
			e.add("field_value", p.data.get("field_value"));
		}
		return e;
	}

	Reply listPosts(Account account, Map<String, String> query) {
		List<Post> list = postsOf(query.get("section"));
		JsonArray entities = new JsonArray();
		// Paging by offset and limit, defaulting to 0 and 10; count is the total in the section,
		// not the size of the page.
		int offset = intParam(query, "offset", 0);
		int limit = intParam(query, "limit", 10);
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			entities.add(postJson(list.get(i)));
		}
		// Marks every post as seen, in all sections, whatever page was shown.
		for (Post p : posts) {
			account.lastSeenPost = Math.max(account.lastSeenPost, p.nid);
		}
		JsonObject o = new JsonObject();
		o.addProperty("count", list.size());
		o.add("entities", entities);
		return json(200, o);
	}

	/** New posts by others since the account last listed the posts: their count, or the posts. */
	Reply notifications(Account account, String type) {
		JsonArray entities = new JsonArray();
		for (Post p : postsOf(null)) {
			if (p.nid > account.lastSeenPost && p.author != account) {
				entities.add(postJson(p));
			}
		}
		JsonObject o = new JsonObject();
		// type "list" returns the posts themselves; any other type, or none, returns only their
		// count. The account's own posts are never included.
		if ("list".equals(type)) {
			o.add("entities", entities);
		} else {
			o.addProperty("count", entities.size());
		}
		return json(200, o);
	}

	static String displayName(Account account) {
		String first = str(account.userRow.data, "firstname");
		String last = str(account.userRow.data, "lastname");
		if (!first.isEmpty()) {
			return last.isEmpty() ? first : first + " " + last.charAt(0) + ".";
		}
		return account.email.substring(0, account.email.indexOf('@') < 0 ? account.email.length() : account.email.indexOf('@'));
	}

	// ---------------------------------------------------------------- photos

	Photo findPhoto(int nid) {
		for (Photo p : photos) {
			if (p.nid == nid) {
				return p;
			}
		}
		return null;
	}

	Reply listPhotos(Account account, Map<String, String> query, boolean mostLoved, HttpExchange ex) {
		List<Photo> list = new ArrayList<>(photos);
		// Newest first by nid, or for most loved, most voters first with ties broken newest first.
		list.sort(mostLoved ? Comparator.comparingInt((Photo p) -> -p.voters.size()).thenComparingInt(p -> -p.nid)
			: Comparator.comparingInt((Photo p) -> -p.nid));
		// Links are built from the request's Host header, so they point at the host name the
		// client used.
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/photos/";
		JsonArray entities = new JsonArray();
		int offset = intParam(query, "offset", 0);
		int limit = intParam(query, "limit", 10);
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			Photo p = list.get(i);
			JsonObject e = new JsonObject();
			e.addProperty("nid", p.nid);
			e.addProperty("node_title", p.caption);
			e.addProperty("node_data_field_votes_field_votes_value", p.voters.size());
			// Whether the calling account, not the author, has loved the photo.
			e.addProperty("voted", p.voters.contains(account.uid));
			e.addProperty("node_created", p.created);
			e.addProperty("display_name", displayName(p.author));
			e.addProperty("url_thumb", base + p.nid + ".jpg");
			e.addProperty("url", base + p.nid + ".jpg");
			e.addProperty("flags", p.flaggers.size());
			e.addProperty("users_uid", String.valueOf(p.author.uid));
			entities.add(e);
		}
		JsonObject o = new JsonObject();
		o.addProperty("count", list.size());
		o.add("entities", entities);
		return json(200, o);
	}

	Reply uploadPhoto(Account account, JsonObject data) {
		Photo photo = new Photo();
		// The MIME decoder skips line breaks in the Base64 text. A missing file reads as "" and
		// decodes to no bytes, which gives the 400 below.
		photo.jpeg = Base64.getMimeDecoder().decode(str(data, "file"));
		if (photo.jpeg.length == 0) {
			JsonObject o = new JsonObject();
			o.addProperty("error", "No file");
			return json(400, o);
		}
		// The nid is taken only after the check, so a rejected upload uses no nid.
		photo.nid = nextNid++;
		photo.author = account;
		photo.caption = str(data, "caption");
		photo.created = System.currentTimeMillis() / 1000;
		photos.add(photo);
		JsonObject o = new JsonObject();
		o.addProperty("nid", photo.nid);
		return json(200, o);
	}

	Reply vote(Account account, JsonObject data) {
		Photo photo = findPhoto(data.get("nid").getAsInt());
		JsonObject o = new JsonObject();
		if (photo == null) {
			o.addProperty("response", "KO");
			o.addProperty("desc", "This photo no longer exists.");
		} else if (!photo.voters.add(account.uid)) {
			o.addProperty("response", "KO");
			o.addProperty("desc", "You already love this photo.");
		} else {
			o.addProperty("response", "OK");
			o.addProperty("votes", photo.voters.size());
		}
		return json(200, o);
	}

	Reply flag(Account account, JsonObject data) {
		// Here nid is read as text and parsed; a value that is not a number gives a 400 from
		// handle.
		Photo photo = findPhoto(Integer.parseInt(str(data, "nid")));
		JsonObject o = new JsonObject();
		if (photo == null) {
			o.addProperty("error", "No such photo");
			return json(404, o);
		}
		// Action "flag" adds the caller; any other action removes them. Both are set operations,
		// so repeating one leaves the count unchanged.
		if (str(data, "action").equals("flag")) {
			photo.flaggers.add(account.uid);
		} else {
			photo.flaggers.remove(account.uid);
		}
		o.addProperty("response", "OK");
		o.addProperty("flags", photo.flaggers.size());
		return json(200, o);
	}

	// ---------------------------------------------------------------- report

	/** mobile/report/{uid}/{end}/{start}?m={email}: the logs of the account in the range, times in seconds. */
	Reply report(String[] parts, Map<String, String> query) {
		Account account = null;
		for (Account a : accountsByEmail.values()) {
			if (parts.length == 5 && String.valueOf(a.uid).equals(parts[2])) {
				account = a;
			}
		}
		// Both the uid in the path and the e-mail in m (ignoring case) must match an account;
		// otherwise the reply is a 404 page.
		if (account == null || !account.email.equalsIgnoreCase(query.getOrDefault("m", ""))) {
			return html(404, "<html><body><h1>No report</h1><p>No account matches this report.</p></body></html>");
		}
		// End 1700003600 gives 1700003600999 ms.
		long end = Long.parseLong(parts[3]) * 1000 + 999; // the whole last second
		long start = Long.parseLong(parts[4]) * 1000;
		List<JsonObject[]> logs = new ArrayList<>(); // each log with its own row
		for (JsonObject log : rows(account, "hae_log")) {
			// Each entry by its own date: the span of an attack, a hospitalization or a medication
			// (open while it has no end) overlaps the range, or a log's date lies in it.
			JsonObject row = entry(account, str(log, "type"), str(log, "uniqid"));
			// Entries with start use start and end (an empty end is open); others use date as both
			// ends. A log without an entry row gets an empty from and is skipped, so details below
			// always receives a row.
			String from = row == null ? "" : str(row, row.has("start") ? "start" : "date");
			String to = row != null && row.has("start") ? str(row, "end") : from;
			if (!from.isEmpty() && Long.parseLong(from) <= end && (to.isEmpty() || Long.parseLong(to) >= start)) {
				logs.add(new JsonObject[] { log, row });
			}
		}
		// Sorted by the log's created time, which date() reads as milliseconds.
		logs.sort(Comparator.comparingLong(l -> l[0].get("created").getAsLong()));
		StringBuilder table = new StringBuilder();
		for (JsonObject[] log : logs) {
			String type = str(log[0], "type");
			table.append("<tr><td>").append(date(log[0].get("created").getAsLong())).append("</td><td>").append(esc(type))
				.append("</td><td>").append(esc(details(account, type, log[1]))).append("</td></tr>");
		}
		return html(200, "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Report</title></head><body>"
			+ "<h1>Report for " + esc(account.email) + "</h1><p>" + date(start) + " to " + date(end) + ": " + logs.size() + " entries</p>"
			+ "<table border=\"1\"><tr><th>Date</th><th>Entry</th><th>Details</th></tr>" + table + "</table></body></html>");
	}

	/** The row of a log entry's own table, or null. */
	JsonObject entry(Account account, String type, String uniqid) {
		// "current_med" maps to hae_current_med and "question" to hae_question; any other type
		// gets the hae_log_ prefix, so "attack" reads hae_log_attack.
		String table = type.equals("current_med") ? "hae_current_med" : type.equals("question") ? "hae_question" : "hae_log_" + type;
		for (JsonObject row : rows(account, table)) {
			if (str(row, "uniqid").equals(uniqid)) {
				return row;
			}
		}
		return null;
	}

	/** The details of a log entry, from the row of its own table. */
	String details(Account account, String type, JsonObject row) {
		switch (type) {
		case "attack":
			return levelName(row.get("level").getAsInt()) + (locationName(row).isEmpty() ? "" : ", " + locationName(row)) + note(row);
		case "stress":
		case "custom_symptom":
			return "level " + str(row, "level") + note(row);
		case "hospitalization":
			// icu "1" means intensive care; any other value, or none, means hospital.
			return (str(row, "icu").equals("1") ? "intensive care" : "hospital") + note(row);
		case "current_med":
			return str(row, "amount") + " " + str(row, "unit") + " " + medName(account, str(row, "refMed"));
		default:
			// Any type not listed above is shown by the row's question text.
			return str(row, "question");
		}
	}

	String medName(Account account, String uniqid) {
		// Shared medications first, then the account's own hae_med rows; "" when neither has the
		// uniqid.
		Row shared = sharedMeds.get(uniqid);
		if (shared != null) {
			return str(shared.data, "name");
		}
		for (JsonObject med : rows(account, "hae_med")) {
			if (str(med, "uniqid").equals(uniqid)) {
				return str(med, "name");
			}
		}
		return "";
	}

	static String note(JsonObject row) {
		return str(row, "note").isEmpty() ? "" : ": " + str(row, "note");
	}

	// ---------------------------------------------------------------- helpers

	static String str(JsonObject o, String key) {
		// Missing or JSON null gives "". A primitive gives its text, so number 5 gives "5", and an
		// object or array gives its JSON text.
		return o.has(key) && !o.get(key).isJsonNull() ? (o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key).toString()) : "";
	}

	static int intParam(Map<String, String> query, String key, int def) {
		// A missing or empty value gives def; a value that is not a number throws
		// NumberFormatException, which gives a 400.
		return query.containsKey(key) && !query.get(key).isEmpty() ? Integer.parseInt(query.get(key)) : def;
	}

	static String date(long millis) {
		// Formatted in the default time zone of the JVM running the server.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	static String esc(String s) {
		// & is replaced first; done later, it would turn the &lt; made here into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> result = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return result;
		}
		for (String pair : s.split("&")) {
			// Splits at the first =, so "a=1=2" gives a → "1=2" and a bare "flag" gives "". A
			// repeated key keeps its last value, and decoding turns + into a space.
			String[] kv = pair.split("=", 2);
			result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return result;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
