/*
 * Tests delivery of Valley photos. A second account, registered before each test, sends photos
 * either to the Valley (receiver 0-0) or to the user. After sign-up, Valley photos are stored in
 * ServiceValleyDb and a daily RTC_WAKEUP alarm is set for 20:00. Each fired alarm starts
 * ValleyService, which the test runs by hand through fireAlarm. In the foreground the service
 * shows an in-app banner; in the background it posts one notification whose number counts unseen
 * photos. Sounds are counted from every MediaPlayer the app creates, recorded through a create
 * listener.
 */
package com.peldevia.wei.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.model.ServiceDbObj;
import com.peldevia.wei.model.ServiceValleyDb;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.notification.DeleteNotification;
import com.peldevia.wei.service.ValleyService;
import com.peldevia.wei.util.WeiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ValleyTest extends AppTestBase {
	/**
	 * Image bytes uploaded for every photo sent.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	/**
	 * The sender's user id, used in the path of the send request.
	 */
	private static final String BOB = "86-13900000031";

	/**
	 * Filled by the create listener with every MediaPlayer created during the test; soundsPlayed
	 * reads it.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private String bobSession;

	/** A new process: no notification counted yet; the sounds played are recorded. */
	@Before
	public void valleyState() throws Exception {
		// The count is static, so without this reset one test's count would carry into the next.
		DeleteNotification.notificationCount = 0;
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// The sender's session, used by sendPhoto to authorise its requests.
		bobSession = registerElsewhere("13900000031", "Bob");
	}

	@Test
	public void atEightTheAlarmBringsAValleyPhotoAsABannerThatOpensIt() throws Exception {
		// A photo sent to the Valley before sign-up still reaches the new user, as the wait for
		// one Valley photo shows.
		String photo = sendPhoto("0-0");
		signUp("13800000031", "Amy");
		waitForValleyPhotos(1);

		// The alarm repeats daily. It fires at 20:00:00 local time, later than now but within one
		// interval, so it is the next 20:00.
		ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals("20:00:00", String.format("%02d:%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + alarm.getIntervalMs());

		// With the activity in front, the alarm gives a banner and one sound and posts no
		// notification.
		fireAlarm();
		View banner = activity.findViewById(R.id.toast_layout_root);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("A new photo from Wei Valley", ((TextView) activity.findViewById(R.id.msgTv)).getText().toString());
		assertEquals(1, soundsPlayed());
		assertEquals(0, notifications().size());

		// Tapping the banner opens the image viewer on the photo that was sent.
		banner.performClick();
		waitForScreen(ImageFragment.class);
		assertEquals(photo, shownPhoto());
	}

	@Test
	public void inTheBackgroundItIsANotificationThatOpensTheAppOnThePhoto() throws Exception {
		// Two photos go to the user and two to the Valley, all before the app is reopened.
		signUp("13800000032", "Amy");
		sendPhoto("86-13800000032");
		sendPhoto("86-13800000032");
		sendPhoto("0-0");
		sendPhoto("0-0");
		// Amy opens the app later: it gets her photos from Bob and the Valley's photos
		controller.pause().stop().destroy();
		launch();
		waitForScreen(MainFragment.class);
		waitForValleyPhotos(2);
		waitFor("Bob's photos in the history", new Callable<Boolean>() {
			public Boolean call() {
				return WeiHistoryDb.count(WeiHistoryDb.class, null, null) == 2;
			}
		});
		// Pausing and stopping puts the app in the background, so the alarm must post a
		// notification.
		controller.pause().stop();

		fireAlarm();
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("A new photo from Wei Valley", shadowOf(n).getContentText().toString());
		assertEquals(1, n.number);
		assertEquals(1, soundsPlayed());
		// The content intent's mKey extra is the hid of a ServiceValleyDb row, whose shareContent
		// is the image id to expect.
		String hid = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mKey");
		String photo = ServiceValleyDb.find(ServiceValleyDb.class, "hid = ?", hid).get(0).shareContent;

		// Sending the PendingIntent records an activity start. It is handed to the existing
		// activity as a new intent, and the activity is then restarted and resumed.
		n.contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller.newIntent(open);
		controller.restart().resume();
		waitForScreen(ImageFragment.class);
		assertEquals(photo, shownPhoto());

		// seen: the next one counts from 1 again
		controller.pause().stop();
		fireAlarm();
		assertEquals(1, notifications().get(0).number);
	}

	@Test
	public void theNumberCountsUnseenPhotosSwipingResetsItAndTheSoundSettingsAreKept() throws Exception {
		for (int i = 0; i < 4; i++) sendPhoto("0-0");
		signUp("13800000033", "Amy");
		waitForValleyPhotos(4);

		// With INAPP_ON and the app in front, the banner still shows but no sound plays.
		WeiUtil.savePreferences(activity, "INAPP", "INAPP_ON");
		fireAlarm();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toast_layout_root).getVisibility());
		assertEquals(0, soundsPlayed());

		controller.pause().stop();
		// Two alarms in the background update one notification: its number reaches 2 and two
		// sounds play.
		fireAlarm();
		fireAlarm();
		Notification n = notifications().get(0);
		assertEquals(1, notifications().size());
		assertEquals(2, n.number);
		assertEquals(2, soundsPlayed());

		// The delete intent, fired when the notification is swiped away, resets the count. With
		// MUTE_ON the next alarm shows number 1, and the sound total stays at 2.
		n.deleteIntent.send();
		idle();
		WeiUtil.savePreferences(activity, "MUTE", "MUTE_ON");
		fireAlarm();
		assertEquals(1, notifications().get(0).number);
		assertEquals(2, soundsPlayed());
	}

	@Test
	public void unsubscribingTheValleyStopsTheAlarm() throws Exception {
		signUp("13800000034", "Amy");
		// Signing up schedules the Valley alarm.
		assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());

		// The swiped row offers Unsubscribe. Clicking it cancels the alarm and stops
		// ValleyService.
		View delete = swipeOpenValleyRow();
		assertEquals("Unsubscribe", ((TextView) delete).getText().toString());
		delete.performClick();
		idle();
		assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(ValleyService.class.getName(), stopped.getComponent().getClassName());

		// The same row then offers Subscribe, which schedules the alarm again.
		delete = swipeOpenValleyRow();
		assertEquals("Subscribe", ((TextView) delete).getText().toString());
		delete.performClick();
		idle();
		assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
	}

	/** Bob sends a photo to the receiver (a user, or 0-0: the Valley); gives the image id. */
	private String sendPhoto(String receiver) throws Exception {
		// The upload gives the image id, which is posted as the image field of the send.
		String id = upload(PNG);
		call("POST", "/v1/users/" + BOB + "/say/wei/to/" + receiver, bobSession, Collections.singletonMap("image", id));
		return id;
	}

	private void waitForValleyPhotos(final int n) {
		waitFor(n + " Valley photos", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly n Valley photos and at least one stored service row.
				return ServiceValleyDb.count(ServiceValleyDb.class, null, null) == n
						&& ServiceDbObj.count(ServiceDbObj.class, null, null) > 0;
			}
		});
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** 20:00: the alarm goes off, the system starts what it names, and its work is let run. */
	private void fireAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		// The fired alarm's PendingIntent is recorded as a started service. The test checks that
		// it names ValleyService, then runs that service with the intent through create, one start
		// command (flags 0, startId 1) and destroy.
		shadowOf(alarmManager()).fireAlarm(alarm);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ValleyService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(ValleyService.class, start).create().startCommand(0, 1).destroy();
		idle();
	}

	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** How many times the app's sound has started playing. */
	private int soundsPlayed() {
		// Idles first so that queued playback has started before it is counted.
		idle();
		int n = 0;
		for (ShadowMediaPlayer p : players) {
			// Only players set to the app's sound that have started or finished playing count; one
			// created but never started does not.
			if (p.getSourceResId() == R.raw.wei_m_k && (p.getState() == ShadowMediaPlayer.State.STARTED
					|| p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) n++;
		}
		return n;
	}

	/** The image id of the photo the image viewer shows. */
	private String shownPhoto() {
		final ViewPager pager = firstShown(current().getView(), ViewPager.class);
		waitFor("the photo page", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
			}
		});
		// instantiateItem gives the page fragment for the current item, whose arguments carry the
		// image id.
		android.support.v4.app.Fragment page = (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return page.getArguments().getString("iid");
	}

	/** Swipes the Valley's row on the home screen open, as a finger does; gives its delete/subscribe button. */
	private View swipeOpenValleyRow() {
		waitForScreen(MainFragment.class);
		final ListView list = (ListView) current().getView().findViewById(R.id.splash_list);
		waitFor("the Valley row", new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return valleyPosition(list) >= 0;
			}
		});
		View row = list.getChildAt(valleyPosition(list) - list.getFirstVisiblePosition());
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// The swipe starts 20 px inside the row's left edge at mid-height. It moves right 40 px
		// every 30 ms and lifts 400 px to the right at 330 ms.
		float x = at[0] + 20, y = at[1] + row.getHeight() / 2f;
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, x + 40 * i, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, x + 400, y, 0));
		idle();
		return row.findViewById(R.id.deleteTv);
	}

	private static int valleyPosition(ListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// The Valley's item is the ServiceDbObj with sid 0-0; -1 means it is not listed yet,
			// which keeps the wait polling.
			if (item instanceof ServiceDbObj && ((ServiceDbObj) item).sid.equals("0-0")) return i;
		}
		return -1;
	}
}
