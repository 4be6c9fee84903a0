/*
 * Keeps a local copy of chart files in the app's files directory under "newcharts". On the first
 * construction it copies the bundled "newcharts" assets there, and updateGraph asks
 * FileProvisionerService to update that folder using stored credentials and a day range. Two
 * version counters live in the "graph_pref" preferences: the static version records whether the
 * asset copy succeeded, and the downloaded version is passed to the service and replaced by the
 * version it reports. Each updateGraph call clears the error fields, runs the update and returns
 * the resulting code and message as a map, while getGraphPath gives the index page inside that
 * folder.
 */
package com.lannefen.haemonitor.datamodel.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.server.FileProvisionerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphManager {
  private final static String TAG = "GraphManager";

  private final static String DOWNLOADED_VERSION_KEY = "graphDownloadFilesVersion"; 
  private final static String STATIC_VERSION_KEY = "graphStaticFilesVersion";

  private final static String INDEX_FILE_NAME = "Details.html";

  /**
   * Static, so a reset requested before the next GraphManager is built takes effect in that
   * constructor; it is consumed once and then cleared.
   */
  private static boolean resetStaticVersion = false;

  private final Context ctx;
  private SharedPreferences pref;

  private Integer staticVersion;
  private Integer downloadedVersion;

  private int daysInRange;

  private Integer errCode;
  private String errString;
  private String absolutePath;

  public GraphManager(Context ctx) {
    this.ctx = ctx;

    pref = this.ctx.getSharedPreferences("graph_pref", Context.MODE_PRIVATE);

    // A pending reset zeroes the stored static version before it is read, so the asset copy below
    // runs again.
    if (resetStaticVersion) {
      SharedPreferences.Editor editor = pref.edit();
      editor.putInt(STATIC_VERSION_KEY, 0);
      editor.commit();

      resetStaticVersion = false;
    }

    staticVersion = pref.getInt(STATIC_VERSION_KEY, 0);
    downloadedVersion = pref.getInt(DOWNLOADED_VERSION_KEY, 0);

    absolutePath = ctx.getFilesDir().getAbsolutePath();
    Log.d(TAG, "Current Graph Static File Version: " + staticVersion);
    Log.d(TAG, "Current Graph Downloaded Files Version: " + downloadedVersion);

    // Version 0 means the assets have not been copied yet. The version only becomes 1 when
    // copyFiles reports success, so a failed copy is retried by the next instance.
    if (staticVersion == 0) {
      File file = new File(absolutePath + "/newcharts");
      file.mkdir();
      if (copyFiles("newcharts", absolutePath + "/newcharts")) {
        staticVersion += 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(STATIC_VERSION_KEY, staticVersion);
        editor.commit();
      }
    }
  }
  
  private boolean copyFiles(String srcPathStr, String dstPathStr) {
    try {
      AssetManager am = ctx.getAssets();
      String fileNames[] = am.list(srcPathStr);
      for (int i = 0; i < fileNames.length; ++i) {
        String fileName = fileNames[i];
        Log.d(TAG, fileName);
        // A name without a dot is treated as an asset directory and copied recursively into a
        // matching subfolder; a failure at any depth aborts the whole copy with false.
        if (fileName.indexOf(".") < 0) {
          String newdstPathStr = dstPathStr + "/" + fileName;
          (new File(newdstPathStr)).mkdir();
          if (!copyFiles(srcPathStr + "/" + fileName, newdstPathStr))
            return false;
        }
        else {
          InputStream is = am.open(srcPathStr + "/" + fileName);
          // Each file is read into a buffer sized by available() and written out in one go,
          // replacing any existing file of that name.
          byte[] buffer = new byte[is.available()];
          is.read(buffer);
          is.close();
          
          File file = new File(dstPathStr + "/" + fileName);
          file.createNewFile();
          
          FileOutputStream fos = new FileOutputStream(file);
          try {
            fos.write(buffer);
          } finally {
            fos.close();
          }
        }
      }
      return true;
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }
  
  public HashMap<String, Object> getGraphPath() {
    HashMap<String, Object> path = new HashMap<String, Object>();
    // The single key "path" holds, for example, <files dir>/newcharts/Details.html.
    path.put("path", absolutePath + "/newcharts/" + INDEX_FILE_NAME);
    return path;
  }

  /**
   * errCode/errString are cleared first, so a call that records no error returns nulls.
   */
  public HashMap<String, Object> updateGraph(int numberOfDays) {
    daysInRange = numberOfDays;
    setUpdatingStatusWithError(null, null);
    updateFileSystem();
    return getUpdatingStatus();
  }

  private void updateFileSystem() {
    // This local pref shadows the field: credentials come from "auth_pref", while versions stay in
    // "graph_pref" through this.pref.
    SharedPreferences pref = ctx.getSharedPreferences("auth_pref", Context.MODE_PRIVATE);

    // A missing email is filled from the stored user info, and a missing password from
    // "general_pref" (empty string if absent), so later calls find both cached.
    if (pref.getString("email", null) == null) {
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("email", EntityStorage.getInstance(ctx.getApplicationContext()).getUserInfoEntity().getEmail());
      editor.commit();
    }

    if (pref.getString("password", null) == null) {
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("password", ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE).getString("password", ""));
      editor.commit();
    }

    JSONObject args = new JSONObject();

    // A JSONException is only printed, so a failed put leaves that key out of the request.
    try {
      args.put("email", pref.getString("email", ""));
      args.put("password", pref.getString("password", ""));
      args.put("number_of_days", daysInRange);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The current downloaded version and target folder go to the service, which reports a new
    // version and an optional error after updateFileSystem.
    FileProvisionerService fileProvisionerService = new FileProvisionerService(ctx, downloadedVersion,
        absolutePath + "/newcharts/", "chart", args);
    try {
      fileProvisionerService.updateFileSystem();

      HashMap<String, Object> error = fileProvisionerService.getError();

      Integer newDownloadedVersion = fileProvisionerService.getNewVersion();

      // A service error is recorded first; a -1 version below then overwrites it with code 11.
      if (error != null) {
        setUpdatingStatusWithError((Integer) error.get("errtype"), (String) error.get("errmsg"));
      }

      // -1 means no chart version is available
      if (newDownloadedVersion != -1) {
        // Any version other than -1 is written to graph_pref and kept in memory, so the next call
        // passes it to the service.
        SharedPreferences.Editor editor = this.pref.edit();
        editor.putInt(DOWNLOADED_VERSION_KEY, newDownloadedVersion);
        editor.commit();
        downloadedVersion = newDownloadedVersion;
      } else {
        setUpdatingStatusWithError(11, ctx.getResources().getString(R.string.my_chart_not_available_msg));
      }
    } catch (Exception e) {
      // On any exception, the result depends on whether a download has ever succeeded.
      Log.e(TAG, "Error method updateFileSystemWithServerData of GraphManager", e);
      checkIfGraphDataIsPresentOnFileSystem();
    }
  }

  private void checkIfGraphDataIsPresentOnFileSystem() {
    // A nonzero downloaded version means earlier files exist, so the failure is reported as code 0
    // with an empty message; with none it is code 10.
    if (downloadedVersion != 0) {
      setUpdatingStatusWithError(0, "");
    } else {
      setUpdatingStatusWithError(10, ctx.getResources().getString(R.string.my_chart_must_be_connected_msg));
    }
  }

  private void setUpdatingStatusWithError(Integer value, String msg) {
    errCode = value;
    errString = msg;
  }

  /**
   * Both values are null when nothing was recorded since updateGraph cleared them.
   */
  private HashMap<String, Object> getUpdatingStatus() {
    HashMap<String, Object> status = new HashMap<String, Object>();
    status.put("errstring", errString);
    status.put("errcode", errCode);
    return status;
  }

  /**
   * Only the next constructor sees this; existing instances keep their versions.
   */
  public static void resetStaticVersion() {
    resetStaticVersion = true;
  }
}
