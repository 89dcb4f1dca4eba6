package com.peldevia.wei.manager;

/**
 * Tells whether a screen of the app is showing. Screens report onResume and onPause; a pause ends
 * the foreground whatever class reports it, because MainFragment reports onResume only.
 */
public class ForegroundChecker {

	private static ForegroundChecker singleton = null;

	private boolean mForeground;

	public static synchronized ForegroundChecker getInstance() {
		if (singleton == null) singleton = new ForegroundChecker();
		return singleton;
	}

	private ForegroundChecker() {
	}

	public void onResume(Class<?> screen) {
		mForeground = true;
	}

	public void onPause(Class<?> screen) {
		mForeground = false;
	}

	public boolean isForeground() {
		return mForeground;
	}
}
