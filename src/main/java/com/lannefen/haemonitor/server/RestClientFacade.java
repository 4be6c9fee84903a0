/*
 * Wraps one shared HTTP client to call a remote JSON web API for enrolment, data sync, file
 * provisioning, image sharing, community posts, profiles, subscriptions and identity and doctor
 * checks. Each public method builds a JSON payload, usually sent as a single "data" form
 * parameter, and adds a session cookie. It then runs the request through execute and reads the
 * outcome back from the same client object, turning any JSON reply into nested HashMaps and Object
 * arrays. Because every call overwrites the client's response, each result must be read right
 * after its own request, and calls should not overlap on one instance. The responseCode and
 * errorMessage fields hold status details that many methods record for callers to inspect
 * afterwards.
 */
package com.lannefen.haemonitor.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.lannefen.codec.Base64;
import com.lannefen.haemonitor.HAEMonitor;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.datamodel.UserProfile;
import com.lannefen.haemonitor.server.RestClient.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClientFacade {
	static final String TAG = "RestClientFacade";

	/**
	 * Single client reused by every request; its getResponse and getResponseCode always reflect
	 * the most recent execute call, so the read must follow the request before any other call is
	 * made.
	 */
	private RestClient client;
	private String serverURL;
	private SharedPreferences prefs;
	/**
	 * Set only from the sync failure branch and from a "KO" reply in ratePhoto; nothing here
	 * clears it, so it keeps the last message stored.
	 */
	private String errorMessage;
	/**
	 * Starts as 200 so getResponseCode reports success until a method records a different status.
	 */
	private int responseCode = HttpStatus.SC_OK;
	/**
	 * Read once in the constructor from the current Wi-Fi connection info and sent later with the
	 * push registration id during sync.
	 */
	private final String MAC_ADDRESS;

	/**
	 * Static, so it is shared by all instances; it holds the app's versionCode as a string once
	 * any constructor succeeds, and stays "-1" if the package lookup fails.
	 */
	private static String CODE_REVISION = "-1";

	/**
	 * Offset of the default zone from UTC at this instant, in seconds; for example UTC-5 gives
	 * -18000000 ms / 1000 = "-18000", and UTC+5:30 gives "19800". The value includes daylight
	 * saving in force when it is computed.
	 */
	private String TIMEZONE = Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
	private String TIMEZONE_NAME = TimeZone.getDefault().getID();
	private String LOCALE = Locale.getDefault().toString();
	/**
	 * A JSON object serialized to a string; requests put this string as the value of
	 * "device_info", so the server receives it as a quoted string nested inside the outer JSON.
	 */
	private static final String DEVICE_INFO = "{\"os_version\":\"" + Build.VERSION.RELEASE + "\",\"device_type\":\"android\",\"device_model\":\"" + Build.MODEL + "\"}";

	/**
	 * Needs a Context for three things: the "general_pref" preferences used for session and
	 * push-registration values, the package version, and the Wi-Fi service for the MAC address.
	 */
	public RestClientFacade(String serverURL, Context context) {
		super();
		this.serverURL = serverURL;
		this.client = new RestClient(new DefaultHttpClient());
	    this.prefs = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Overwrites the static revision, so the last constructed instance decides the value
			// every instance sends.
			CODE_REVISION = String.valueOf(pInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		WifiManager wimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Stored once here; later network changes are not picked up by this instance.
		MAC_ADDRESS = wimanager.getConnectionInfo().getMacAddress();
	}

	/**
	 * Common path for every request: it adds fixed headers and runs the client, while logging
	 * protocol and I/O failures instead of throwing them, so callers learn about a failure only
	 * through the client's response state read afterwards.
	 */
	private void execute(RequestMethod requestMethod, String url, List<NameValuePair> params, List<NameValuePair> headers) {
		if (headers == null) {
			// A null header list is replaced so the fixed headers below can still be added.
			headers = new ArrayList<NameValuePair>();
		}
		// Appends to the caller's list, so the list passed in is changed; each caller builds a
		// fresh list for every request.
		headers.add(new BasicNameValuePair("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.3*; *; *) AppleWebKit/5* (KHTML, like Gecko) *Version/4.0 Mobile Safari/5*"));
		// Asks for JSON, because every caller that reads the body parses it with JSONObject.
		headers.add(new BasicNameValuePair("Accept", "application/json"));

		try {
			client.execute(requestMethod, url, params, headers);
		}
		catch (ClientProtocolException e) {
			Log.i(TAG, "ClientProtocolException: method=" + requestMethod + " url=" + url, e);
		}
		catch (IOException e) {
			Log.i(TAG, "IOException: method=" + requestMethod + " url=" + url, e);
		}
	}

	/**
	 * Posts the credentials plus device and locale context to the login endpoint and returns the
	 * reply as a map. The HTTP status is not checked, so any non-null body is parsed. It returns
	 * null when the body is null or is not a JSON object.
	 */
	public HashMap<Object, Object> enrolmentLogin(String email, String password) {
		HashMap<Object, Object> result = null;
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			JSONObject data = new JSONObject();

			// The same five context fields lead the payload of enrolment, sync and file requests;
			// the server receives the values current in the fields at call time.
			data.put("client_svnrev", CODE_REVISION);
			data.put("timezone", TIMEZONE);
			data.put("timezone_name", TIMEZONE_NAME);
			data.put("locale", LOCALE);
			data.put("device_info", DEVICE_INFO);

			data.put("email", email);
			data.put("password", password);

			// The whole payload travels as one form parameter named "data" containing the JSON
			// text.
			nameValuePairs.add(new BasicNameValuePair("data",
				data.toString()));

			Log.i(TAG, "CODE_REVISION = " + CODE_REVISION + "\n" +
				"TIMEZONE = " + TIMEZONE + "\n" +
				"LOCALE = " + LOCALE + "\n" +
				"DEVICE_INFO = " + DEVICE_INFO);

			// serverURL is joined directly with the path, so it must end with a slash for the URL
			// to be well formed.
			execute(RequestMethod.POST, serverURL + "js-api/enrolment/login",
				nameValuePairs, null);

            // Read right after execute because the shared client holds only the latest reply.
            final String loginResult = client.getResponse();
			if (loginResult != null) {
				result = convertJSONObjectToHashMap(new JSONObject(loginResult));
			}
		}
		catch (JSONException e) {
			Log.i(TAG, "JSONException: enrolmentLogin", e);
		}
		return result;
	}


	/**
	 * Same payload and parsing as enrolmentLogin, but posted to the base enrolment path to create
	 * a new account instead of signing in.
	 */
	public HashMap<Object, Object> enrolmentNew(String email, String password) {
		HashMap<Object, Object> result = null;
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			JSONObject data = new JSONObject();

			data.put("client_svnrev", CODE_REVISION);
			data.put("timezone", TIMEZONE);
			data.put("timezone_name", TIMEZONE_NAME);
			data.put("locale", LOCALE);
			data.put("device_info", DEVICE_INFO);

			data.put("email", email);
			data.put("password", password);

			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));

			Log.i(TAG, "CODE_REVISION = " + CODE_REVISION + "\n" +
				"TIMEZONE = " + TIMEZONE + "\n" +
				"LOCALE = " + LOCALE + "\n" +
				"DEVICE_INFO = " + DEVICE_INFO);

			// The only difference from login is the endpoint, which has no "/login" suffix.
			execute(RequestMethod.POST, serverURL + "js-api/enrolment", nameValuePairs, null);

            final String newUserResult = client.getResponse();
			if (newUserResult != null) {
				result = convertJSONObjectToHashMap(new JSONObject(newUserResult));
			}
		}
		catch (JSONException e) {
			Log.i(TAG, "JSONException: enrolmentNew", e);
		}
		return result;
	}

	/**
	 * Sends a sync payload that is already a JSON string, under the given session cookie. On HTTP
	 * 200 with a body, it returns the parsed map. On any other outcome, it stores the client's
	 * status and error message and returns null; it also returns null if the reply is not valid
	 * JSON.
	 */
	public Object performSync(String syncData, String sessionName, String sessionID) {

		// This must be set before each Synch
		TIMEZONE = Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
		// The existing note applies to both zone fields, so a change of zone or DST since
		// construction is reflected; enrolment and file requests then send these refreshed values
		// too.
		TIMEZONE_NAME = TimeZone.getDefault().getID();

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Parses the constant into a fresh object each call, so extra keys added below never
			// alter DEVICE_INFO itself.
			JSONObject deviceInfo = new JSONObject(DEVICE_INFO);

			// Build.VERSION.SDK is the API level as a string; parseInt turns it into a number so
			// it can be compared with the FROYO constant.
			int SDKVersion = Integer.parseInt(Build.VERSION.SDK);
            if (SDKVersion >= Build.VERSION_CODES.FROYO) {
                String c2mdRegistrationId = prefs.getString("c2dm_registration_id", null);
                Boolean c2mdRegistationIdSended = prefs.getBoolean("c2dm_registration_id_sended", false);

                // The MAC address and registration id are added only while a stored id exists and
                // has not yet been marked as sent, so they normally travel with a single
                // successful sync.
                if ((c2mdRegistrationId != null) && (c2mdRegistationIdSended == false)) {
                    deviceInfo.put("mac_address", MAC_ADDRESS);
                    deviceInfo.put("registration_id", c2mdRegistrationId);
                }
            }

			JSONObject data = new JSONObject();

			data.put("client_svnrev", CODE_REVISION);
			data.put("timezone", TIMEZONE);
			data.put("timezone_name", TIMEZONE_NAME);
			data.put("locale", LOCALE);
			// Unlike the other requests, the device info sent here is the possibly extended copy,
			// still serialized as a string value.
			data.put("device_info", deviceInfo.toString());

			data.put("sync_data", syncData);

			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));

			Log.i(TAG, "Synch Param:\n\t" +
					"CODE_REVISION = " + CODE_REVISION + "\t\n" +
					"TIMEZONE = " + TIMEZONE + "\t\n" +
					"LOCALE = " + LOCALE + "\t\n" +
					"DEVICE_INFO = " + deviceInfo.toString());

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// Session cookie in the form name=id; for example a name "SESS1" and an id "abc" give
			// "SESS1=abc".
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "js-api/sync/perform",
				nameValuePairs, headers);

			final String syncResult = client.getResponse();
			Log.i(TAG, "RESPONSE: " + syncResult);

			// Success needs both status 200 and a non-null body; only then is the registration
			// marked as sent, so a failed sync leaves the flag false and the id is sent again next
			// time.
			if ((client.getResponseCode() == HttpStatus.SC_OK) && syncResult != null) {

				if (SDKVersion >= Build.VERSION_CODES.FROYO) {
					String c2mdRegistrationId = prefs.getString("c2dm_registration_id", null);
					Boolean c2mdRegistationIdSended = prefs.getBoolean("c2dm_registration_id_sended", false);

					// Re-reads the preferences instead of reusing the values from before the
					// request, so the flag is set only if an id is still stored and unsent.
					if ((c2mdRegistrationId != null) && (c2mdRegistationIdSended == false)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("c2dm_registration_id_sended", true);
						editor.commit();
					}
				}

				// A body that is not a JSON object throws here and lands in the catch below,
				// returning null without marking any error status.
				return convertJSONObjectToHashMap(new JSONObject(syncResult));
			} else {
				// Stores the failed status and message for callers to inspect through
				// getResponseCode and getErrorMessage.
				setResponseCode(client.getResponseCode());
				setErrorMessage(client.getErrorMessage());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Serializes the map with Gson into the JSON text performSync expects, then delegates to it,
	 * so its results and error handling are the same.
	 */
	public Object synchronizeSendingChanges(HashMap<String, Object> dataToSend, String sessionName, String sessionID) {
		Gson gson = new Gson();
		String jsonString = gson.toJson(dataToSend);
		Log.i(TAG, "jsonString: " + jsonString);
		return performSync(jsonString, sessionName, sessionID);
	}

	/**
	 * Requests file data from the provisioning endpoint, sending the version the device already
	 * has along with a call type and extra options. It returns the parsed reply, or null on a null
	 * body or bad JSON. The status code is not checked.
	 */
	public Object getFiles(int downloadedVersion, String callType, JSONObject options, String sessionName, String sessionID) {
		JSONObject data;

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			data = new JSONObject();

			data.put("client_svnrev", CODE_REVISION);
			// Uses the zone values from construction or from the last performSync, since this
			// method does not recompute them.
			data.put("timezone", TIMEZONE);
			data.put("timezone_name", TIMEZONE_NAME);
			data.put("locale", LOCALE);
			data.put("device_info", DEVICE_INFO);

			data.put("files_version", downloadedVersion);
			data.put("call_type", callType);
			// Options are nested as a JSON object, not as a string; a null options value leaves
			// the key out of the payload.
			data.put("options", options);

			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "js-api/fileprovisioner/getdata",
				nameValuePairs, headers);

			final String response = client.getResponse();

			if (response != null) {
				return convertJSONObjectToHashMap(new JSONObject(response));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts a JSON object into a HashMap recursively: nested objects become HashMaps, arrays
	 * become Object arrays, and JSON null becomes Java null. For example {"a":[1,{"b":null}]}
	 * becomes {a=[1,{b=null}]}. Null input gives null; a JSONException stops the loop and returns
	 * the entries copied so far.
	 */
	private HashMap<Object, Object> convertJSONObjectToHashMap(JSONObject json) {
		HashMap<Object, Object> result = null;

		if (json == null) {
			return result;
		}

		result = new HashMap<>();
		try {
			Iterator<?> keys = json.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object value = json.get(key);
				// Exact class comparison, so only plain JSONObject and JSONArray values are
				// converted; other values such as strings, numbers and booleans pass through
				// unchanged.
				if (value.getClass().equals(JSONObject.class)) {
					value = convertJSONObjectToHashMap((JSONObject) value);
				}
				else if (value.getClass().equals(JSONArray.class)) {
					value = convertJSONArrayToObjectArray((JSONArray) value);
				}
				else if (value.equals(JSONObject.NULL)) {
					value = null;
				}
				result.put(key, value);
			}
		}
		catch (JSONException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Array counterpart of convertJSONObjectToHashMap, keeping element order and applying the same
	 * three conversions. Null input gives null.
	 */
	private Object[] convertJSONArrayToObjectArray(JSONArray json) {
		Object[] result = null;

		if (json == null) {
			return result;
		}

		// Sized up front, so if an exception stops the loop, the remaining slots stay null.
		result = new Object[json.length()];

		try {
			for (int i = 0; i < json.length(); i++) {
				Object value = json.get(i);
				if (value.getClass().equals(JSONObject.class)) {
					value = convertJSONObjectToHashMap((JSONObject) value);
				}
				else if (value.getClass().equals(JSONArray.class)) {
					value = convertJSONArrayToObjectArray((JSONArray) value);
				}
				else if (value.equals(JSONObject.NULL)) {
					value = null;
				}
				result[i] = value;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetches one page of up to ten images starting at offset. A non-200 status is stored and
	 * yields null; on 200 it returns the parsed body, or null when the body is null or bad JSON.
	 */
	public HashMap<Object, Object> getImages(String sessionName, String sessionID, int offset) {
		HashMap<Object, Object> result = null;

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		// Paging is in the query string with a fixed page size of 10; for example offset 20 asks
		// for items 21 to 30. The parameter list is null because this GET has no form data.
		execute(RequestMethod.GET, serverURL + "js-api/views/get_images?limit=10&offset=" + offset,
			null, headers);

        // This local variable hides the field of the same name; the field changes only through
        // setResponseCode below.
        int responseCode = client.getResponseCode();
		if (responseCode != HttpStatus.SC_OK) {
			setResponseCode(responseCode);
			return null;
		}
		else {
            final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Same paging and result rules as getImages, against the most-loved listing.
	 */
	public HashMap<Object, Object> getImagesMostLoved(String sessionName, String sessionID, int offset) {
		HashMap<Object, Object> result = null;

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		execute(RequestMethod.GET, serverURL + "js-api/views/get_images_most_loved?limit=10&offset=" + offset,
			null, headers);

        int responseCode = client.getResponseCode();
		if (responseCode != HttpStatus.SC_OK) {
			setResponseCode(responseCode);
			return null;
		}
		else {
            final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Compresses the bitmap to JPEG, Base64-encodes it, and posts it with a caption into the image
	 * directory. It returns true only if the last status the client holds is 200.
	 */
	public boolean uploadImage(String sessionName, String sessionID, Bitmap bitmap, String caption) {
		JSONObject data;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 60 on a 0 to 100 scale trades image detail for a smaller upload.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			String data64 = Base64.encodeToString(baos.toByteArray(), 0);

			data = new JSONObject();
			data.put("file", data64);
			data.put("caption", caption);
			// The directory value routes the file on the server; uploadProfilePicture uses
			// "pictures" with the same payload shape.
			data.put("directory", "imagetherapy");
			data.put("filemime", "image/jpeg");

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "js-api/files/create",
				nameValuePairs, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// Reads the client's status even when the catch ran, in which case no new request was made
		// and the value comes from whatever request came before.
		return client.getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Posts a vote for the node id. It returns true on status 200 unless the body is JSON whose
	 * "response" field is "KO"; in that case it stores the "desc" text and returns false.
	 */
	public boolean ratePhoto(String sessionName, String sessionID, int nid) {
		JSONObject data;
		boolean result = false;

		try {
			data = new JSONObject();
			data.put("nid", nid);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "js-api/files/vote",
				nameValuePairs, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// A 200 reply that cannot be parsed, or that lacks the "response" key, falls through to
		// true, because the JSONException is only printed.
		if (client.getResponseCode() == HttpStatus.SC_OK) {
			try {
				JSONObject response = new JSONObject(client.getResponse());
				// "KO" marks a refusal inside a successful HTTP reply; getErrorMessage then
				// returns the server's description.
				if (response.getString("response").equals("KO")) {
					setErrorMessage(response.getString("desc"));
					return result;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Private, so only code inside this class records the message.
	 */
	private void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	/**
	 * Returns the last stored message, which may belong to an earlier call.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Public, so callers can also reset the stored status, for example back to 200 before a new
	 * operation.
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Holds the status last stored by a method that records it; not every method does.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Creates a community post with content, sections, tags and a typed value. Session details
	 * come from preferences rather than parameters. It returns true when the client's last status
	 * is 200.
	 */
	public boolean createCommunityPost(String content, List<String> sections, List<String> tags, String type, String valueType, JSONObject value) {
		// Missing preferences default to empty strings, which produce the cookie "=".
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("content", content);
			data.put("type", type);
			// Lists are wrapped as JSON arrays, so sections ["a","b"] are sent as ["a","b"] inside
			// the payload.
			data.put("sections", new JSONArray(sections));
			data.put("tags", new JSONArray(tags));
			data.put("field_type", valueType);
			// The value goes in as a nested object under "field_value", next to its type name in
			// "field_type".
			data.put("field_value", value);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "community/js-community-api/post",
				nameValuePairs, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return client.getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Adds a comment to the post with the given node id and reports success as status 200.
	 */
	public boolean createCommunityComment(String content, Integer postID) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("comment", content);
			data.put("nid", postID);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The form parameter is named "comment" here, not "data" as in the other requests; the
			// server reads the JSON under that name.
			nameValuePairs.add(new BasicNameValuePair("comment", data.toString()));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "community/js-community-api/comment",
				nameValuePairs, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return client.getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Loads one page of ten posts from the named view, filtered by terms and section. It always
	 * stores the status. It returns the parsed map on 200 with a valid body, otherwise null.
	 */
	public HashMap<Object, Object> getCommunityPosts(int offset, List<String> terms, String viewName, String section) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
        List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

        String parameterValue = "";
        // Joins the terms with commas and no trailing comma; for example ["x","y","z"] gives
        // "x,y,z", and an empty list gives "".
        Iterator<String> iter = terms.iterator();
        while (iter.hasNext()) {
        	String term = iter.next();
        	parameterValue += term;
        	if (iter.hasNext()) {
            	parameterValue += ",";
        	}
        }

        List<NameValuePair> parameters = new ArrayList<>();
        // Sent as request parameters on a GET, unlike the form bodies of the POST calls.
        parameters.add(new BasicNameValuePair("limit", "10"));
        parameters.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        parameters.add(new BasicNameValuePair("terms", parameterValue));
        parameters.add(new BasicNameValuePair("section", section));
		execute(RequestMethod.GET, serverURL + "community/js-community-api/views/" + viewName, parameters, headers);

        int responseCode = client.getResponseCode();
		// The status is stored before it is checked, so callers can tell, for example, a 403 from
		// a network failure.
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
            final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Loads a single post by node id through the community_posts view. It stores the status and
	 * returns the parsed map, or null.
	 */
	public HashMap<Object, Object> getCommunityPost(Integer postID, String section) {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("nid", String.valueOf(postID)));
		parameters.add(new BasicNameValuePair("section", section));
		// Uses the fixed view name with nid as a filter, instead of the path-based view that
		// getCommunityPosts takes.
		execute(RequestMethod.GET, serverURL + "community/js-community-api/views/community_posts", parameters, headers);

        int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
            final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Asks the notifications endpoint for a count. It stores the status and returns the parsed
	 * reply, or null.
	 */
	public HashMap<Object, Object> getCommunityNotificationsCount() {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		List<NameValuePair> parameters = new ArrayList<>();
		// The "type" parameter chooses between count and list; getCommunityNotifications sends
		// "list" to the same URL.
		parameters.add(new BasicNameValuePair("type", "count"));
		execute(RequestMethod.POST, serverURL + "community/js-community-api/community/notifications", parameters, headers);

        int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
            final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Same endpoint and handling as getCommunityNotificationsCount, but it requests the full list.
	 */
	public HashMap<Object, Object> getCommunityNotifications() {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("type", "list"));
		execute(RequestMethod.POST, serverURL + "community/js-community-api/community/notifications", parameters, headers);

        int responseCode = client.getResponseCode();
        setResponseCode(responseCode);
        if (responseCode == HttpStatus.SC_OK) {
            final String response = client.getResponse();
            if (response != null) {
                try {
                    result = convertJSONObjectToHashMap(new JSONObject(response));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

		return result;
	}

	/**
	 * Deletes a post by putting its id in the path of a DELETE request. It stores the status and
	 * returns true only on 200.
	 */
	public boolean deleteCommunityPost(Integer postID) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> parameters = new ArrayList<>();
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

		// The parameter list is empty but not null; the id goes only in the path, so postID 42
		// targets ".../node/42".
		execute(RequestMethod.DELETE, serverURL + "community/js-community-api/node/" + postID, parameters, headers);
		setResponseCode(client.getResponseCode());
		return getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Posts a user id to the exclude endpoint. It stores the status and returns true on 200.
	 */
	public boolean excludeUser(Integer userID) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("uid", String.valueOf(userID)));
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

		execute(RequestMethod.POST, serverURL + "community/js-community-api/community/exclude", parameters, headers);
		setResponseCode(client.getResponseCode());
		return getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Flags or unflags a community node for abuse, depending on the boolean. It stores the status
	 * and returns true on 200.
	 */
	public boolean flagAbuse(Integer nid, boolean abuse) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		JSONObject data = new JSONObject();
		try {
			data.put("type", "abuse");
			// The node id is sent as a string, so nid 7 becomes "7" rather than the number 7.
			data.put("nid", String.valueOf(nid));
			// true sends "flag" and false sends "unflag", so the same call both sets and clears
			// the mark.
			data.put("action", abuse ? "flag" : "unflag");
		}
		catch (JSONException e) {
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

		execute(RequestMethod.POST, serverURL + "community/js-community-api/community/flag.json", parameters, headers);
		setResponseCode(client.getResponseCode());
		return getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Same payload and result as flagAbuse, posted to the file-flag endpoint of the image API
	 * instead of the community API.
	 */
	public boolean ptFlagAbuse(Integer nid, boolean abuse) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		JSONObject data = new JSONObject();
		try {
			data.put("type", "abuse");
			data.put("nid", String.valueOf(nid));
			data.put("action", abuse ? "flag" : "unflag");
		}
		catch (JSONException e) {
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

		execute(RequestMethod.POST, serverURL + "js-api/files/flag", parameters, headers);
		setResponseCode(client.getResponseCode());
		return getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Gets a user's profile by uid for the named app. It stores the status and returns the parsed
	 * reply, or null.
	 */
	public HashMap<Object, Object> getUserProfile(Integer uid, String appname) {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		parameters.add(new BasicNameValuePair("appname", appname));
		execute(RequestMethod.GET, serverURL + "community/js-community-api/community/userprofile", parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Saves only the "about me" text from the profile with a PUT request. It returns true when the
	 * client's status is 200; the status is not stored in the field.
	 */
	public Boolean saveAboutMe(UserProfile userProfile) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("about_me", userProfile.getAboutMe());

			List<NameValuePair> parameters = new ArrayList<>();
			parameters.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			// PUT to the account endpoint, carrying the same "data" form parameter as the POST
			// calls.
			execute(RequestMethod.PUT, serverURL + "js-api/user_profile/account",
				parameters, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return client.getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Same encoding path as uploadImage: JPEG at quality 60, then Base64. It posts to the
	 * community profile-picture endpoint with no caption.
	 */
	public Boolean uploadProfilePicture(String sessionName, String sessionID, Bitmap bitmap) {
		JSONObject data;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			String data64 = Base64.encodeToString(baos.toByteArray(), 0);

			data = new JSONObject();
			data.put("file", data64);
			// Stored under "pictures" instead of the image directory used by uploadImage.
			data.put("directory", "pictures");
			data.put("filemime", "image/jpeg");

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.POST, serverURL + "community/js-community-api/community/profile_picture",
				nameValuePairs, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return client.getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Saves the display name with a PUT request. getProfileSettings reads the same path back with
	 * a GET.
	 */
	public Boolean saveProfileSettings(String displayName) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("display_name", displayName);

			List<NameValuePair> parameters = new ArrayList<>();
			parameters.add(new BasicNameValuePair("data", data.toString()));
			List<NameValuePair> headers = new ArrayList<>();
			headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));

			execute(RequestMethod.PUT, serverURL + "community/js-community-api/community/settings",
				parameters, headers);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return client.getResponseCode() == HttpStatus.SC_OK;
	}

	/**
	 * Posts a keyword search. It stores the status and returns the parsed results on 200, or null.
	 */
	public HashMap<Object, Object> performCommunitySearch(String keyword) {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();
		try {
			data.put("keyword", keyword);
		}
		catch (JSONException e) {
			e.printStackTrace();
			// If building the payload fails, it returns before any request, so the stored status
			// is left as it was.
			return result;
		}
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST, serverURL + "community/js-community-api/community/search", parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Reads the community settings with a GET and no parameters. It stores the status and returns
	 * the parsed map, or null.
	 */
	public HashMap<Object, Object> getProfileSettings() {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		List<NameValuePair> parameters = new ArrayList<>();
		execute(RequestMethod.GET, serverURL + "community/js-community-api/community/settings", parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Fetches the subscription list for the fixed app path with a GET. It stores the status and
	 * returns the parsed map, or null.
	 */
	public HashMap<Object, Object> retrieveSubscriptions() {
		HashMap<Object, Object> result = null;
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		List<NameValuePair> parameters = new ArrayList<>();
		execute(RequestMethod.GET, serverURL + "lannefen/js-subscriptions-api/subscriptions/haemonitor", parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					result = convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Sends name, address, zip, date of birth and the last four SSN digits to the identity
	 * verification endpoint. It stores the status and returns the parsed reply on 200, or null; it
	 * also returns null if the payload cannot be built.
	 */
	public HashMap<Object, Object> verifyIdentity(String ssnLast4, UserInfoEntity userInfo) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();
		JSONObject idologyData = new JSONObject();
		// Starts at the current time; setTime below replaces it with the birthdate when one is
		// present.
		Calendar birthCal = java.util.Calendar.getInstance();
		Date birthDate = userInfo.getBirthdate();
		if (birthDate != null) {
			birthCal.setTime(birthDate);
		}

		try {
			// A static TEST flag selects "sandbox" or "prod", so one build can target either
			// environment on the server.
			data.put("env", HAEMonitor.TEST ? "sandbox" : "prod");
			idologyData.put("firstName", userInfo.getFirstname());
			idologyData.put("lastName", userInfo.getLastname());
			// Street and state are joined with ", "; for example "1 Main St" and "CA" give "1 Main
			// St, CA".
			idologyData.put("address", userInfo.getStreet() + ", " + userInfo.getState());
			idologyData.put("zip", userInfo.getZip());
			// Calendar months start at 0, hence the +1; March is 2 and is sent as "3". The day and
			// year are sent as they are, all as strings.
			idologyData.put("dobMonth", "" + (birthCal.get(Calendar.MONTH) + 1));
			idologyData.put("dobDay", "" + birthCal.get(Calendar.DAY_OF_MONTH));
			idologyData.put("dobYear", "" + birthCal.get(Calendar.YEAR));
			idologyData.put("ssnLast4", ssnLast4);
			data.put("data", idologyData);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST,
			serverURL + "js-common-api/idology/verify",
			parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Sends the answers to the first set of verification questions along with the idNumber the
	 * verification flow uses. It stores the status and returns the parsed reply, or null.
	 */
	public HashMap<Object, Object> sendInitialAnswers(HashMap<String, String> answers, String idNumber) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();
		JSONObject verificationData = new JSONObject();
		try {
			data.put("env", HAEMonitor.TEST ? "sandbox" : "prod");
			int q=1;
			// Numbers the entries from 1 in the map's iteration order; two answers give
			// question1Type, question1Answer, question2Type and question2Answer, where each type
			// is a key and each answer its value.
			for (Map.Entry<String, String> entry : answers.entrySet()) {
				verificationData.put("question" + q + "Type", entry.getKey());
				verificationData.put("question" + q + "Answer", entry.getValue());
				q++;
			}
			verificationData.put("idNumber", idNumber);
			data.put("data", verificationData);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST,
			serverURL + "js-common-api/idology/initial_answers",
			parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Sends name, zip, compact birthdate and SSN digits to the match endpoint, with the same
	 * environment switch. It stores the status and returns the parsed reply, or null.
	 */
	public HashMap<Object, Object> checkMdrMatch(UserInfoEntity userInfo, String ssnLast4) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();
		JSONObject mrdData = new JSONObject();
		Calendar birthCal = java.util.Calendar.getInstance();
		birthCal.setTime(userInfo.getBirthdate());

		try {
			data.put("env", HAEMonitor.TEST ? "sandbox" : "prod");
			mrdData.put("firstName", userInfo.getFirstname());
			mrdData.put("lastName", userInfo.getLastname());
			mrdData.put("zip", userInfo.getZip());
			// Formats the birthdate as yyyyMMdd with the US locale so the digits stay ASCII; March
			// 7, 1985 becomes "19850307".
			mrdData.put("date_of_birth", String.format(Locale.US, "%04d%02d%02d", birthCal.get(Calendar.YEAR), birthCal.get(Calendar.MONTH) + 1, birthCal.get(Calendar.DAY_OF_MONTH)));
			mrdData.put("ssnLast4", ssnLast4);
			data.put("data", mrdData);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST,
			serverURL + "js-common-api/idology/mdrmatch",
			parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Asks for challenge questions for the given idNumber. It stores the status and returns the
	 * parsed reply, which holds the questions, or null.
	 */
	public HashMap<Object, Object> getChallengeQuestions(String idNumber) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();
		JSONObject mdrData = new JSONObject();

		try {
			data.put("env", HAEMonitor.TEST ? "sandbox" : "prod");
			mdrData.put("idNumber", idNumber);
			data.put("data", mdrData);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST,
			serverURL + "js-common-api/idology/challenge_questions",
			parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Same payload shape and handling as sendInitialAnswers, posted to the challenge-answers
	 * endpoint for the second round of questions.
	 */
	public HashMap<Object, Object> sendChallengeAnswers(HashMap<String, String> answers, String idNumber) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();
		JSONObject verificationData = new JSONObject();
		try {
			data.put("env", HAEMonitor.TEST ? "sandbox" : "prod");
			int q=1;
			// Numbering restarts at 1 for each call, so keys match the first round's format.
			for (Map.Entry<String, String> entry : answers.entrySet()) {
				verificationData.put("question" + q + "Type", entry.getKey());
				verificationData.put("question" + q + "Answer", entry.getValue());
				q++;
			}
			verificationData.put("idNumber", idNumber);
			data.put("data", verificationData);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST,
			serverURL + "js-common-api/idology/challenge_answers",
			parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Posts a doctor's first name, last name and state to the doctor check endpoint. It stores the
	 * status and returns the parsed reply, or null.
	 */
	public HashMap<Object, Object> verifyDoctor(String firstName, String lastName, String state) {
		String sessionName = prefs.getString("session_name", "");
		String sessionID = prefs.getString("session_id", "");
		List<NameValuePair> headers = new ArrayList<>();
		headers.add(new BasicNameValuePair("Cookie", sessionName + "=" + sessionID));
		JSONObject data = new JSONObject();

		try {
			// Keys here are lowercase "firstname" and "lastname", unlike the camelCase keys in the
			// identity payloads; the server reads these exact names.
			data.put("firstname", firstName);
			data.put("lastname", lastName);
			data.put("state", state);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("data", data.toString()));
		execute(RequestMethod.POST,
			serverURL + "js-common-api/doctor/verify",
			parameters, headers);

		int responseCode = client.getResponseCode();
		setResponseCode(responseCode);
		if (responseCode == HttpStatus.SC_OK) {
			final String response = client.getResponse();
			if (response != null) {
				try {
					return convertJSONObjectToHashMap(new JSONObject(response));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
