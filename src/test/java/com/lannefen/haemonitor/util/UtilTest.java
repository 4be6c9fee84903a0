/*
 * Checks the start and end of a day, string truncation, and the check for an available connection.
 */
package com.lannefen.haemonitor.util;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.Context;
import android.net.ConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void dayBoundsAndTruncation() {
		// The old Date constructor counts years from 1900 and months from 0, so this is 1 May 2012
		// at noon, local time.
		Date noon = new Date(2012 - 1900, 4, 1, 12, 0);
		assertEquals(new Date(2012 - 1900, 4, 1), DateManagement.getStartOfDay(noon));
		// The end of a day is one millisecond before the next midnight.
		assertEquals(new Date(2012 - 1900, 4, 2).getTime() - 1, DateManagement.getEndOfDay(noon).getTime());
		assertNull(DateManagement.getEndOfDay(null));
		assertEquals("Headac", StringUtil.truncateString("Headache", 6));
		// A negative length gives an empty string instead of throwing.
		assertEquals("", StringUtil.truncateString("Headache", -3));
	}

	@Test
	public void noConnectedNetworkMeansNoConnection() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(ConnectionUtil.isConnectionAvailable(ctx, "server.example"));
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network set on the Robolectric shadow, the check must report no
		// connection.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ConnectionUtil.isConnectionAvailable(ctx, "server.example"));
	}
}
