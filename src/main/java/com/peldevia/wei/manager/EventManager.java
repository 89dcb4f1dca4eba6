package com.peldevia.wei.manager;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide hub: one listener slot per event and the shared screen flags. The Context passed
 * to getInstance is not kept.
 */
public class EventManager {

	public interface OnFbShareClick {
		void fbShare(Bitmap bitmap, String shareMsg);
	}

	public interface OnWbShareListener {
		void shareWb(Bitmap bitmap, String shareMsg, Context ctx);
	}

	public interface OnNeedRefresh {
		void startRefresh();
	}

	public interface BackPressListener {
		void interceptBackPress();
	}

	private static EventManager singleton = null;

	private OnFbShareClick fbListener;
	private OnWbShareListener wbListener;
	private OnNeedRefresh refreshListener;
	private BackPressListener backPressListener;

	public boolean isShowingHistory;
	public boolean isFindingFriend;
	public boolean isWebView;
	public boolean isWaitingConfirmationCode;
	/** Contacts or friends changed: FindFriendFragment reloads on its next resume. */
	public boolean shouldRefreshContact;
	/** Ids of histories opened from a popup before the history sync saw them. */
	public Set<String> clickedHist = new HashSet<String>();

	public static synchronized EventManager getInstance(Context ctx) {
		if (singleton == null) singleton = new EventManager();
		return singleton;
	}

	private EventManager() {
	}

	public void setFbShareClickListener(OnFbShareClick listener) {
		fbListener = listener;
	}

	public void setWbListener(OnWbShareListener listener) {
		wbListener = listener;
	}

	public void setRefreshListener(OnNeedRefresh listener) {
		refreshListener = listener;
	}

	public void setBackpressListener(BackPressListener listener) {
		backPressListener = listener;
	}

	public void shareFb(Bitmap bitmap, String msg) {
		if (fbListener != null) fbListener.fbShare(bitmap, msg);
	}

	public void shareWb(Bitmap bitmap, String msg, Context ctx) {
		if (wbListener != null) wbListener.shareWb(bitmap, msg, ctx);
	}

	public void onBackPress() {
		if (backPressListener != null) backPressListener.interceptBackPress();
	}

	/**
	 * true: the friends changed, so the home list refreshes now and the contact screen on its
	 * next resume.
	 */
	public void setRefreshFlag(boolean refresh) {
		shouldRefreshContact = refresh;
		if (refresh && refreshListener != null) {
			refreshListener.startRefresh();
		}
	}

	public void setIsShowingHistory(boolean showing) {
		isShowingHistory = showing;
	}
}
