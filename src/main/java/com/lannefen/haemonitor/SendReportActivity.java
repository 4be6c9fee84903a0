/*
 * Shows a patient report from the server in a WebView. onCreate builds the report URL from the
 * stored "uid", the time range passed in the intent and the stored user's URL-encoded e-mail, then
 * loads it. A progress dialog follows the page's load progress and is dismissed in onPause.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.server.AddressConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SendReportActivity extends Activity {
	private static final String TAG = "SendReportActivity";

	private WebView webView;
	private ProgressDialog progressDialog;


	@Override
	public void onStart() {
		super.onStart();
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState("send_report_page");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_report);
		
		// Retrieve patient id.
		SharedPreferences prefs = getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		UserInfoEntity userInfoEntity = EntityStorage.getInstance(getApplicationContext()).getUserInfoEntity();
		String patientEmail = userInfoEntity.getEmail();
		// Falls back to -1 when no "uid" is stored.
		int staticPatientID = prefs.getInt("uid", -1); 
		// Times are Unix seconds: dividing currentTimeMillis by 1000 turns 12345 ms into 12.
		// Without extras the range runs from 0 to now.
		long endUnixtime = getIntent().getLongExtra("com.lannefen.haemonitor.MyStatusEndUnixtime", System.currentTimeMillis()/1000);
		long startUnixtime = getIntent().getLongExtra("com.lannefen.haemonitor.MyStatusStartUnixtime", 0);

		// Setup progress dialog.
		progressDialog = new ProgressDialog(SendReportActivity.this);
		progressDialog.setMessage(getResources().getString(R.string.loading_dialog_msg));
		progressDialog.setIndeterminate(true);
		// Cancelable, so the user can close it while the page is still loading.
		progressDialog.setCancelable(true);
		
		// Display report.
		webView = (WebView) findViewById(R.id.send_report_web_view);
		
	    webView.getSettings().setJavaScriptEnabled(true);
 
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Shown on each update below 100 and hidden at 100, so it appears again if a later
				// load starts.
				if (progress == 100) {
					progressDialog.hide();
				} else {
					progressDialog.show();
				}
				Log.d(TAG, "progress: " + progress);

			}
			
		});
		
		// The cache is cleared so the report is fetched from the server rather than served from an
		// earlier load.
		webView.clearCache(true);
		
		// The e-mail goes into the query encoded, so that a "+" in it does not arrive as a space.
		try {
			patientEmail = URLEncoder.encode(patientEmail, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Load URL static patient ID.	
		String url = AddressConstants.SERVER_URL + "mobile/report/" + staticPatientID + "/" + endUnixtime + "/" + startUnixtime + "?m=" + patientEmail + "&d=android";
		Log.d(TAG,url);
		webView.loadUrl(url);
		
	}
	
	@Override
	protected void onPause() 
	{
		// Dismiss loading dialog if visible.
		progressDialog.dismiss();
		// The dialog is dismissed before pausing so it is not left attached to a window the user
		// has left.
		super.onPause();
	}
	
	
}
