/*
 * Shows the terms of service from a local file in a WebView, with an indeterminate progress dialog
 * until the page finishes loading. When RegistrationActivity starts it for a result, the button
 * reads OK and only closes the screen. From anywhere else, pressing it records acceptance through
 * TermsManager before closing.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.torvifen.canone.CanOne;

/**
 * Terms Of Service
 */
public class TermsOfServiceActivity extends Activity {

	private WebView webView;
	private ProgressDialog progressDialog;
	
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
		CanOne.logState("terms_condition_page");
	  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.terms_and_privacy);
	
		 // getCallingActivity is non-null only when this activity was started for a result, so a
		 // plain start counts as a non-registration caller.
		 final ComponentName callingActivity = getCallingActivity();
		 final Button btnAccept = (Button) findViewById(R.id.terms_accept_btn);
	     if (callingActivity != null && callingActivity.getClassName().equals(RegistrationActivity.class.getName()))
	     {
	    	 btnAccept.setText(R.string.ok);
	     }
	    btnAccept.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
	    	   // This is the exact opposite of the relabelling check, so acceptance is recorded
	    	   // only when the button was not changed to OK.
	    	   if (callingActivity == null || !callingActivity.getClassName().equals(RegistrationActivity.class.getName())){
	    		   	TermsManager.setAccepted();
	    	   }
	    	   finish();
	       }
	    } );
		
		progressDialog = new ProgressDialog(TermsOfServiceActivity.this); 
		this.progressDialog.setMessage(this.getResources().getString(R.string.loading_dialog_msg)); 
		this.progressDialog.setIndeterminate(true); 
		this.progressDialog.setCancelable(true); 
		this.progressDialog.show();
		
		webView = (WebView) findViewById(R.id.terms_web_view);   
		
		webView.getSettings().setJavaScriptEnabled(true);

		  webView.setWebChromeClient(new WebChromeClient() { 

		    @Override

		    public void onProgressChanged(WebView view, int progress) { 

		         // The dialog is only hidden here, and the isShowing check lets later reports of
		         // 100 pass without effect; onPause dismisses it for good.
		         if (progress == 100 && progressDialog.isShowing()) { 

		             progressDialog.hide(); 

		         } 

		    } 

		  }); 
		  
	      // Clearing the cache makes the WebView read the terms file again instead of showing a
	      // stored copy.
	      webView.clearCache(true);
	      webView.loadUrl("file:///" + TermsManager.getTermsOfServicePath());
		
	}
	
	/**
	 * This method detect when the user tries to leave this activity.
	 * 
	 */
	@Override
	protected void onUserLeaveHint() {
			
		// Leaving by Home closes the screen, so coming back to the app does not resume the terms
		// page.
		finish();
	}
	
	@Override
	protected void onPause() {
		// Dismissing here removes the dialog window before the activity goes to the background.
		progressDialog.dismiss();
		super.onPause();
	}
    

}
