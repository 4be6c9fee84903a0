package com.lannefen.haemonitor.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class will get some parameter and connect to server to update the file
 * system.
 * 
 * 
 */
public class FileProvisionerService {

	private static final String TAG = "FileProvisionerService";

	private Context ctx;

	/**
	 * Type of files requested from the server.
	 */
	private String callType;

	/**
	 * JSONObject passed to server as options parameter.
	 */
	private JSONObject options;

	/**
	 * JSONObject for response options returned by server.
	 */
	private JSONObject responseOptions;

	/**
	 * Current version of the local set of files
	 */
	private int downloadedVersion;

	/**
	 * Base path prepended to every file path
	 */
	private String absolutePath;

	/**
	 * New version of the set of files returned by the server, -1 if none
	 */
	private Integer newVersion;

	private HashMap<String, Object> updateError;

	public FileProvisionerService(Context ctx, int downloadedVersion, String absolutePath, String callType, JSONObject options) {

		this.ctx = ctx;
		this.downloadedVersion = downloadedVersion;
		this.absolutePath = absolutePath;
		this.callType = callType;
		this.options = options;
		updateError = null;
		newVersion = -1;
	}

	/**
	 * This method will get some parameter and connect to server to update the
	 * file system.
	 */
	public void updateFileSystem() {
		updateFileSystemWithServerData();
	}

	/**
	 * This method will connect to server and update the file system.
	 */
	private void updateFileSystemWithServerData() {

		@SuppressWarnings("unchecked")
		HashMap<String, Object> serverData = (HashMap<String, Object>) getDataFromServer();

		Iterator<String> it = serverData.keySet().iterator();

		while (it.hasNext()) {

			String key = it.next();

			if (key.equals("error")) {
				Integer errorType = -1;
				String errorMsg = "";
				@SuppressWarnings("unchecked")
				HashMap<String, Object> error = (HashMap<String, Object>) serverData.get(key);
				Iterator<String> errorIt = error.keySet().iterator();

				while (errorIt.hasNext()) {
					String errorKey = errorIt.next();
					if (errorKey.equals("errtype")) {
						errorType = (Integer) error.get(errorKey);
					} else if (errorKey.equals("errmsg")) {
						errorMsg = (String) error.get(errorKey);
					}
				}
				updateError = new HashMap<String, Object>();
				updateError.put("errtype", errorType);
				updateError.put("errmsg", errorMsg);
			} else if (key.equals("newversion")) {
				Object version = serverData.get(key);

				if (version != null) {
					newVersion = (Integer) version;
				}
			} else if (key.equals("add")) {
				Object[] files = (Object[]) serverData.get(key);

				for (Object fileEntry : files) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> fileMap = (HashMap<String, String>) fileEntry;
					String filepath = fileMap.get("filepath");

					if (!isInsideBasePath(filepath)) {
						continue;
					}

					String filecontent = "";
					if (fileMap.get("filecontent") != null) {
						filecontent = fileMap.get("filecontent");
					}

					// create folder
					String dir = new File(filepath).getParent();
					if (dir != null) {
						new File(absolutePath + dir).mkdirs();
					}

					// create file
					try {
						File file = new File(absolutePath + filepath);
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							byte[] b = StringEscapeUtils.unescapeHtml(filecontent).getBytes();
							fos.write(b);
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (key.equals("delete")) {
				Object[] files = (Object[]) serverData.get(key);

				for (Object fileEntry : files) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> fileMap = (HashMap<String, String>) fileEntry;
					String filepath = fileMap.get("filepath");

					if (!isInsideBasePath(filepath)) {
						continue;
					}

					// delete file
					try {
						(new File(absolutePath + filepath)).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (key.equals("options")) {
				try {
					responseOptions = new JSONObject((String) serverData.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Checks that the given file path, appended to the base path, resolves to a
	 * location inside the base path.
	 */
	private boolean isInsideBasePath(String filepath) {
		if (filepath == null) {
			return false;
		}
		try {
			String base = new File(absolutePath == null || absolutePath.length() == 0 ? "." : absolutePath).getCanonicalPath();
			String target = new File(absolutePath + filepath).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(basePrefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This method will try to connect to the server to retrieve file updates.
	 * 
	 * @return a map representing the server response, the local error map if
	 *         no connection is available, or null on failure
	 * 
	 */
	private Object getDataFromServer() {

		Object returnParams = null;

		if (!ConnectionUtil.isConnectionAvailable(ctx, AddressConstants.SERVER_HOST_NAME)) {
			updateError = new HashMap<String, Object>();
			updateError.put("errtype", 1);
			updateError.put("errmsg", ctx.getResources().getString(R.string.my_chart_must_be_connected_msg));
			returnParams = updateError;
		} else {
			RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
			try {
				SharedPreferences pref = ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
				String sessionName = pref.getString("session_name", "");
				String sessionID = pref.getString("session_id", "");
				returnParams = restClientFacade.getFiles(downloadedVersion, callType, options, sessionName, sessionID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnParams;
	}

	/**
	 * error:
	 * <ul>
	 * <li>errtype: Integer</li>
	 * <li>errmsg: String message describing the error</li>
	 * </ul>
	 * 
	 * @return the error map, or null if no error occurred
	 */
	public HashMap<String, Object> getError() {
		return updateError;
	}

	/**
	 * New version of the set of files returned by the server, -1 if none
	 * 
	 * @return
	 */
	public Integer getNewVersion() {
		return newVersion;
	}

	/**
	 * JSONObject for response options returned by server.
	 * 
	 * @return
	 */
	public JSONObject getResponseOptions() {
		return responseOptions;
	}

}
