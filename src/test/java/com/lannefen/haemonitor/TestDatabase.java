package com.lannefen.haemonitor;

import java.lang.reflect.Field;

import com.lannefen.haemonitor.database.SqliteDatabase;

/**
 * Robolectric gives each test a fresh application and files, but static singletons outlive the
 * test: call reset() in @Before so storage opens the new test's database.
 */
public class TestDatabase {

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { EntityStorage.class, SqliteDatabase.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
