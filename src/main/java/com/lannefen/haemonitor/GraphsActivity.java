/*
 * Shows a chart in a WebView for a day range picked from a spinner. Each selection turns the
 * spinner position into a number of days and calls updateGraph. updateGraph shows a progress
 * dialog and, on a background thread, asks GraphManager for the page path and for an update over
 * that range. Back on the UI thread, the success code loads the page from that local path, and the
 * WebView's progress callback hides the dialog at 100 percent. Any other code closes the dialog
 * and shows an alert with the returned text.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.graph.GraphManager;

import java.util.HashMap;

public class GraphsActivity extends Activity {
	static final String TAG = "GraphsActivity";
	private ProgressDialog progressDialog;
	private WebView chartWebView;
	private GraphManager graphManager;

	/**
	 * Days passed to GraphManager.updateGraph; starts at 7, matching spinner position 0.
	 */
	private int daysInRange;
	
	private Spinner mychartSpinner;
	
	protected static final int SPINNER_ONE_WEEK_POS = 0;
	protected static final int SPINNER_TWO_WEEKS_POS = 1;
	protected static final int SPINNER_ONE_MONTH_POS = 2;
	protected static final int SPINNER_THREE_MONTHS_POS = 3;

	private String htmlPagePath;

	private String errString;
	private static final int ERROR_DIALOG = 1;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//remove title
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.my_chart);

		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(getResources().getString(
				R.string.loading_dialog_msg));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);


		chartWebView = (WebView) findViewById(R.id.my_chart_web_view);
		chartWebView.getSettings().setJavaScriptEnabled(true);

		chartWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Loading is complete at 100; the dialog is hidden rather than dismissed, so the
				// next updateGraph can show the same instance again.
				if (progress == 100 && progressDialog.isShowing()) {
					progressDialog.hide();
				}
				Log.d(TAG, "progress: " + progress);
			}
		});

		// set default spinner position
		daysInRange = 7;

		mychartSpinner = (Spinner) findViewById(R.id.my_chart_spinner);
		mychartSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int pos, long id) {
						
						// Positions 0 to 3 map to 7, 14, 30 and 90 days; any other position keeps
						// the previous value, and the graph is still updated.
						switch (pos) {
						case SPINNER_ONE_WEEK_POS:
							daysInRange = 7;
							break;
						case SPINNER_TWO_WEEKS_POS:
							daysInRange = 14;
							break;
						case SPINNER_ONE_MONTH_POS:
							daysInRange = 30;
							break;
						case SPINNER_THREE_MONTHS_POS:
							daysInRange = 90;
							break;
						}

						updateGraph();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
        // Dismissed before pausing so the progress window does not stay attached while the screen
        // is hidden.
        progressDialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        CanOne.logState("charts_page");
    }

    /**
	 * Request a new version of the graph (relative to the new selected item in
	 * the spinner).
	 * 
	 * Note that this will result in the webview reloading the new page.
	 */
	protected void updateGraph() {

		progressDialog.show();

		// graphManager, htmlPagePath and errString are written in doInBackground and read in
		// onPostExecute, which AsyncTask runs on the UI thread after the background work ends.
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... v) {
				graphManager = new GraphManager(GraphsActivity.this);

				// get the path to the page we have to load in the webview
				HashMap<String, Object> graphPath = graphManager.getGraphPath();
				htmlPagePath = (String) graphPath.get("path");

				// update the page at the given path
				HashMap<String, Object> updateResult = graphManager
						.updateGraph(daysInRange);
				Integer errCode = (Integer) updateResult.get("errcode");
				errString = (String) updateResult.get("errstring");

				// A missing errcode counts as -1, the success code, so a result map without one
				// still loads the page; a missing errstring becomes empty.
				if (errCode == null)
					errCode = -1;
				if (errString == null)
					errString = "";

				return errCode;
			}

			@Override
			protected void onPostExecute(Integer errcode) {
				switch (errcode) {
				case -1:
					// loading succesfully, load the page in the webview
					loadHtmlPageIntoWebView();
					break;
				default:
					progressDialog.dismiss();
					if (!isFinishing()) {
						// Built anew each time, so it shows this update's message.
						removeDialog(ERROR_DIALOG);
						showDialog(ERROR_DIALOG);
					}
				}
			}

		}.execute();
	}

	private void loadHtmlPageIntoWebView() {
		// Clearing the cache, disk files included, makes the WebView read the file again instead
		// of reusing a copy from an earlier load.
		chartWebView.clearCache(true);
		chartWebView.loadUrl("file:///" + htmlPagePath);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		case ERROR_DIALOG:
			// The message is taken from errString when the dialog is built, and the OK button only
			// closes it.
			alert = new AlertDialog.Builder(GraphsActivity.this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(errString)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.create();
			break;
			default: break;
		}
		return alert;
	}
}
