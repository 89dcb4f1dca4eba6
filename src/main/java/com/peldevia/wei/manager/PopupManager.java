package com.peldevia.wei.manager;

import android.content.Context;

/**
 * Relays in-app banner requests to the screen that shows them (BaseActivity). toastCount is the
 * number of banners still up; callers count it, this class does not.
 */
public class PopupManager {

	public interface PopupListener {
		void showPopup(boolean isVisible, String msg, String hid, String userId);
	}

	private static PopupManager singleton = null;

	private PopupListener mListener;

	public int toastCount = 0;

	public static synchronized PopupManager getInstance(Context ctx) {
		if (singleton == null) singleton = new PopupManager();
		return singleton;
	}

	private PopupManager() {
	}

	public void setPopupListener(PopupListener listener) {
		mListener = listener;
	}

	public void showPopup(boolean isVisible, String msg, String hid, String userId) {
		if (mListener != null) {
			mListener.showPopup(isVisible, msg, hid, userId);
		}
	}
}
