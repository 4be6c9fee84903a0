package com.lannefen.haemonitor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void compiledResourcesAnswerAtTheIdsOfRJava() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("HAE Monitor", context.getString(R.string.app_name));
		View main = View.inflate(context, R.layout.main, null);
		assertEquals(2, ((ViewGroup) main).getChildCount());
	}
}
