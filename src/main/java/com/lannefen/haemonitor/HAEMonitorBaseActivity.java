/*
 * Base activity that opens CanOne in onStart and closes it in onStop, so subclasses get matched
 * calls for each visible period.
 */
package com.lannefen.haemonitor;

import android.app.Activity;

import com.torvifen.canone.CanOne;

public class HAEMonitorBaseActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        CanOne.open();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        CanOne.close();
    }
}
