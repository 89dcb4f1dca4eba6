package com.peldevia.wei.account;

import com.peldevia.wei.AppTestBase;

import org.junit.Before;

import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process does: the managers' singletons and the current user,
 * static fields that would otherwise carry the last test's user and context over, start empty.
 */
abstract class AccountTestBase extends AppTestBase {
	@Before
	public void freshProcess() throws Exception {
		String[] managers = {"UserManager", "EventManager", "PopupManager", "ForegroundChecker", "GPSTracker",
				"ScheduleManager", "LoadingManager", "UserGuideManager"};
		for (String name : managers) {
			clear(Class.forName("com.peldevia.wei.manager." + name), "singleton");
		}
		clear(Class.forName("com.peldevia.wei.manager.UserManager"), "mUser");
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
