/*
 * Robolectric tests of ForwardActivity, which sends a photo, link or history item to ticked
 * friends and, for photos, to the Valley. Each test opens the activity from an intent with open(),
 * ticks friends in forwardList and sends through the action_send menu item. It then reads the
 * friends' histories from the server, using sessions from befriend, and reads the Valley's
 * histories under uid 0-0. Native graphics mode lets the PNG bytes from png() decode into real
 * bitmaps for the preview. Some tests swap in a PausedExecutorService so upload and list tasks run
 * only when the test says, and the @After method drops that override.
 */
package com.peldevia.wei.forward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.CamAlbumActivity;
import com.peldevia.wei.ForwardActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.model.WeiWeChatDb;
import com.peldevia.wei.model.YoUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Sending a photo, forwarding a history item, receiving shares, and the share buttons of ForwardActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForwardTest extends AppTestBase {
	/**
	 * Set by every open(); the helpers (tap, tick, send, waitForPreview) act on the most recently
	 * opened activity.
	 */
	private ForwardActivity fwd;

	@Test
	public void sendAPhotoFromTheCameraToFriendsAndTheValley() throws Exception {
		String me = signUp("13800000001", "Amy");
		String bob = befriend("13800000002", "Bob");
		String carl = befriend("13800000003", "Carl");
		String dan = befriend("13800000004", "Dan");

		// Robolectric records started activities instead of starting them, so the test builds
		// CamAlbumActivity itself from the recorded intent.
		activity.findViewById(R.id.camDailogBtn).performClick();
		Intent camIntent = shadowOf(activity).getNextStartedActivity();
		CamAlbumActivity cam = Robolectric.buildActivity(CamAlbumActivity.class, camIntent).setup().get();
		cam.findViewById(R.id.cameraBtn).performClick();
		Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		byte[] photo = png(Color.RED);
		// the camera writes the photo where it was asked to
		shadowOf(cam.getContentResolver()).registerInputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(photo));
		shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, new Intent());
		// A RESULT_OK from the camera makes CamAlbumActivity start ForwardActivity for a result.
		Intent forward = shadowOf(cam).getNextStartedActivityForResult().intent;

		open(forward);
		waitForPreview();
		View holder = fwd.findViewById(R.id.valleyToggleHolder);
		// For a new photo the Valley toggle starts selected; each tap on toggleBackground flips
		// it.
		assertTrue(holder.isSelected());
		tap(R.id.toggleBackground);
		assertFalse(holder.isSelected());
		tap(R.id.toggleBackground);
		assertTrue(holder.isSelected());
		tick("Bob");
		tick("Carl");
		send();

		JSONObject toBob = waitForHistory(bob, "86-13800000002");
		JSONObject toCarl = waitForHistory(carl, "86-13800000003");
		assertEquals(me, toBob.getString("sender_id"));
		assertEquals(4, toBob.getInt("message_type"));
		// The upload keeps the photo byte for byte: the stored image equals the PNG the camera
		// wrote.
		assertArrayEquals(photo, image(toBob.getString("share_content")));
		// Both friends get the same content id, so the photo is uploaded once and shared.
		assertEquals(toBob.getString("share_content"), toCarl.getString("share_content"));
		JSONArray valley = waitForValley();
		assertEquals(1, valley.length());
		assertEquals(toBob.getString("share_content"), valley.getJSONObject(0).getString("share_content"));
		// The friend who was never ticked got nothing.
		assertEquals(0, histories(dan, "86-13800000004").length());
		assertTrue(fwd.isFinishing());
		// ForwardActivity's own result is handed back to CamAlbumActivity, which then finishes
		// too.
		shadowOf(cam).receiveResult(forward, shadowOf(fwd).getResultCode(), shadowOf(fwd).getResultIntent());
		assertTrue(cam.isFinishing());
	}

	@Test
	public void forwardAReceivedPhotoAndLinkFromTheHistory() throws Exception {
		String me = signUp("13800000001", "Amy");
		String bob = befriend("13800000002", "Bob");
		String carl = befriend("13800000003", "Carl");
		String photoId = upload(png(Color.RED));
		// Sent by the friend to this user through the server, so the app only sees these items
		// after it fetches its history.
		say(bob, "86-13800000002", me, "image", photoId);
		say(bob, "86-13800000002", me, "url", "http://example.org/a");
		// open the app again: the history is fetched
		controller.pause().stop().destroy();
		launch();
		waitForScreen(MainFragment.class);
		activity.findViewById(R.id.historyBtn).performClick();
		// Gives the history panel 200 ms of main-looper time to open before its rows are polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final ListView history = (ListView) activity.findViewById(R.id.notificatonList);
		waitFor("history rows", new Callable<Boolean>() {
			public Boolean call() {
				layout();
				// layout() must run on every poll, or the ListView creates no child rows to count.
				return history.isShown() && history.getChildCount() == 2;
			}
		});

		// newest first: the link, then the photo
		open(forwardFromHistory(history, 1));
		waitForPreview();
		assertTrue(fwd.findViewById(R.id.previewIv).isShown());
		// A photo forwarded from history offers no Valley toggle.
		assertFalse(fwd.findViewById(R.id.valleyToggleHolder).isShown());
		tick("Carl");
		send();
		JSONObject toCarl = waitForHistory(carl, "86-13800000003");
		assertEquals(4, toCarl.getInt("message_type"));
		assertEquals(photoId, toCarl.getString("share_content"));

		open(forwardFromHistory(history, 0));
		assertEquals("http://example.org/a", ((TextView) fwd.findViewById(R.id.linkText)).getText().toString());
		tick("Carl");
		send();
		waitFor("the link", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return histories(carl, "86-13800000003").length() == 2;
			}
		});
		// The server lists newest first, so index 0 is the link sent second.
		JSONObject link = histories(carl, "86-13800000003").getJSONObject(0);
		assertEquals(2, link.getInt("message_type"));
		assertEquals("http://example.org/a", link.getString("share_content"));
		// Neither forward went to the Valley.
		assertEquals(0, valley().length());
	}

	@Test
	public void receiveTextAndAnImageSharedFromOtherApps() throws Exception {
		signUp("13800000001", "Amy");
		String bob = befriend("13800000002", "Bob");

		// A text share opens link mode: the text appears in linkText and the Valley toggle is
		// hidden.
		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.org/b"));
		assertEquals("http://example.org/b", ((TextView) fwd.findViewById(R.id.linkText)).getText().toString());
		assertFalse(fwd.findViewById(R.id.valleyToggleHolder).isShown());
		tick("Bob");
		send();
		JSONObject link = waitForHistory(bob, "86-13800000002");
		assertEquals(2, link.getInt("message_type"));
		assertEquals("http://example.org/b", link.getString("share_content"));

		// the gallery shares a content Uri of its own
		byte[] photo = png(Color.RED);
		// Gallery answers any query with this path in the DATA column; registering it under the
		// authority media routes the Uri below to it.
		Gallery.path = photoFile(photo);
		Robolectric.setupContentProvider(Gallery.class, "media");
		open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7")));
		waitForPreview();
		// A shared image shows the Valley toggle selected, so sending with no friend ticked goes
		// to the Valley alone.
		assertTrue(fwd.findViewById(R.id.valleyToggleHolder).isShown());
		send();
		JSONArray valley = waitForValley();
		assertArrayEquals(photo, image(valley.getJSONObject(0).getString("share_content")));
		// The friend still has only the earlier link.
		assertEquals(1, histories(bob, "86-13800000002").length());
	}

	@Test
	public void anImageSharedThroughAProviderWithNoFilePathIsSent() throws Exception {
		signUp("13800000001", "Amy");
		String bob = befriend("13800000002", "Bob");
		Shared.photo = png(Color.BLUE);
		// Shared has no DATA column, so the image is reachable only through openFile.
		Robolectric.setupContentProvider(Shared.class, "com.example.photos");

		open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.photos/shared/3")));
		waitForPreview();
		tick("Bob");
		send();
		assertArrayEquals(Shared.photo, image(waitForHistory(bob, "86-13800000002").getString("share_content")));
	}

	@Test
	public void enlargeThePreviewAndComeBack() throws Exception {
		signUp("13800000001", "Amy");
		open(photoIntent());
		waitForPreview();
		tap(R.id.previewIv);
		// Tapping the preview shows ImageFragment in the holder and hides the action bar; the back
		// press below undoes both without finishing.
		assertTrue(fwd.getSupportFragmentManager().findFragmentById(R.id.holder) instanceof ImageFragment);
		assertFalse(fwd.getSupportActionBar().isShowing());
		// the preview's head has no sender to send a wei to: a touch does nothing
		View head = fwd.findViewById(R.id.userHead);
		// A down and an up at the same point make a tap on the head view.
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();

		fwd.onBackPressed();
		idle();
		assertNull(fwd.getSupportFragmentManager().findFragmentById(R.id.holder));
		assertTrue(fwd.getSupportActionBar().isShowing());
		assertFalse(fwd.isFinishing());
	}

	@Test
	public void shareThePhotoToWeChatWeiboAndFacebook() throws Exception {
		signUp("13800000001", "Amy");
		waitFor("WeChat settings", new Callable<Boolean>() {
			public Boolean call() {
				return WeiWeChatDb.count(WeiWeChatDb.class, null, null) > 0;
			}
		});
		// a picture that does not load leaves no preview: Weibo gets the link alone
		open(new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class).putExtra("path", photoFile(new byte[] {1, 2, 3})));
		tap(R.id.weiboBtn);
		assertNull(shadowOf(fwd).getNextStartedActivity().getByteArrayExtra("image"));

		// From here on, AsyncTasks queue on this executor until runAll or runNext is called.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		open(photoIntent());
		tasks.runAll();
		waitForPreview();

		tap(R.id.wechatBtn);
		Intent wechat = shadowOf(fwd).getNextStartedActivity();
		assertEquals("com.tencent.mm", wechat.getPackage());
		assertEquals("wx0a1b2c3d4e5f6a7b", wechat.getStringExtra("appId"));
		assertEquals("http://www.sample.example", wechat.getStringExtra("webpageUrl"));

		tap(R.id.weiboBtn);
		Intent weibo = shadowOf(fwd).getNextStartedActivity();
		assertEquals("com.sina.weibo", weibo.getPackage());
		Bitmap shown = ((BitmapDrawable) ((ImageView) fwd.findViewById(R.id.previewIv)).getDrawable()).getBitmap();
		byte[] jpeg = weibo.getByteArrayExtra("image");
		// The JPEG sent to Weibo is made from the bitmap shown in the preview, so the widths
		// agree.
		assertEquals(shown.getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// Facebook: the sign-in opens, and the send posts to the feed
		tap(R.id.facebookBtn);
		assertTrue(fwd.findViewById(R.id.facebookBtn).isSelected());
		assertEquals("com.facebook.LoginActivity", shadowOf(fwd).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Opening the sign-in queued no task; the post is queued only by the send, and the
		// activity finishes without waiting for it.
		assertFalse(tasks.hasQueuedTasks());
		send();
		assertTrue(fwd.isFinishing());
		assertTrue("no Facebook post", tasks.hasQueuedTasks());
	}

	@Test
	public void sendingNeedsAFriendOrTheValleyAndTakesAtMostFive() throws Exception {
		signUp("13800000001", "Amy");
		String[] friends = new String[6];
		// Mobiles run 13800000010 to 13800000015, so friend i has the uid 86-1380000001i.
		for (int i = 0; i < 6; i++) friends[i] = befriend("1380000001" + i, "F" + i);
		String refusal = RuntimeEnvironment.getApplication().getString(R.string.alert_no_select_user);

		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.org/c"));
		// A link with no friend ticked is refused with a toast, and the screen stays open.
		send();
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertFalse(fwd.isFinishing());

		ShadowToast.reset();
		open(photoIntent());
		waitForPreview();
		// With the Valley toggle off and no friend ticked, a photo is refused the same way.
		tap(R.id.toggleBackground);
		send();
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertFalse(fwd.isFinishing());

		// The sixth tick is refused, since five are already ticked; unticking F0 frees a place,
		// and F5's second tick then takes it, so F1 to F5 are sent to.
		for (int i = 0; i < 6; i++) tick("F" + i);
		tick("F0");
		tick("F5");
		send();
		for (int i = 1; i < 6; i++) waitForHistory(friends[i], "86-1380000001" + i);
		assertEquals(0, histories(friends[0], "86-13800000010").length());
		// The toggle was turned off above, so the Valley gets nothing.
		assertEquals(0, valley().length());
	}

	@Test
	public void aSendWaitsForTheUploadAndAFailedUploadIsRetried() throws Exception {
		signUp("13800000001", "Amy");
		String bob = befriend("13800000002", "Bob");
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		open(photoIntent());
		// Only the first queued task runs, so the upload is still pending when send is tapped.
		tasks.runNext(); // the friend list; the upload waits
		tick("Bob");
		send();
		// A send before the upload finishes shows a progress dialog and waits instead of
		// finishing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(fwd.isFinishing());

		// the network is down while it uploads
		String up = server.baseUrl();
		// Binding port 0 gets a free port; closing the socket leaves a port with nothing
		// listening, so the upload that runs next fails.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("wei.server", "http://127.0.0.1:" + closed.getLocalPort());
		closed.close();
		tasks.runAll();
		idle();
		String failed = RuntimeEnvironment.getApplication().getString(R.string.fail_upload);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(failed, shadowOf(retry).getTitle().toString());
		// The negative button gives up for now. A new send shows the same failure dialog again,
		// and nothing reaches the friend.
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		send();
		retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals(failed, shadowOf(retry).getTitle().toString());
		assertFalse(fwd.isFinishing());
		assertEquals(0, histories(bob, "86-13800000002").length());

		System.setProperty("wei.server", up);
		// The positive button retries the upload against the restored address; runAll then runs
		// the upload and the send that was waiting on it.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		tasks.runAll();
		idle();
		assertTrue(fwd.isFinishing());
		JSONObject toBob = waitForHistory(bob, "86-13800000002");
		assertEquals(toBob.getString("share_content"), waitForValley().getJSONObject(0).getString("share_content"));
	}

	@Test
	public void cancelTheCameraOrPickFromTheAlbum() throws Exception {
		// Started on its own, with no photo, to test the cancel and album paths.
		CamAlbumActivity cam = Robolectric.buildActivity(CamAlbumActivity.class).setup().get();
		cam.findViewById(R.id.cameraBtn).performClick();
		Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
		shadowOf(cam).receiveResult(shot, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(cam).getNextStartedActivityForResult());
		// the empty gallery entry made for the camera goes again
		assertEquals(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(cam.getContentResolver()).getDeletedUris().get(0));

		cam.findViewById(R.id.albumBtn).performClick();
		Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		byte[] photo = png(Color.RED);
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photoFile(photo)))));
		Intent forward = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
		// The album pick hands ForwardActivity a path to a file with the same bytes as the picked
		// one.
		assertArrayEquals(photo, Files.readAllBytes(new File(forward.getStringExtra("path")).toPath()));
		// back from the forward screen without sending: the choice stays open
		shadowOf(cam).receiveResult(forward, Activity.RESULT_CANCELED, null);
		// A cancelled forward leaves CamAlbumActivity open so another photo can be chosen.
		assertFalse(cam.isFinishing());
	}

	@After
	public void useTheUsualTaskThreads() {
		// Passing null drops the PausedExecutorService override so the next test's tasks run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** The gallery app's content provider: gives the file path of its image. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Always one row, whatever the Uri or projection; the static path is set by the test
			// before the provider is used.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Another app's file provider: serves its image's bytes and has no file path column. */
	public static class Shared extends Gallery {
		static byte[] photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a display name column, so a reader looking for a file path finds none.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "shared.png" });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Each open writes the bytes to a new temp file and returns it read-only. An
			// IOException is rethrown as the FileNotFoundException that the method signature
			// allows.
			try {
				File f = File.createTempFile("shared", ".png");
				Files.write(f.toPath(), photo);
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Registers a user elsewhere and makes the app know it as a friend; gives its session. */
	private String befriend(String mobile, String name) throws Exception {
		// The session returned lets the test read this friend's histories on the server; the saved
		// YoUser makes the app list the friend without a sync.
		String session = registerElsewhere(mobile, name);
		YoUser u = new YoUser();
		u.userId = "86-" + mobile;
		u.countryCode = "86";
		u.mobile = mobile;
		u.name = name;
		u.userType = "FRIEND";
		u.lastUpdate = System.currentTimeMillis();
		u.save();
		// Keeps the lastUpdate values of friends added one after another apart by at least 2 ms.
		Thread.sleep(2);
		return session;
	}

	private void open(Intent intent) {
		// setup() takes the activity through create, start and resume before it is laid out.
		fwd = Robolectric.buildActivity(ForwardActivity.class, intent).setup().get();
		layoutForward();
	}

	/** A photo of the app's files, as CamAlbumActivity hands it on. */
	private Intent photoIntent() throws Exception {
		return new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class).putExtra("path", photoFile(png(Color.RED)));
	}

	private static String photoFile(byte[] bytes) throws Exception {
		// The file goes in the app's files dir, and its absolute path is what the path extra
		// carries.
		File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getFilesDir());
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f.getAbsolutePath();
	}

	private void layoutForward() {
		View root = fwd.getWindow().getDecorView();
		// Exact 480 by 1600 specs give the lists a real size, so they create row views; idle()
		// then runs the work that layout posted.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		idle();
	}

	private void waitForPreview() {
		final ImageView preview = (ImageView) fwd.findViewById(R.id.previewIv);
		waitFor("preview", new Callable<Boolean>() {
			public Boolean call() {
				// The drawable arrives after an asynchronous load, so each poll lays out and idles
				// again.
				layoutForward();
				return preview.getDrawable() != null;
			}
		});
	}

	private void tap(int id) {
		fwd.findViewById(id).performClick();
		idle();
	}

	/** Taps the friend's row in the list, as a user ticks (or unticks) a friend. */
	private void tick(final String name) {
		final ListView list = (ListView) fwd.findViewById(R.id.forwardList);
		// An array so the anonymous Callable can write it; if two rows share a name, the last
		// match wins.
		final int[] position = { -1 };
		waitFor("friend " + name, new Callable<Boolean>() {
			public Boolean call() {
				layoutForward();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (name.equals(((YoUser) list.getAdapter().getItem(i)).name)) position[0] = i;
				}
				return position[0] >= 0;
			}
		});
		// The adapter position is turned into a child index, so the row must be on screen;
		// clicking its front view ticks or unticks it.
		list.getChildAt(position[0] - list.getFirstVisiblePosition()).findViewById(R.id.front).performClick();
		idle();
	}

	private void send() {
		shadowOf(fwd).clickMenuItem(R.id.action_send);
		idle();
	}

	/** Swipes the history row open and taps its forward button; gives the screen it starts. */
	private Intent forwardFromHistory(ListView list, int position) {
		layout();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A leftward drag from x 400 to 40: moves every 20 px from 380 down to 40 at rising times,
		// then the up at t plus 400 ms, which opens the row's back with the forward button.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
		for (int x = 380; x >= 40; x -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 40, y, 0));
		idle();
		row.findViewById(R.id.forwardMsgBtn).performClick();
		idle();
		// The forward button starts ForwardActivity from the home activity, not for a result.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForwardActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void say(String session, String from, String to, String key, String value) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put(key, value);
		// Posted with the sender's session, with a single form field whose key (image, url and so
		// on) names the kind of wei.
		call("POST", "/v1/users/" + from + "/say/wei/to/" + to, session, form);
	}

	private JSONArray histories(String session, String uid) throws Exception {
		return call("GET", "/v1/users/" + uid + "/histories", session, null).getJSONArray("histories");
	}

	private JSONObject waitForHistory(final String session, final String uid) throws Exception {
		waitFor("a wei to " + uid, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return histories(session, uid).length() > 0;
			}
		});
		// Returns the first, newest, entry once the list is no longer empty.
		return histories(session, uid).getJSONObject(0);
	}
	private JSONArray valley() throws Exception {
		// Read with no session under uid 0-0, the histories the Valley holds.
		return call("GET", "/v1/users/0-0/histories", null, null).getJSONArray("histories");
	}

	private JSONArray waitForValley() throws Exception {
		waitFor("a Valley photo", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return valley().length() > 0;
			}
		});
		return valley();
	}

}
