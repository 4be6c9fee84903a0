/*
 * Lets the user add a note to a generated description of a logged value and post both to the
 * Community service. onCreate reads the share type and its values from intent extras, and the
 * static shareText turns them into the displayed text while filling jsonValue with the same
 * values, dates in seconds. Share builds a CommunityPost from the note, the type, jsonValue and
 * one section holding the app name, and sends it on an AsyncTask behind a non-cancelable progress
 * dialog. Success closes the screen and failure shows an error dialog; Not now closes without
 * posting, and a missing connection shows a separate dialog.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CommunityPost;
import com.lannefen.haemonitor.datamodel.CommunityPostBuilder;
import com.lannefen.haemonitor.server.CommunityService;
import com.lannefen.haemonitor.util.ConnectionUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OneButtonShareActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra keys filled by the caller: the value is a double, dates are milliseconds, and for
	 * status shares the range id selects a period, 1 to 8 being the ones handled.
	 */
	public final static String EXTRA_SHARE_TYPE = "share_type";
	public final static String EXTRA_SHARE_VALUE = "share_value";
	public final static String EXTRA_SHARE_NAME = "share_name";
	public final static String EXTRA_SHARE_DATE = "share_date";
	public final static String EXTRA_SHARE_RANGE_ID = "share_range_id";
	public final static String EXTRA_SHARE_START_DATE = "share_start_date";
	public final static String EXTRA_SHARE_END_DATE = "share_end_date";
	
	/**
	 * Dialog ids for onCreateDialog: a failed post, and no connection at the moment of sharing.
	 */
	private static final int ERROR_DIALOG = 1;
	private static final int CONNECTION_ERROR_DIALOG = 2;				
	
	private Resources res;
	private ProgressDialog progressDialog;
	
	private TextView txvTextToShare;
	private EditText edtPost;
	private Button btnNotNow;
	private Button btnShare;
	
	private String shareType = "";
	private Double shareValue;
	private Long shareDate;
	private Integer shareRangeID;
	private Long shareStartDate;
	private Long shareEndDate;
	private String shareName = "";	
	/**
	 * Filled by shareText in onCreate and sent as the post's value.
	 */
	private JSONObject jsonValue;
	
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
		CanOne.logState("share_log_page");
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.one_button_share);

        res = getResources();
        
        // Built once and reused for each share attempt; not cancelable, so the back key cannot
        // dismiss it while a post is being sent.
        progressDialog = new ProgressDialog(this);		
		progressDialog.setMessage(getResources().getString(R.string.loading_dialog_msg));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		
        shareType = getIntent().getStringExtra(EXTRA_SHARE_TYPE);
        // Missing numeric extras default to 0.
        shareValue = getIntent().getDoubleExtra(EXTRA_SHARE_VALUE, 0);
        shareName = getIntent().getStringExtra(EXTRA_SHARE_NAME);
        shareDate = getIntent().getLongExtra(EXTRA_SHARE_DATE, 0);
        shareRangeID = getIntent().getIntExtra(EXTRA_SHARE_RANGE_ID, 0);
        shareStartDate = getIntent().getLongExtra(EXTRA_SHARE_START_DATE, 0);
        shareEndDate = getIntent().getLongExtra(EXTRA_SHARE_END_DATE, 0);
        
        txvTextToShare = (TextView)findViewById(R.id.text_to_share_txv);
        edtPost = (EditText)findViewById(R.id.post_edt);
        btnNotNow = (Button)findViewById(R.id.not_now_btn);
        btnNotNow.setOnClickListener(this);
        btnShare = (Button)findViewById(R.id.share_btn);
        btnShare.setOnClickListener(this);
        
        // shareText fills this object as a side effect; for a type it does not recognize it stays
        // empty.
        jsonValue = new JSONObject(); 
        txvTextToShare.setText(shareText(res, shareType, shareValue, shareName, shareDate, shareRangeID, shareStartDate, shareEndDate, jsonValue));
    }

	/**
	 * The share text of a type and its values (dates in milliseconds), as this screen and the
	 * Community tab show it; puts the values into jsonValue.
	 */
	static String shareText(Resources res, String shareType, double shareValue, String shareName, long shareDate, int shareRangeID, long shareStartDate, long shareEndDate, JSONObject jsonValue) {
        // Keeps at most one fraction digit in the default locale, so 3.46 shows as "3.5".
        NumberFormat formatter = NumberFormat.getNumberInstance();
    	formatter.setMaximumFractionDigits(1);
        
		String text = "";
        
		// Each recognized type writes its own keys: status gets value and range_id (plus start and
		// end for range 8), pain and stress get value and date, and custom_symptom gets name and
		// date; any other type returns empty text and adds no keys.
		if(shareType.equals("status"))
		{			
			try {
				jsonValue.put("value", shareValue);
				jsonValue.put("range_id", shareRangeID);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String value = formatter.format(shareValue);
			// stays null for an unknown range, leaving the text empty
			String daysPeriod = null;
			switch(shareRangeID)
			{
				case 1:
					daysPeriod = res.getString(R.string.community_myqol_post_last_7_days);
					break;
				case 2:
					daysPeriod = res.getString(R.string.community_myqol_post_last_14_days);
					break;
				case 3:
					daysPeriod = res.getString(R.string.community_myqol_post_last_30_days);
					break;
				case 4:
					daysPeriod = res.getString(R.string.community_myqol_post_last_3_months);
					break;
				case 5:
					daysPeriod = res.getString(R.string.community_myqol_post_last_6_months);
					break;
				case 6:
					daysPeriod = res.getString(R.string.community_myqol_post_last_year);
					break;
				case 7:
					daysPeriod = res.getString(R.string.community_myqol_post_all);
					break;
				case 8:
					// custom date range
					try {
						// The JSON holds whole seconds through integer division, so 1500 ms
						// becomes 1, while the label below uses the millisecond values.
						jsonValue.put("start", shareStartDate/1000);
						jsonValue.put("end", shareEndDate/1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Date dtStartDate;
					try{
						dtStartDate = new Date(shareStartDate);
					}catch (Exception e){
						dtStartDate = new Date(0);
					}
					Date dtEndDate;
					try{
						dtEndDate = new Date(shareEndDate);
					}catch (Exception e){
						dtEndDate = new Date(0);
					}
					// Month abbreviation and day in the default locale, giving a label such as
					// "Mar 4 - Apr 2".
					SimpleDateFormat customStatusDF = new SimpleDateFormat("MMM d");
					daysPeriod = customStatusDF.format(dtStartDate) + " - " + customStatusDF.format(dtEndDate);
					break;
			}
			if (daysPeriod != null) {
				// The format string takes the period first and the formatted value second.
				text = String.format(res.getString(R.string.community_myqol_post), daysPeriod, value);
			}
		}
		else if(shareType.equals("pain"))
		{
			try {
				jsonValue.put("value", shareValue);
				jsonValue.put("date", shareDate/1000);								
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String value = formatter.format(shareValue);			
			text = String.format(res.getString(R.string.community_pain_post), value);			
		}
		else if(shareType.equals("stress"))
		{
			try {
				jsonValue.put("value", shareValue);
				jsonValue.put("date", shareDate/1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String value = formatter.format(shareValue);
			text = String.format(res.getString(R.string.community_stress_post), value);
		}
		else if(shareType.equals("custom_symptom"))
		{
			try {
				jsonValue.put("name", shareName);
				jsonValue.put("date", shareDate/1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			text = String.format(res.getString(R.string.community_custom_symptom_post), shareName);
		}

		return text;
    }
    
	@Override
	public void onClick(View view) {		
		switch (view.getId()) {
			case R.id.not_now_btn:
				CanOne.logAction("cancel_share_log_button");
				this.finish();
				break;
			case R.id.share_btn:
				CanOne.logAction("confirm_share_log_button");
				createCommunityPost();
				break;
		}
	}
	
	@Override
	protected void onPause(){
		// Dismissed here so its window does not outlive the activity once it leaves the
		// foreground.
		progressDialog.dismiss();
		super.onPause();
	}
	
	// ***********************************************************************
	//	CREATE COMMUNITY POST
	// ***********************************************************************
	private void createCommunityPost(){
		
		// Without a connection nothing is built or sent and only the connection dialog appears.
		if(!ConnectionUtil.isConnectionAvailable(this, "server.example")){
			showDialog(CONNECTION_ERROR_DIALOG);
		}
		else{		
			progressDialog.show();

			ArrayList<String> sections = new ArrayList<String>();
			sections.add(getResources().getString(R.string.app_name));	
			
			// The post combines the typed note, the share type and the jsonValue filled in
			// onCreate; sections holds only the app name.
			CommunityPost post = new CommunityPostBuilder().
			content(edtPost.getText().toString()).
			valueType(shareType).
			value(jsonValue).
			sections(sections).
			buildCommunityPost();

			final AsyncTask<CommunityPost, Void, Boolean> createCommunityPostAsyncTask = new AsyncTask<CommunityPost, Void, Boolean>() {

				CommunityService communityService = new CommunityService(OneButtonShareActivity.this);

				@Override
				protected Boolean doInBackground(CommunityPost... post) {
					// Runs off the main thread and sends only the first post passed to execute.
					return communityService.createCommunityPost(post[0]);
				}

				@Override
				protected void onPostExecute(Boolean result) {					
					// hide() keeps the dialog for reuse on another attempt, whereas onPause
					// dismisses it.
					progressDialog.hide();
					
					if (result) {
						OneButtonShareActivity.this.finish();
					} else {
						// The error dialog is opened only while the activity is not finishing, so
						// a closing screen gets no dialog.
						if (!isFinishing()) {
							OneButtonShareActivity.this.showDialog(ERROR_DIALOG);
						}
					}
				}
			};

			createCommunityPostAsyncTask.execute(post);
		}			
	}
	
	/**
	 * Dialogs shown when sharing fails or no connection is available.
	 * 
	 * @return - dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the two handled returns null.
		Dialog dialog = null;

		switch (id) {
		case ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(R.string.community_download_posts_error_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case CONNECTION_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.attention)
					.setMessage(R.string.community_connection_error_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {	
								}
							}).create();			
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
}
