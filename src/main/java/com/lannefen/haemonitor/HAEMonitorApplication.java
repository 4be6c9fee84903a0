/*
 * Configures CanOne once per process. It first registers a Sample callback that fills the custom
 * fields with the user's diagnosis, the birthdate formatted by DateManagement, the gender and the
 * stored "uid" (0 if unset). It then calls CanOne.setup with a dev or prod raw configuration
 * chosen by HAEMonitor.TEST.
 */
package com.lannefen.haemonitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.torvifen.canone.CanOne;
import com.torvifen.canone.Sample;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;
import com.lannefen.haemonitor.util.DateManagement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HAEMonitorApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		CanOne.setCustomFieldSample(new Sample() {

			@Override
			public Map<String, Object> sample(List<String> customFields) {
				// Read from EntityStorage on every callback, so the map follows the latest stored
				// user info rather than values from startup.
				EntityStorage storage = EntityStorage.getInstance(HAEMonitorApplication.this.getApplicationContext());
				UserInfoEntity userInfo = storage.getUserInfoEntity();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("diagnosis", userInfo.getDiagnosis());
				map.put("birthdate", DateManagement.stringFromDate(userInfo.getBirthdate()));
				map.put("gender", userInfo.getGender());
				SharedPreferences pref = HAEMonitorApplication.this.getApplicationContext().getSharedPreferences("general_pref", Context.MODE_PRIVATE);
				map.put("uid", pref.getInt("uid", 0));
				return map;
			}
		});
		CanOne.setup(getApplicationContext(),HAEMonitor.TEST?R.raw.canone_dev:R.raw.canone_prod);
	}

}
