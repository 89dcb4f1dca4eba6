package com.peldevia.wei.viewers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.R;
import com.peldevia.wei.controller.UserController;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.manager.PopupManager;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.util.WebServiceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Amy (the app) and her friend Bob (another device): Bob sends Amy items, Amy's app syncs its
 * history, and Amy opens them from the history panel or the banner, as a user does.
 */
public abstract class ViewerTestBase extends AppTestBase {
	protected static final String BOB = "86-13900000002";
	protected String me;
	protected String bobSession;

	/** Amy signs up; Bob registers on another device. */
	protected void amyAndBob() throws Exception {
		me = signUp("13800000001", "Amy");
		bobSession = registerElsewhere("13900000002", "Bob");
	}

	/** Bob is in Amy's friends, as after she has opened an earlier wei of his. */
	protected void bobIsAFriend() {
		WebServiceUtil.getFriend(BOB, activity);
		waitFor("Bob in Amy's friends", new Callable<Boolean>() {
			public Boolean call() {
				return UserController.findUserByUid(BOB) != null;
			}
		});
	}

	/** Bob sends Amy one item (form key image, location or url); gives its history id. */
	protected int bobSends(String key, String value) throws Exception {
		return call("POST", "/v1/users/" + BOB + "/say/wei/to/" + me, bobSession, Collections.singletonMap(key, value)).getInt("history_id");
	}
	/** Amy opens the app again: the home screen syncs the history from the server. */
	protected void reopenApp(final int histories) {
		controller.pause().stop().destroy();
		launch();
		waitForScreen(MainFragment.class);
		waitFor("history sync", new Callable<Boolean>() {
			public Boolean call() {
				return WeiHistoryDb.count(WeiHistoryDb.class, null, null) == histories;
			}
		});
	}

	/** Opens the history panel and taps the row of the history hid. */
	protected void openFromHistory(int hid) {
		activity.findViewById(R.id.historyBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		layout();
		ListView list = (ListView) activity.findViewById(R.id.notificatonList);
		for (int i = 0; i < list.getChildCount(); i++) {
			WeiHistoryDb row = (WeiHistoryDb) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (row.hid == hid) {
				list.getChildAt(i).findViewById(R.id.front).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no history row " + hid);
	}

	/** The in-app banner for a new item, as the push would show it, tapped. */
	protected void openFromBanner(int hid) {
		PopupManager.getInstance(activity).showPopup(true, "Bob", "" + hid, null);
		idle();
		activity.findViewById(R.id.toast_layout_root).performClick();
		idle();
	}

	/** Drags the head a little and lets go. */
	protected void dragHead(View head) {
		long t = SystemClock.uptimeMillis();
		head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 60, 40, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 60, 40, 0));
		idle();
	}

	/** The replies (isReply weis) Amy has sent Bob, as Bob's device reads them. */
	protected int repliesToBob() throws Exception {
		JSONArray list = call("GET", "/v1/users/" + BOB + "/histories", bobSession, null).getJSONArray("histories");
		int n = 0;
		for (int i = 0; i < list.length(); i++) {
			JSONObject h = list.getJSONObject(i);
			if (h.getString("sender_id").equals(me) && h.getBoolean("is_reply")) n++;
		}
		return n;
	}

	/** Waits for the banner to show the text. */
	protected void waitForBanner(final String text) {
		final View popup = activity.findViewById(R.id.toast_layout_root);
		waitFor("banner " + text, new Callable<Boolean>() {
			public Boolean call() {
				return popup.getVisibility() == View.VISIBLE
						&& text.equals(((TextView) popup.findViewById(R.id.msgTv)).getText().toString());
			}
		});
	}
}
