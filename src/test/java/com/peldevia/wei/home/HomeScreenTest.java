/*
 * Robolectric tests of the home screen (MainFragment) for a logged-in user. home() registers the
 * friend on the server once per test and signs up here. It then adds that friend by number and
 * waits until the list stops refreshing. Rows are found by their text among the visible children;
 * front() gives the tap target and back() a button revealed by swipe(). Results are checked three
 * ways: in the list's texts, in the local ORM tables, and on the server through call() with either
 * session. JUnit makes a new instance for each test, so bobSession starts null each time.
 */
package com.peldevia.wei.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.ForwardActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.AddFrdFragment;
import com.peldevia.wei.fragment.AddServiceFragment;
import com.peldevia.wei.fragment.FindFriendFragment;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.MapFragment;
import com.peldevia.wei.fragment.MenuFragment;
import com.peldevia.wei.fragment.UnBlockFragment;
import com.peldevia.wei.fragment.WebFragment;
import com.peldevia.wei.fragment.WeiServiceIndexFragment;
import com.peldevia.wei.model.ServiceDbObj;
import com.peldevia.wei.model.ServiceValleyDb;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiWeChatDb;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WeiUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The home screen, driven as a user does, logged in, against the stand-in server; Bob, registered
 * on another device, is the friend. The window is the size AppTestBase lays the screen out at, so
 * the lists keep their rows (and a swiped row stays open) from one frame to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestBase {
	/**
	 * Uids of the user signed up here and of the friend, in the country code and number form the
	 * app uses.
	 */
	private static final String ME = "86-13800000001", BOB = "86-13900000002";
	/**
	 * Set once by home() or valleyPhoto(); home() skips registering again when valleyPhoto() has
	 * already done so.
	 */
	private String bobSession;

	// ---------------------------------------------------------------- the list

	@Test
	public void theListShowsShortcutsFriendsAndSubscribedServices() throws Exception {
		home();
		addService("Echo");
		// 喂谷 is the Valley's row, which is listed with the friend and subscribed service.
		assertTrue(texts(list()).containsAll(Arrays.asList("Wei services", "Find friends from contacts",
				"Invite friends", "Add a friend by number", "Add a service", "Bob", "Echo", "喂谷")));
		// the shortcut rows lead to their screens (add friend and add service above, invite below)
		tap(MainFragment.WEI_INDEX);
		waitForScreen(WeiServiceIndexFragment.class);
		activity.onBackPressed();
		waitForScreen(MainFragment.class);
		tap(MainFragment.ACT_FIND_FRIEND);
		waitForScreen(FindFriendFragment.class);
	}

	// ---------------------------------------------------------------- sending

	@Test
	public void tapAFriendSendsAWei() throws Exception {
		home();
		// A tap on a friend's front view sends a plain wei, message type 0, and the row shows a
		// short status.
		click(front(list(), "Bob"));
		waitForRow("Sent!");
		JSONObject h = bobInbox().getJSONObject(0);
		assertEquals(ME, h.getString("sender_id"));
		assertEquals(0, h.getInt("message_type"));
	}

	@Test
	public void aTypedTextGoesWithTheWei() throws Exception {
		home();
		typeMessage("hello Bob");
		click(front(list(), "Bob"));
		waitForRow("Message sent!");
		assertEquals("hello Bob", bobInbox().getJSONObject(0).getString("message"));
	}

	@Test
	public void aTextStartingWithHttpGoesAsALink() throws Exception {
		home();
		// Any text beginning with http is sent as a link, type 2, in share_content rather than in
		// message.
		String link = "http://www.sample.example/a/rather/long/page/about/wei.html";
		typeMessage(link);
		click(front(list(), "Bob"));
		waitForRow("Link sent!");
		JSONObject h = bobInbox().getJSONObject(0);
		assertEquals(2, h.getInt("message_type"));
		assertEquals(link, h.getString("share_content"));
	}

	@Test
	public void textRulesThirtyBytesAtMost() throws Exception {
		home();
		// the box takes no more once it holds 30 bytes, and says so
		typeMessage("abcdefghijklmnopqrstuvwxyz01234");
		assertEquals("A message can be at most 30 bytes", ShadowToast.getTextOfLatestToast());
		assertEquals("abcdefghijklmnopqrstuvwxyz0123", messageBox().getText().toString());
		click(front(list(), "Bob"));
		waitForRow("Message sent!");
		assertEquals("abcdefghijklmnopqrstuvwxyz0123", bobInbox().getJSONObject(0).getString("message"));
		// 29 bytes then a 3-byte character: the box lets it in, the send refuses the 32 bytes
		idleFor(1500);
		ShadowToast.reset();
		typeMessage("喂喂喂喂喂喂喂喂喂ab喂");
		assertNull(ShadowToast.getTextOfLatestToast());
		click(front(list(), "Bob"));
		idle();
		// The check comes at send time; the friend's inbox still holds only the first message.
		assertEquals("A message can be at most 30 bytes", ShadowToast.getTextOfLatestToast());
		assertEquals(1, bobInbox().length());
	}

	@Test
	public void swipeToTheMapSendsMyLocation() throws Exception {
		home();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// no fix on the host yet: "no location", nothing sent
		swipeToMap();
		click(front(list(), "Bob"));
		waitForRow("Location not available");
		assertEquals(0, bobInbox().length());
		idleFor(1500);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5);
		fix.setLongitude(114.25);
		fix.setTime(System.currentTimeMillis());
		// The simulated location becomes the one the next send shares, as latitude and longitude
		// joined by a comma, type 1.
		shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		swipeToMap();
		click(front(list(), "Bob"));
		waitForRow("Location sent!");
		JSONObject h = bobInbox().getJSONObject(0);
		assertEquals(1, h.getInt("message_type"));
		assertEquals("22.5,114.25", h.getString("share_content"));

		// the send fails: the row says so
		idleFor(1500);
		// The next server answer is a 500, so the row shows the failure text.
		serverAnswers(500, "{}");
		swipeToMap();
		click(front(list(), "Bob"));
		waitForRow("Sending failed");
	}

	@Test
	public void tapASubscribedServiceSendsToIt() throws Exception {
		home();
		addService("Echo");
		typeMessage("ping");
		click(front(list(), "Echo"));
		// the Echo service answers with what it got
		waitFor("Echo's answer", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONArray mine = inbox(ME, mySession());
				// The service's answer comes from sender 0-3 and repeats the text sent to it.
				return mine.length() == 1 && mine.getJSONObject(0).getString("sender_id").equals("0-3")
						&& mine.getJSONObject(0).getString("message").equals("ping");
			}
		});
	}

	// ---------------------------------------------------------------- the Valley and the banner

	@Test
	public void tapTheValleyRowBringsARandomValleyPhoto() throws Exception {
		// The photo exists before the app starts, so the first sync can find it.
		int hid = valleyPhoto();
		home();
		click(front(list(), "喂谷"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toast_layout_root).getVisibility());
		assertTrue(texts(activity.findViewById(R.id.toast_layout_root)).contains("A new photo from Wei Valley"));
		// it is kept in the history panel, and it is not drawn again
		openHistory();
		assertEquals(Arrays.asList("喂谷"), texts(historyList().getChildAt(0).findViewById(R.id.headerText)));
		assertEquals(hid, ((WeiHistoryDb) historyList().getItemAtPosition(0)).hid);
		// The Valley row of the drawn photo is marked read, which keeps it from being drawn again.
		assertTrue(ServiceValleyDb.find(ServiceValleyDb.class, "hid = ?", "" + hid).get(0).isRead);
	}

	@Test
	public void tapTheBannerOpensTheNewItem() throws Exception {
		int hid = valleyPhoto();
		home();
		click(front(list(), "喂谷"));
		click(activity.findViewById(R.id.toast_layout_root));
		waitForScreen(ImageFragment.class);
		// Tapping the banner hides it and opens the item in ImageFragment with its hid and image
		// id as arguments.
		assertEquals(View.GONE, activity.findViewById(R.id.toast_layout_root).getVisibility());
		assertEquals(hid, current().getArguments().getInt("hid"));
		assertEquals("valley-1", current().getArguments().getString("iid"));
	}

	// ---------------------------------------------------------------- swiping a row

	@Test
	public void swipeAFriendAndRemove() throws Exception {
		home();
		// A rightward swipe opens the back with delete and block; a leftward one, as in the call
		// test, opens the call button.
		swipe(list(), "Bob", true);
		click(back(list(), "Bob", R.id.deleteTv));
		assertFalse(texts(list()).contains("Bob"));
		assertTrue(YoUser.find(YoUser.class, "user_id = ?", BOB).isEmpty());
	}

	@Test
	public void swipeAFriendAndBlock() throws Exception {
		home();
		swipe(list(), "Bob", true);
		click(back(list(), "Bob", R.id.blockTv));
		assertFalse(texts(list()).contains("Bob"));
		// A new text each poll, so a ping sent before the block took effect cannot pass for one
		// that was refused.
		final int[] n = {0};
		waitFor("the block", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Bob's weis no longer reach me
				String text = "ping " + ++n[0];
				sendAs(bobSession, BOB, ME, "message", text);
				return !inbox(ME, mySession()).toString().contains(text);
			}
		});
		assertTrue(YoUser.find(YoUser.class, "user_id = ?", BOB).get(0).isBlock);
		// the unblock screen lists him
		click(R.id.moreBtn);
		waitForScreen(MenuFragment.class);
		tap(MenuFragment.ACT_BLOCK);
		waitForScreen(UnBlockFragment.class);
		assertTrue(texts(current().getView()).contains("Bob"));
	}

	@Test
	public void swipeAFriendAndCall() throws Exception {
		home();
		swipe(list(), "Bob", false);
		click(back(list(), "Bob", R.id.mobileTv));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial Uri is tel:+ followed by the country code and the mobile, with no dash.
		assertEquals("tel:+8613900000002", dial.getData().toString());
	}

	@Test
	public void swipeAServiceToUnsubscribeAndSubscribe() throws Exception {
		home();
		addService("Echo");
		swipe(list(), "Echo", true);
		click(back(list(), "Echo", R.id.deleteTv));
		assertFalse(texts(list()).contains("Echo"));
		waitFor("unsubscribed on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return HomeScreenTest.this.call("GET", "/v1/users/" + ME + "/subscribed", mySession(), null).getJSONArray("services").length() == 0;
			}
		});
		// the Valley stays listed: off, then on again
		swipe(list(), "喂谷", true);
		click(back(list(), "喂谷", R.id.deleteTv));
		assertFalse(valley().isSubscribe);
		swipe(list(), "喂谷", true);
		assertTrue(texts(list()).contains("Subscribe"));
		click(back(list(), "喂谷", R.id.deleteTv));
		assertTrue(valley().isSubscribe);
	}

	// ---------------------------------------------------------------- the history panel

	@Test
	public void aWeiFromBobShowsInHistoryAndOpensInItsViewer() throws Exception {
		home();
		String link = server.baseUrl() + "/page.html";
		sendAs(bobSession, BOB, ME, "url", link);
		syncAndOpenHistory(1);
		click(front(historyList(), link));
		waitForScreen(WebFragment.class);
		waitFor("the ack", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONArray in = bobInbox();
				// Opening an unread item sends the sender an ack, which shows in the sender's
				// inbox with is_reply set.
				return in.length() == 1 && in.getJSONObject(0).getBoolean("is_reply");
			}
		});
		assertTrue(WeiHistoryDb.find(WeiHistoryDb.class, "share_content = ?", link).get(0).isRead);
	}

	@Test
	public void historyOpensMapsAndImagesAndAcksOnlyUnreadItems() throws Exception {
		home();
		sendAs(bobSession, BOB, ME, "location", "22.5,114.25");
		sendAs(bobSession, BOB, ME, "image", "img-1");
		syncAndOpenHistory(2);
		// The map item is opened twice; only the first open, while it is unread, may ack.
		for (int i = 0; i < 2; i++) {
			// the second time the item is read: no second ack
			click(front(historyList(), "22.5,114.25"));
			waitForScreen(MapFragment.class);
			waitFor("the map's details", new Callable<Boolean>() {
				public Boolean call() {
					return texts(current().getView()).contains("Bob");
				}
			});
			activity.onBackPressed();
			waitForScreen(MainFragment.class);
			idleFor(1500);
			openHistory();
		}
		// Child 0 is the image, the newer of the two items.
		click(historyList().getChildAt(0).findViewById(R.id.front));
		waitForScreen(ImageFragment.class);
		assertEquals("img-1", current().getArguments().getString("iid"));
		waitFor("two acks", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bobInbox().length() == 2;
			}
		});
		// Two seconds more with the count unchanged shows no late second ack from the map item.
		idleFor(2000);
		assertEquals(2, bobInbox().length());
	}

	@Test
	public void swipeAHistoryItemAndDelete() throws Exception {
		twoMessagesFromBobInHistory();
		swipe(historyList(), "first", false);
		click(back(historyList(), "first", R.id.deleteMsgBtn));
		assertEquals(Arrays.asList("second"), messages());
		// A soft delete: the row leaves the list but stays in the table with mode DELETE.
		assertEquals("DELETE", WeiHistoryDb.find(WeiHistoryDb.class, "message = ?", "first").get(0).mode);
	}

	@Test
	public void twoItemsOpenedWithinASecondBothShowTheirTextAgain() throws Exception {
		twoMessagesFromBobInHistory();
		List<String> shown = messages();
		click(front(historyList(), shown.get(0)));
		click(front(historyList(), shown.get(1)));
		idleFor(1500);
		// The same texts in the same order after 1.5 s: each row's msgTv shows its own message
		// again.
		assertEquals(shown, messages());
	}

	@Test
	public void clearAllHistory() throws Exception {
		twoMessagesFromBobInHistory();
		click(R.id.deleteHistoryBtn);
		openHistory();
		assertEquals(0, historyList().getCount());
	}

	@Test
	public void swipeAHistoryItemAndForward() throws Exception {
		home();
		int hid = sendAs(bobSession, BOB, ME, "message", "pass it on");
		syncAndOpenHistory(1);
		swipe(historyList(), "pass it on", false);
		click(back(historyList(), "pass it on", R.id.forwardMsgBtn));
		Intent forward = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
		// The hid extra is a string equal to the server's history id for the item.
		assertEquals("" + hid, forward.getStringExtra("hid"));
	}

	// ---------------------------------------------------------------- invite and menu

	@Test
	public void inviteFriendsThroughWeChatFacebookWeiboAndOtherApps() throws Exception {
		home();
		installApp("com.tencent.mm");
		installFacebook();
		String[] word = {"Wei", "Say wei to your friends with one tap."};

		Dialog share = openInvite();
		click(share.findViewById(R.id.shareWbFrd));
		Intent wx = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getPackage());
		assertEquals(word[0], wx.getStringExtra("title"));
		assertEquals(word[1], wx.getStringExtra("description"));
		// Scene 0 shares to a single WeChat chat; the circle button below sends scene 1.
		assertEquals(0, wx.getIntExtra("scene", -1));

		share = openInvite();
		click(share.findViewById(R.id.shareWbCircle));
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("scene", -1));

		share = openInvite();
		click(share.findViewById(R.id.shareFb));
		Intent fb = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", fb.getPackage());
		assertEquals(word[0], fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("TITLE"));
		assertEquals(word[1], fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("DESCRIPTION"));

		// The same dialog is still on screen after the Facebook share, so it is not reopened.
		click(share.findViewById(R.id.shareWb));
		Intent wb = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.sina.weibo", wb.getPackage());
		assertEquals(word[1], wb.getStringExtra("text"));
	}

	@Test
	public void inviteWithoutWeChatOrFacebookOffersOtherApps() throws Exception {
		home();
		Dialog share = openInvite();
		// Without the WeChat and Facebook apps installed, their buttons are gone and the system
		// chooser remains.
		assertEquals(View.GONE, share.findViewById(R.id.shareWbFrd).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.shareFb).getVisibility());
		click(share.findViewById(R.id.shareIntent));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser's text is the title and description joined by a bar.
		assertEquals("Wei|Say wei to your friends with one tap.", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theMoreButtonAndTheMenuKeyOpenTheMenu() throws Exception {
		home();
		click(R.id.moreBtn);
		waitForScreen(MenuFragment.class);
		activity.onBackPressed();
		waitForScreen(MainFragment.class);
		// Down and up of the menu key open the menu as the more button does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		waitForScreen(MenuFragment.class);
	}

	// ---------------------------------------------------------------- helpers

	/** Bob registered on another device; Amy signs up here and adds Bob by his number. */
	private void home() throws Exception {
		// Registered only if valleyPhoto() has not done it, since a second register of the same
		// number is not wanted here.
		if (bobSession == null) bobSession = registerElsewhere("13900000002", "Bob");
		signUp("13800000001", "Amy");
		tap(MainFragment.ACT_ADD);
		waitForScreen(AddFrdFragment.class);
		type(R.id.splash_list, 0, "13900000002");
		tap(AddFrdFragment.ADD_SUBMIT);
		waitForScreen(MainFragment.class);
		waitForRow("Bob");
		// Waiting for a still list keeps later swipes and row lookups from racing the home
		// screen's refreshes.
		settle(list());
	}

	private void addService(String name) {
		tap(MainFragment.ACT_ADD_SERVICE);
		waitForScreen(AddServiceFragment.class);
		type(R.id.splash_list, 0, name);
		tap(AddServiceFragment.ADD_SUBMIT);
		waitForScreen(MainFragment.class);
		waitForRow(name);
	}

	/** Bob puts a photo in the Valley before the app starts; gives its history id. */
	private int valleyPhoto() throws Exception {
		bobSession = registerElsewhere("13900000002", "Bob");
		return sendAs(bobSession, BOB, "0-0", "image", "valley-1");
	}

	private int sendAs(String session, String from, String to, String key, String value) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put(key, value);
		// Returns the history_id the server gives the new item, which tests compare with local
		// rows and intents.
		return call("POST", "/v1/users/" + from + "/say/wei/to/" + to, session, form).getInt("history_id");
	}

	private JSONArray inbox(String uid, String session) throws Exception {
		return call("GET", "/v1/users/" + uid + "/histories", session, null).getJSONArray("histories");
	}

	private JSONArray bobInbox() throws Exception {
		return inbox(BOB, bobSession);
	}

	private String mySession() {
		// The session the app stored at sign-up; an empty string if none is stored.
		return WeiUtil.readPreferences(activity, "SESSION", "");
	}

	private ServiceDbObj valley() {
		// The subscription row of the Valley, sid 0-0; get(0) throws if it is missing.
		return ServiceDbObj.find(ServiceDbObj.class, "sid = ?", "0-0").get(0);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) {
		click(current().getView().findViewById(id));
	}

	private void click(View v) {
		// performClick works on hidden views too, so the check stops a test from passing through a
		// view the user could not tap.
		assertTrue("not shown: " + v, v.isShown());
		v.performClick();
		idle();
	}

	private ListView list() {
		// layout() first, so the ListView has current child rows.
		layout();
		return (ListView) current().getView().findViewById(R.id.splash_list);
	}

	private ListView historyList() {
		layout();
		return (ListView) current().getView().findViewById(R.id.notificatonList);
	}

	private void waitForRow(final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				// Also requires MainFragment to be current, so a row on another screen cannot
				// match.
				return current() instanceof MainFragment && texts(list()).contains(text);
			}
		});
	}

	private View row(ListView l, String text) {
		// Only the visible children are searched; a row scrolled off counts as missing, and the
		// error lists what was seen.
		for (int i = 0; i < l.getChildCount(); i++) {
			if (texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in " + texts(l));
	}

	private View front(ListView l, String text) {
		return row(l, text).findViewById(R.id.front);
	}

	private View back(ListView l, String text, int id) {
		return row(l, text).findViewById(id);
	}

	/** Waits until the list has not changed for a second (the home screen's refreshes are done). */
	private static void settle(ListView l) {
		final long[] changed = {System.currentTimeMillis()};
		android.database.DataSetObserver observer = new android.database.DataSetObserver() {
			public void onChanged() {
				// Every adapter change moves the mark; the wait ends after a full second with
				// none.
				changed[0] = System.currentTimeMillis();
			}
		};
		l.getAdapter().registerDataSetObserver(observer);
		waitFor("a still list", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() - changed[0] > 1000;
			}
		});
		l.getAdapter().unregisterDataSetObserver(observer);
	}

	/** Drags the row sideways most of the list's width, as a finger does. */
	private void swipe(ListView l, String text, boolean toRight) {
		settle(l);
		View r = row(l, text);
		// Starts at 10 percent of the width for a rightward drag, or 90 percent for a leftward
		// one, and moves 80 percent. On a 480 px list, a rightward drag goes from 48 to 432.
		float y = r.getTop() + r.getHeight() / 2f, from = l.getWidth() * (toRight ? 0.1f : 0.9f);
		float dx = l.getWidth() * (toRight ? 0.8f : -0.8f);
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 8; i++) {
			// Eight moves 10 ms apart, then the up at 90 ms, so the row is dragged rather than
			// flung.
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + dx * i / 8, y, 0));
		}
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, from + dx, y, 0));
		idle();
		layout();
	}

	private EditText messageBox() {
		// The EditText of the page the pager shows.
		return firstShown(current().getView().findViewById(R.id.viewPager), EditText.class);
	}

	/** Types into the message box one character at a time. */
	private void typeMessage(String text) {
		EditText box = messageBox();
		for (int i = 0; i < text.length(); i++) {
			// One character at a time, so the box's input check sees each one, as it does with a
			// keyboard.
			box.getText().append(text.charAt(i));
		}
		idle();
	}

	/** Flings the message box to the right: the pager goes to the map page. */
	private void swipeToMap() {
		EditText box = messageBox();
		long t = SystemClock.uptimeMillis();
		// Down at x 20, five moves of 50 px, and the up at x 270 after 60 ms make a quick 250 px
		// rightward fling.
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 5; i++) {
			box.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + 50 * i, 20, 0));
		}
		box.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 270, 20, 0));
		idle();
	}

	/** Leaves the home screen for the menu and comes back (the home screen syncs), then opens history. */
	private void syncAndOpenHistory(final int count) {
		click(R.id.moreBtn);
		waitForScreen(MenuFragment.class);
		activity.onBackPressed();
		waitForScreen(MainFragment.class);
		waitFor(count + " histories", new Callable<Boolean>() {
			public Boolean call() {
				// The local history table must reach exactly this count, so a stale or duplicated
				// sync fails the wait.
				return WeiHistoryDb.count(WeiHistoryDb.class, null, null) == count;
			}
		});
		openHistory();
	}

	/** On the home screen, Bob's messages "first" and "second" synced and the history open. */
	private void twoMessagesFromBobInHistory() throws Exception {
		home();
		sendAs(bobSession, BOB, ME, "message", "first");
		sendAs(bobSession, BOB, ME, "message", "second");
		syncAndOpenHistory(2);
	}

	private void openHistory() {
		click(R.id.historyBtn);
		// 300 ms of main-looper time for the panel to open before its list is laid out.
		idleFor(300);
		layout();
	}

	private List<String> messages() {
		List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; i < historyList().getChildCount(); i++) {
			// Reads the visible history rows top to bottom, newest first.
			out.add(((android.widget.TextView) historyList().getChildAt(i).findViewById(R.id.msgTv)).getText().toString());
		}
		return out;
	}

	private Dialog openInvite() {
		// The invite dialog needs the WeChat settings row, which the app stores after login.
		waitFor("WeChat settings", new Callable<Boolean>() {
			public Boolean call() {
				return WeiWeChatDb.count(WeiWeChatDb.class, null, null) > 0;
			}
		});
		tap(MainFragment.ACT_INVITE);
		return ShadowDialog.getLatestDialog();
	}

}
