package com.lannefen.haemonitor;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.torvifen.canone.CanOne;

/**
 * Shows a report handed over as HTML in the extra "com.lannefen.haemonitor.ReportText". The caller
 * must start it with extras, otherwise onCreate fails.
 */
public class ViewReportActivity extends Activity {
	
	/**
	 * Used to do the logging
	 */
	private static final String TAG = "ViewReportActivity";
	private TextView txtReport;
	
	/* 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    CanOne.open();
	  }

	  /* 
	   * @see android.app.Activity#onStop()
	   */
	  @Override
	  public void onStop() {
	    super.onStop();
	    CanOne.close();
	  }
	  
	  @Override
	  protected void onResume() {
		super.onResume();
		CanOne.logState("view_report_page");
	  }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"onCreate");
		setContentView(R.layout.view_report);
        
		txtReport = (TextView)findViewById(R.id.report_text_view);
		// Html.fromHtml renders only simple tags as styled text.
		txtReport.setText(Html.fromHtml(getIntent().getExtras().getString("com.lannefen.haemonitor.ReportText")));
		
	}

	

}
