package com.lannefen.haemonitor;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannefen.haemonitor.server.FileProvisionerService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages terms files: takes care of the synchronization with the server, and provides helper methods to obtain files and server response information.
 */
public class TermsManager {

	/** Name of the terms of service file. {@link #getTermsOfServicePath()} to retrieve it. */
	private static final String TERMS_OF_SERVICE_FILE_NAME = "terms.html";
	
	private static final String TERMS_FILES_VERSION_KEY = "TermsFilesVersion";
	private static final String TERMS_ACCEPTED_KEY = "TermsAccepted";
	
	private Context ctx;
	private static SharedPreferences pref;
	
	private static int localVersion;
	private static String absolutePath;

	private static boolean accepted;
	
	public TermsManager(Context ctx) {
		this.ctx = ctx;
		pref = this.ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		localVersion = pref.getInt(TERMS_FILES_VERSION_KEY, 0);
		absolutePath = ctx.getFilesDir().getAbsolutePath();
		File termsDir = new File(absolutePath + "/terms");
		if (!termsDir.exists()) {
			termsDir.mkdir();
		}
	}

	/**
	 * Updates the local terms files, if necessary.
	 * <p>
	 * The accepted state is always stored; a new local version is stored only if the server version is greater.
	 */
	public void updateTermsFiles() {
		accepted = pref.getBoolean(TERMS_ACCEPTED_KEY, false);
		JSONObject options = new JSONObject();
		try {
			options.put("accepted", accepted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FileProvisionerService fileProvisioner = new FileProvisionerService(ctx, localVersion, absolutePath + "/terms/", "terms", options);
		try {
			fileProvisioner.updateFileSystem();
			JSONObject responseOptions = fileProvisioner.getResponseOptions();
			Integer newVersion = fileProvisioner.getNewVersion();
			// Update the 'accepted' flag.
			accepted = responseOptions.getBoolean("accepted");
			SharedPreferences.Editor editor = pref.edit();
			if (newVersion > localVersion) {
				// Only update the files version key if it has really changed.
				editor.putInt(TERMS_FILES_VERSION_KEY, newVersion);
			}
			editor.putBoolean(TERMS_ACCEPTED_KEY, accepted);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return
	 * 		{@code true}, if and only if the terms have been accepted, or there are no local terms files.  
	 */
	public static boolean isAccepted() {
		accepted = pref != null ? pref.getBoolean(TERMS_ACCEPTED_KEY, false) : false;
		localVersion = pref != null ? pref.getInt(TERMS_FILES_VERSION_KEY, 0) : 0;
		// A local version of 0 means no terms files are stored yet.
		return accepted || localVersion == 0;
	}
	
	/**
	 * @return
	 * 		The absolute path of the terms of service file.
	 */
	public static String getTermsOfServicePath() {
		return absolutePath + "/terms/" + TERMS_OF_SERVICE_FILE_NAME;
	}

	public static void setAccepted() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(TERMS_ACCEPTED_KEY, true);
		editor.commit();
	}
}
