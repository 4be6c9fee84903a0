package com.lannefen.haemonitor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own TabActivity and TabHost shadows hand out a TabHost of their own and keep tabs as a
 * list; the shadows here (named in robolectric.properties) let the framework's TabActivity, ActivityGroup and TabHost
 * run as on a device, with their tab views and child activities.
 */
public class DeviceShadows {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {

		@RealObject
		private TabActivity real;

		@Implementation
		protected TabHost getTabHost() {
			return reflector(TabActivityReflector.class, real).getTabHost();
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return reflector(TabActivityReflector.class, real).getTabWidget();
		}

		@Override
		@Implementation
		protected Activity getCurrentActivity() {
			return reflector(ActivityGroupReflector.class, real).getCurrentActivity();
		}

		@ForType(TabActivity.class)
		interface TabActivityReflector {
			@Direct
			TabHost getTabHost();

			@Direct
			TabWidget getTabWidget();
		}

		@ForType(ActivityGroup.class)
		interface ActivityGroupReflector {
			@Direct
			Activity getCurrentActivity();
		}
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * Robolectric's showDialog prepares a managed dialog before creating its views and only the first
	 * time; the framework's own showDialog/dismissDialog/removeDialog run instead, as on a device.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogShadow extends ShadowActivity {

		@RealObject
		private Activity real;

		@Implementation
		protected void showDialog(int id) {
			reflector(ActivityReflector.class, real).showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityReflector.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ActivityReflector.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ActivityReflector.class, real).removeDialog(id);
		}

		@ForType(Activity.class)
		interface ActivityReflector {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/** No activity of this app runs in the SDK sandbox; the host cannot answer the question itself. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
			return false;
		}
	}
}
