/*
 * Help screen that brackets its visible period with CanOne.open and close and logs a "help_page"
 * state on every resume. Its button composes a plain-text support email and hands it to the system
 * chooser.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.torvifen.canone.CanOne;

public class HelpActivity extends Activity{
	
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
		// Runs on every resume, so returning from the email app logs the help page again.
		CanOne.logState("help_page");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_page);

        findViewById(R.id.btn_help_page).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Kept when the package lookup fails, so the email body always gets a version
				// string.
				String version = "unknow";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				Intent msg = new Intent(Intent.ACTION_SEND);
				String[] recipients = new String[]{"help@support.example"};
				msg.putExtra(Intent.EXTRA_EMAIL, recipients);
				msg.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_email_subject,getString(R.string.app_name)));
				// The help_email_body resource receives the OS release, the device model and the
				// app version, in that order.
				msg.putExtra(Intent.EXTRA_TEXT, getString(R.string.help_email_body, Build.VERSION.RELEASE,Build.MODEL,version));
				msg.setType("text/plain");
				// The chooser lets the user pick any app that handles ACTION_SEND for text/plain.
				startActivity(Intent.createChooser(msg,getResources().getString(R.string.send_email_title)));								
			}
		});
	}	
}
