/*
 * Robolectric tests that sign a user up, open the side menu and drive each screen it leads to.
 * Each test checks what the screen shows, the preferences it writes, the intents it starts and,
 * through call(), what the test server now stores. Most tests follow one order: other users are
 * registered first, then signUp, then openMenu, a tap on a row and waitForScreen before the view
 * is read. The nested PhoneBook provider serves the contacts that the Find friends screen reads,
 * and clearPhoneBook resets its static lists after every test. The private helpers at the end
 * build touch events and layout passes so that list gestures run without a real screen.
 */
package com.peldevia.wei.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.GuideActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.FindFriendAdapter;
import com.peldevia.wei.controller.HistoryController;
import com.peldevia.wei.fragment.AddFrdFragment;
import com.peldevia.wei.fragment.DeveloperFragment;
import com.peldevia.wei.fragment.EditFragment;
import com.peldevia.wei.fragment.FindFriendFragment;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.MenuFragment;
import com.peldevia.wei.fragment.SendRecordFragment;
import com.peldevia.wei.fragment.ShareFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.fragment.SplashFragment;
import com.peldevia.wei.fragment.SystemSettingFragment;
import com.peldevia.wei.fragment.UnBlockFragment;
import com.peldevia.wei.fragment.WebFragment;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The menu and the screens it opens, driven as a signed-up user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends AppTestBase {

	/**
	 * Two weis sent through the server must show in the menu as a count of 2, next to the
	 * signed-up user's name and id.
	 */
	@Test
	public void menuShowsMyNameIdAndWeiCount() throws Exception {
		registerElsewhere("13800000002", "Bob");
		String me = signUp("13800000001", "Amy");
		// Each POST adds one wei, so the two together give the count of 2 checked below.
		call("POST", "/v1/users/" + me + "/say/wei/to/86-13800000002", session(), null);
		call("POST", "/v1/users/" + me + "/say/wei/to/86-13800000002", session(), null);
		// The home screen refreshes my user and count each time it comes back.
		openMenu();
		back();
		waitForScreen(MainFragment.class);
		// The preference holds the count as a string, so the poll compares it with "2". The empty
		// default keeps equals from failing before the first refresh.
		waitFor("my count", new Callable<Boolean>() {
			public Boolean call() {
				return WeiUtil.readPreferences(activity, "PUSHCOUNT", "").equals("2");
			}
		});
		openMenu();

		List<String> shown = texts(current().getView());
		assertTrue(shown.toString(), shown.contains("Amy"));
		assertTrue(shown.toString(), shown.contains(me));
		assertTrue(shown.toString(), shown.contains("My Wei count: 2"));
		// The thumbnail sits in the user row. The test polls until it has a drawable rather than
		// asserting at once, since it may still be empty when the text is checked.
		final ImageView avatar = (ImageView) row(MenuFragment.ACT_USER).findViewById(R.id.thumbnail);
		waitFor("avatar", new Callable<Boolean>() {
			public Boolean call() {
				return avatar.getDrawable() != null;
			}
		});
	}

	/**
	 * Each tap flips one preference and its label. MUTE reads MUTE_ON while the label says the
	 * sound is off, so the stored value and the text run inverse.
	 */
	@Test
	public void soundTogglesSwitchPrefsAndLabels() throws Exception {
		signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_SYS);
		waitForScreen(SystemSettingFragment.class);
		assertTrue(shows("Notification sound: on"));
		assertTrue(shows("In-app sound: on"));

		tap(SystemSettingFragment.ACT_MUTE);
		assertEquals("MUTE_ON", pref("MUTE"));
		assertTrue(shows("Notification sound: off"));
		tap(SystemSettingFragment.ACT_INAPP);
		assertEquals("INAPP_ON", pref("INAPP"));
		assertTrue(shows("In-app sound: off"));
		// A second tap on mute brings it back to MUTE_OFF, which shows that the row toggles rather
		// than only sets.
		tap(SystemSettingFragment.ACT_MUTE);
		assertEquals("MUTE_OFF", pref("MUTE"));
		assertTrue(shows("Notification sound: on"));
	}

	/**
	 * With the default qualifiers, the default bundled page loads. The Taiwan test below sets a
	 * Traditional Chinese locale qualifier, which picks the other asset.
	 */
	@Test
	public void whatIsWeiOpensTheBundledPage() throws Exception {
		signUp("13800000001", "Amy");
		assertEquals("file:///android_asset/cn.html", whatIsWeiPage());
	}

	@Test
	@Config(qualifiers = "+b+zh+Hant+TW")
	public void whatIsWeiInTaiwanOpensTheTraditionalPage() throws Exception {
		signUp("13800000001", "Amy");
		assertEquals("file:///android_asset/tc.html", whatIsWeiPage());
	}

	/**
	 * Logout must clear the login state and the stored session.
	 */
	@Test
	public void logOutFromTheMenuLeadsBackToThePhoneNumberScreen() {
		signUp("13800000007", "Fay");
		openMenu();
		tap(MenuFragment.ACT_LOGOUT);
		waitForScreen(SplashFragment.class);

		assertFalse(UserManager.getInstance(activity).isLogin());
		assertEquals("", pref("SESSION"));
		// The activity goes through pause, stop and destroy before launch, so the next start sees
		// only persisted state and must land on the phone-number screen.
		controller.pause().stop().destroy();
		launch();
		waitForScreen(SmsFragment.class);
	}

	@Test
	public void feedbackMailsTheFeedbackAddress() throws Exception {
		signUp("13800000001", "Amy");
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "com.example.mail";
		mailApp.activityInfo.name = "com.example.mail.Compose";
		// Registering a resolver for ACTION_SEND with image/jpeg makes the package manager report
		// one app. The feedback code then builds a send intent aimed at that package.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mailApp);
		openMenu();
		tap(MenuFragment.ACT_FEEDBACK);
		// The started activity wraps the mail intent in EXTRA_INTENT, as a chooser intent does, so
		// the test unwraps it before checking the action, package, recipients and subject.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.example.mail", mail.getPackage());
		assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Wei feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void withoutAMailAppFeedbackFallsBackToMailto() throws Exception {
		signUp("13800000001", "Amy");
		openMenu();
		// With no resolver registered, the feedback path switches to ACTION_SENDTO with a mailto
		// data URI.
		tap(MenuFragment.ACT_FEEDBACK);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
	}

	@Test
	public void replayTheGuide() throws Exception {
		signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_UG);
		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// This is a bit test on the flags: CLEAR_TOP must be among them, and other flags may be
		// set too.
		assertTrue((guide.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void developerPasswordIsKeptByTheServer() throws Exception {
		String me = signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_DEV);
		waitForScreen(DeveloperFragment.class);
		type(R.id.splash_list, 0, "s3cret");
		tap(DeveloperFragment.DEV_SUBMIT);
		// The test polls for the toast instead of checking it at once.
		waitFor("pw_set toast", new Callable<Boolean>() {
			public Boolean call() {
				return "Developer password set".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The server grants a developer session for the stored password and answers with an error
		// for any other. Together the two checks show that the password reached the server.
		assertFalse(call("POST", "/v1/developers/" + me + "/session", null, form("password", "s3cret")).has("error"));
		assertTrue(call("POST", "/v1/developers/" + me + "/session", null, form("password", "other")).has("error"));
	}

	@Test
	public void addFriendByNumber() throws Exception {
		registerElsewhere("13800000002", "Bob");
		signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_ADD);
		waitForScreen(AddFrdFragment.class);
		type(R.id.splash_list, 0, "13800000002");
		tap(AddFrdFragment.ADD_SUBMIT);
		// After the add, the app returns to the menu, but the new friend appears only on the home
		// screen.
		waitForScreen(MenuFragment.class);
		back();
		waitForScreen(MainFragment.class);
		waitFor("Bob on the home screen", new Callable<Boolean>() {
			public Boolean call() {
				// layout() runs on each poll so that rows which arrived since the last pass are
				// measured and bound.
				layout();
				return texts(current().getView()).contains("Bob");
			}
		});
	}

	@Test
	public void editProfileSavesToTheServerAndTheMenu() throws Exception {
		String me = signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_EDIT);
		waitForScreen(EditFragment.class);
		type(R.id.splash_list, 0, "Amelia");
		tap(EditFragment.EDIT_GENDER);
		tap(EditFragment.EDIT_AGE);
		// The album tap starts a pick intent for a result. The test writes a red PNG into the
		// cache dir and hands back its file URI as the picked image.
		tap(EditFragment.EDIT_ALBUM);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		byte[] photo = png(Color.RED);
		File file = new File(activity.getCacheDir(), "album.png");
		Files.write(file.toPath(), photo);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		tap(EditFragment.EDIT_SAVE);
		waitForScreen(MenuFragment.class);

		// The server record must hold the new name, the gender and age set by the two taps, and a
		// picture whose bytes equal the PNG exactly.
		JSONObject user = call("GET", "/v1/users/" + me, null, null).getJSONObject("user");
		assertEquals("Amelia", user.getString("name"));
		assertEquals("F", user.getString("gender"));
		assertEquals("KID", user.getString("age_type"));
		assertArrayEquals(photo, image(user.getString("profile_pic")));
		assertTrue(shows("Amelia"));
		// The avatar is checked by its centre pixel, which turns red once the new picture is
		// loaded.
		final ImageView avatar = (ImageView) row(MenuFragment.ACT_USER).findViewById(R.id.thumbnail);
		waitFor("the new avatar", new Callable<Boolean>() {
			public Boolean call() {
				return centerColor(avatar) == Color.RED;
			}
		});
	}

	@Test
	public void editProfileTakesAPhotoWithTheCamera() throws Exception {
		String me = signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_EDIT);
		waitForScreen(EditFragment.class);
		tap(EditFragment.EDIT_TAKE);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes its picture where it was asked to.
		byte[] photo = png(Color.BLUE);
		// The camera intent names its output URI in EXTRA_OUTPUT. Registering the blue PNG's bytes
		// there lets the app read the picture back, so the result data passed is null.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(photo));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		tap(EditFragment.EDIT_SAVE);
		waitForScreen(MenuFragment.class);
		JSONObject user = call("GET", "/v1/users/" + me, null, null).getJSONObject("user");
		assertArrayEquals(photo, image(user.getString("profile_pic")));
		// Only the photo changed, so the name stays as it was at signup.
		assertEquals("Amy", user.getString("name"));
	}

	@Test
	public void nicknameEmptyOrOverThirtyBytesIsRefused() throws Exception {
		String me = signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_EDIT);
		waitForScreen(EditFragment.class);
		// In UTF-8 each of the ten characters takes 3 bytes, so the ten-character name is 30 bytes
		// and the added letter makes 31. With the empty string, this covers both sides of the
		// allowed range.
		for (String name : new String[] {"", "一二三四五六七八九十a"}) {
			type(R.id.splash_list, 0, name);
			tap(EditFragment.EDIT_SAVE);
			assertEquals("Please enter a nickname of at most 30 bytes", ShadowToast.getTextOfLatestToast());
			// A refused name leaves the edit screen open, and the server name stays unchanged.
			assertTrue(current() instanceof EditFragment);
		}
		assertEquals("Amy", call("GET", "/v1/users/" + me, null, null).getJSONObject("user").getString("name"));
		// The 30-byte name, exactly at the limit, is accepted.
		type(R.id.splash_list, 0, "一二三四五六七八九十");
		tap(EditFragment.EDIT_SAVE);
		waitForScreen(MenuFragment.class);
		assertEquals("一二三四五六七八九十", call("GET", "/v1/users/" + me, null, null).getJSONObject("user").getString("name"));
	}

	@Test
	public void unblockAUser() throws Exception {
		final String bob = registerElsewhere("13800000002", "Bob");
		final String me = signUp("13800000001", "Amy");
		// Bob added, then blocked from his row's swipe menu on the home screen.
		tap(MainFragment.ACT_ADD);
		waitForScreen(AddFrdFragment.class);
		type(R.id.splash_list, 0, "13800000002");
		tap(AddFrdFragment.ADD_SUBMIT);
		waitForScreen(MainFragment.class);
		// homeRow waits for the list to stop changing, so the row view it returns is not rebound
		// by a later refresh before the swipe.
		View bobRow = homeRow("Bob");
		swipe(bobRow, true);
		bobRow.findViewById(R.id.blockTv).performClick();
		idle();
		// Each poll sends one more wei and counts it in sent. Once the inbox holds fewer weis than
		// were sent, at least one was dropped, which shows the block has reached the server. A
		// one-element array lets the anonymous Callable change the count.
		final int[] sent = {0};
		waitFor("the block on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				MenuTest.this.call("POST", "/v1/users/86-13800000002/say/wei/to/" + me, bob, null);
				sent[0]++;
				return inbox() < sent[0];
			}
		});

		openMenu();
		tap(MenuFragment.ACT_BLOCK);
		waitForScreen(UnBlockFragment.class);
		assertTrue(shows("Bob"));
		tap(1);
		waitFor("Bob off the list", new Callable<Boolean>() {
			public Boolean call() {
				return !shows("Bob");
			}
		});
		// After the unblock, the local record is no longer blocked and is a FRIEND again, and one
		// new wei raises the inbox by exactly one.
		YoUser local = YoUser.find(YoUser.class, "user_id = ?", "86-13800000002").get(0);
		assertFalse(local.isBlock);
		assertEquals("FRIEND", local.userType);
		int before = inbox();
		call("POST", "/v1/users/86-13800000002/say/wei/to/" + me, bob, null);
		assertEquals(before + 1, inbox());
	}

	@Test
	public void mySentAndLikedPhotosOpenInTheViewer() throws Exception {
		registerElsewhere("13800000002", "Bob");
		String me = signUp("13800000001", "Amy");
		// A photo sent to Bob, through the app's send call (as the forward screen makes it).
		final String photo = upload(png(Color.GREEN));
		WebServiceUtil.sendPhotoHelper("86-13800000002", photo, activity);
		waitFor("the sent record", new Callable<Boolean>() {
			public Boolean call() {
				// The lookup uses the signed-up user's full id. The wait ends once the single sent
				// record is stored locally.
				return HistoryController.getMyImageHistory("86-13800000001").size() == 1;
			}
		});
		openMenu();
		// The history row's sub-actions belong to its parent swipe view. A leftward drag, from
		// x=400 to x=40, opens the sent and liked entries.
		swipe((View) row(MenuFragment.ACT_HIST).getParent(), false);
		tap(MenuFragment.ACT_HIST_SENT);
		ImageFragment viewer = openFirstOfGrid();
		assertEquals(photo, viewer.getArguments().getString("iid"));
		// The like button is clicked only once it is shown and enabled.
		final View like = current().getView().findViewById(R.id.likeBtn);
		waitFor("the photo's likes", new Callable<Boolean>() {
			public Boolean call() {
				return like.isShown() && like.isEnabled();
			}
		});
		like.performClick();
		waitFor("the like", new Callable<Boolean>() {
			public Boolean call() {
				return HistoryController.getMyLikedHistory().size() == 1;
			}
		});
		back();
		waitForScreen(SendRecordFragment.class);
		back();
		waitForScreen(MenuFragment.class);
		swipe((View) row(MenuFragment.ACT_HIST).getParent(), false);
		tap(MenuFragment.ACT_HIST_LIKED);
		assertEquals(photo, openFirstOfGrid().getArguments().getString("iid"));
		// The first history on the server reports is_like as true, so the like reached the server
		// as well as the local history.
		assertTrue(call("GET", "/v1/users/" + me + "/histories/1", session(), null).getBoolean("is_like"));
	}

	@Test
	public void myWeiCountAndTopThreeShareToWeChatAndFacebook() throws Exception {
		registerElsewhere("13800000002", "Bob");
		registerElsewhere("13800000003", "Carl");
		String me = signUp("13800000001", "Amy");
		// Two weis go to one user and one to another, giving a total of 3 and top entries of 2 and
		// 1.
		for (String to : new String[] {"86-13800000002", "86-13800000003", "86-13800000002"})
			call("POST", "/v1/users/" + me + "/say/wei/to/" + to, session(), null);
		// With this package installed, the dialog's shareWbFrd button is available to click.
		installApp("com.tencent.mm");
		openMenu();
		tap(MenuFragment.ACT_COUNT);
		waitForScreen(ShareFragment.class);
		waitFor("the count", new Callable<Boolean>() {
			public Boolean call() {
				return shows("Weis sent in total: 3");
			}
		});
		List<String> shown = texts(current().getView());
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("My top 3", "Bob: 2 Weis", "Carl: 1 Weis")));

		tap(ShareFragment.SHARE_WC);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.shareWbFrd).performClick();
		Intent wx = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getPackage());
		// The friends-share intent carries scene 0 and non-empty image bytes.
		assertEquals(0, wx.getIntExtra("scene", -1));
		assertTrue(wx.getByteArrayExtra("imageData").length > 0);

		// A second install makes the shareFb target available. Its intent carries exactly one
		// photo in the PHOTOS list of the METHOD_ARGS bundle.
		installFacebook();
		tap(ShareFragment.SHARE_WC);
		ShadowDialog.getLatestDialog().findViewById(R.id.shareFb).performClick();
		Intent fb = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", fb.getPackage());
		assertEquals(1, fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getStringArrayList("PHOTOS").size());
	}

	@Test
	public void withoutWeChatOrFacebookTheScreenGoesToWeiboOrOtherApps() throws Exception {
		signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_COUNT);
		waitForScreen(ShareFragment.class);
		waitFor("the count", new Callable<Boolean>() {
			public Boolean call() {
				return shows("Weis sent in total: 0");
			}
		});
		tap(ShareFragment.SHARE_WC);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With neither package installed, both the shareWbFrd and shareFb buttons are hidden,
		// leaving shareWb and the generic shareIntent.
		assertEquals(View.GONE, dialog.findViewById(R.id.shareWbFrd).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shareFb).getVisibility());
		dialog.findViewById(R.id.shareWb).performClick();
		Intent weibo = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.sina.weibo", weibo.getPackage());
		assertNotNull(weibo.getByteArrayExtra("image"));
		dialog.findViewById(R.id.shareIntent).performClick();
		// The generic share goes through a chooser, so its inner intent is unwrapped. It must
		// carry an image type and a stream.
		Intent other = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", other.getType());
		assertNotNull(other.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void developerPasswordMustNotBeEmpty() throws Exception {
		String me = signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_DEV);
		waitForScreen(DeveloperFragment.class);
		tap(DeveloperFragment.DEV_SUBMIT);
		assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
		// The empty submit sets nothing on the server, so an empty password is still refused
		// there.
		assertTrue(call("POST", "/v1/developers/" + me + "/session", null, form("password", "")).has("error"));
	}

	@Test
	public void addingAnUnknownNumberShowsUserNotFound() throws Exception {
		signUp("13800000001", "Amy");
		openMenu();
		tap(MenuFragment.ACT_ADD);
		waitForScreen(AddFrdFragment.class);
		type(R.id.splash_list, 0, "13999999999");
		tap(AddFrdFragment.ADD_SUBMIT);
		waitFor("user not found", new Callable<Boolean>() {
			public Boolean call() {
				return "User not found".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(current() instanceof AddFrdFragment);
		// The failed lookup keeps the add screen open and stores no local user for the unknown
		// number.
		assertTrue(YoUser.find(YoUser.class, "mobile = ?", "13999999999").isEmpty());

		// the number deleted again: the screen asks for one
		type(R.id.splash_list, 0, "");
		tap(AddFrdFragment.ADD_SUBMIT);
		// The expected message is read from the string resource, so the check follows whatever
		// text that resource holds.
		assertEquals(activity.getString(R.string.alert_input_number), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findFriendsFromThePhoneBook() throws Exception {
		final String bob = registerElsewhere("13800000002", "Bob");
		registerElsewhere("13800000003", "Carl");
		registerElsewhere("13800000004", "Dan");
		// The registered numbers are written with spaces, with a country-code prefix and bare, so
		// matching must handle each format. The last contact has no account yet and is not among
		// the 3 found.
		PhoneBook.add("Li Bob", "138 0000 0002");
		PhoneBook.add("Wu Carl", "+86 13800000003");
		PhoneBook.add("Zhao Dan", "13800000004");
		PhoneBook.add("Qian Eve", "13800000005");
		signUp("13800000001", "Amy");
		openFindFriends(3);
		List<String> shown = texts(current().getView());
		// Each match shows both the Wei name and the phone-book name.
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Bob", "Li Bob", "Carl", "Wu Carl", "Dan", "Zhao Dan")));

		// Say wei to the first one, Bob.
		tap(FindFriendFragment.ACT_WEI);
		waitFor("Bob's wei", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MenuTest.this.call("GET", "/v1/users/86-13800000002/histories", bob, null).getJSONArray("histories").length() == 1;
			}
		});
		// Saying wei also makes the matched user a FRIEND in the local store.
		assertEquals("FRIEND", YoUser.find(YoUser.class, "user_id = ?", "86-13800000002").get(0).userType);

		// The A-Z index, on a screen short enough to scroll: W brings Wu Carl's row to the top.
		layout();
		ListView list = touchLetterW();
		assertEquals(2, list.getFirstVisiblePosition());

		// Eve joins; a pull down the list finds her.
		registerElsewhere("13800000005", "Eve");
		// setSelection(0) and a fresh layout put the first row at the top before the pull.
		list.setSelection(0);
		layout();
		pullDown(list);
		waitFor("four friends found", new Callable<Boolean>() {
			public Boolean call() {
				return shows("4 friends use Wei. Tap one to say hi!");
			}
		});
		assertTrue(shows("Qian Eve"));

		// a wei that fails once I have left is fine
		serverAnswers(500, "{}");
		// The wei is tapped and the screen is left before it settles. The app must still show the
		// menu afterwards.
		row(FindFriendFragment.ACT_WEI).performClick();
		leave();
		settle();
		assertTrue(current() instanceof MenuFragment);
	}

	@Test
	public void theLetterBarFindsTheFirstRowOfALetterInChineseAndLatinNames() throws Exception {
		String[][] book = {{"王芳", "13800000002"}, {"Wendy Xu", "13800000003"}, {"陈静", "13800000004"},
				{"Oscar Lee", "13800000005"}, {"Zoe Lin", "13800000006"}};
		for (String[] contact : book) {
			// Each contact is registered under a name made from "U" and its number, so every
			// phone-book entry has an account.
			registerElsewhere(contact[1], "U" + contact[1]);
			PhoneBook.add(contact[0], contact[1]);
		}
		signUp("13800000001", "Amy");
		openFindFriends(5);
		ListView list = touchLetterW();
		// After W is touched on the short list, the first visible row holds the first contact,
		// whose name is written in Chinese characters, so such names take part in the letter
		// index.
		assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).contains("王芳"));
	}

	@Test
	public void backWhileThePhoneBookScanRunsStillWorks() throws Exception {
		signUp("13800000001", "Amy");
		PhoneBook.add("Li Bob", "13800000002");
		// gate holds the contacts query open and scanning reports that the query has started, so
		// back() is pressed while the scan is still blocked.
		PhoneBook.gate = new CountDownLatch(1);
		PhoneBook.scanning = new CountDownLatch(1);
		openMenu();
		tap(MenuFragment.ACT_FIND);
		waitForScreen(FindFriendFragment.class);
		assertTrue(PhoneBook.scanning.await(15, TimeUnit.SECONDS));
		back();
		// Releasing the gate lets the scan finish after the screen has been left.
		PhoneBook.gate.countDown();
		waitFor("the menu after back", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll presses back again while another screen is on top, and the poll ends
				// once the menu is current.
				if (!(current() instanceof MenuFragment)) back();
				return current() instanceof MenuFragment;
			}
		});
		back();
		waitForScreen(MainFragment.class);
	}

	@Test
	public void aRecycledHeaderRowKeepsNoUserTags() {
		launch();
		ListView list = new ListView(activity);
		FindFriendAdapter adapter = new FindFriendAdapter(activity, null, null);
		YoUser bob = new YoUser();
		bob.userId = "86-13800000002";
		bob.countryCode = "86";
		bob.mobile = "13800000002";
		ArrayList<YoUser> users = new ArrayList<YoUser>();
		users.add(bob);
		adapter.addItemList(users);
		// With one user added, position 1 is the user row, tagged with ACT_WEI. Position 0 is then
		// bound into that same view, and the test checks that it keeps no user tags.
		View row = adapter.getView(1, null, list);
		assertEquals(FindFriendFragment.ACT_WEI, row.findViewById(R.id.front).getTag());
		adapter.getView(0, row, list);
		assertNull(row.findViewById(R.id.front).getTag());
		assertNull(row.findViewById(R.id.headerText).getTag());
	}

	/** The phone's contacts provider, holding the test's phone book. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each entry is {id, name, number}, with ids counting from "1" in the order of adding.
		 */
		static final List<String[]> CONTACTS = new ArrayList<String[]>();
		/** When set, the contacts query waits for it (and tells scanning it has begun). */
		static CountDownLatch gate;
		/**
		 * The query thread counts this down just before it waits on gate.
		 */
		static CountDownLatch scanning;

		/**
		 * The first add registers the provider under the contacts authority. Because CONTACTS is
		 * cleared after every test, the next test's first add registers it again.
		 */
		static void add(String name, String number) {
			if (CONTACTS.isEmpty()) Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
			// The id is the list size before the add plus one, so the third contact gets "3".
			CONTACTS.add(new String[] {"" + (CONTACTS.size() + 1), name, number});
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				// An interrupted wait ends the pause, and the query goes on to return the
				// contacts.
				if (gate != null) {
					scanning.countDown();
					try {
						gate.await();
					} catch (InterruptedException e) {
						// the scan was cancelled
					}
				}
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				// HAS_PHONE_NUMBER is "1" on every row.
				for (String[] contact : CONTACTS) c.addRow(new Object[] {contact[0], contact[1], "1"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER});
			for (String[] contact : CONTACTS)
				if (contact[0].equals(args[0])) c.addRow(new Object[] {contact[0], contact[2]});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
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

	/**
	 * Resets the static phone book after each test so that neither contacts nor the gate carry
	 * into the next one. scanning stays set, but query touches it only while gate is non-null.
	 */
	@After
	public void clearPhoneBook() {
		PhoneBook.CONTACTS.clear();
		PhoneBook.gate = null;
	}

	// ------------------------------------------------------------------ helpers

	/** Drags a swipe-list row sideways, as a finger opens it. */
	private void swipe(View rowView, boolean toRight) {
		ListView list = (ListView) rowView.getParent();
		float y = rowView.getTop() + rowView.getHeight() / 2f;
		int from = toRight ? 40 : 400, step = toRight ? 20 : -20;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 18; i++) list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, from + 18 * step, y, 0));
		idle();
	}

	/** The home screen's row showing text, once the list has stopped refreshing for a second. */
	private View homeRow(final String text) {
		final ListView list = (ListView) current().getView().findViewById(R.id.splash_list);
		final long[] changed = {System.currentTimeMillis()};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changed[0] = System.currentTimeMillis();
			}
		});
		waitFor(text + " on a still list", new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return texts(list).contains(text) && System.currentTimeMillis() - changed[0] > 1000;
			}
		});
		// Walks the visible children in order and returns the first one whose texts contain the
		// target.
		for (int i = 0; ; i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
	}

	/** The number of weis the server has delivered to me. */
	private int inbox() throws Exception {
		return call("GET", "/v1/users/86-13800000001/histories", session(), null).getJSONArray("histories").length();
	}

	/** Opens Find friends from the menu and waits until it has found that many friends. */
	private void openFindFriends(final int found) {
		openMenu();
		tap(MenuFragment.ACT_FIND);
		waitForScreen(FindFriendFragment.class);
		waitFor(found + " friends found", new Callable<Boolean>() {
			public Boolean call() {
				return shows(found + " friends use Wei. Tap one to say hi!");
			}
		});
	}

	/** Touches W on the letter bar, with the list short enough to scroll; gives the list. */
	private ListView touchLetterW() {
		View letters = current().getView().findViewById(R.id.MyLetterListView01);
		ListView list = (ListView) current().getView().findViewById(R.id.splash_list);
		layoutShort(list);
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 23.5f / 27, 0));
		layoutShort(list);
		return list;
	}

	/**
	 * Measures and lays out the list at exactly 400 by 100 px, whatever its parent allows.
	 */
	private static void layoutShort(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 100);
	}

	/** Pulls a list down 300 px from its top. */
	private void pullDown(ListView list) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 320; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 320, 0));
		idle();
	}

	/** Waits for the photo grid, taps its first photo and gives the viewer it opens. */
	private ImageFragment openFirstOfGrid() {
		waitForScreen(SendRecordFragment.class);
		GridView grid = (GridView) current().getView().findViewById(R.id.historyGrid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
		waitForScreen(ImageFragment.class);
		return (ImageFragment) current();
	}

	/**
	 * For a layered drawable, only the top layer is drawn. The drawable is rendered into an 8 by 8
	 * bitmap and the pixel at (4, 4) is returned. With no drawable it returns 0, which never
	 * equals an opaque colour.
	 */
	private static int centerColor(ImageView view) {
		Drawable d = view.getDrawable();
		if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(((LayerDrawable) d).getNumberOfLayers() - 1);
		if (d == null) return 0;
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 8, 8);
		d.draw(new Canvas(b));
		return b.getPixel(4, 4);
	}

	/** Opens "What is Wei" from the menu; gives the page it loads, which must be bundled. */
	private String whatIsWeiPage() throws Exception {
		openMenu();
		tap(MenuFragment.ACT_WHAT);
		waitForScreen(WebFragment.class);
		String url = shadowOf(firstShown(current().getView(), WebView.class)).getLastLoadedUrl();
		// Opening the path after the asset prefix throws if no such asset exists, so a URL that
		// points at a missing file fails the test.
		activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
		return url;
	}

	/**
	 * Clicks the moreBtn on the activity and waits until the menu screen is current.
	 */
	private void openMenu() {
		activity.findViewById(R.id.moreBtn).performClick();
		idle();
		waitForScreen(MenuFragment.class);
	}

	private void back() {
		activity.onBackPressed();
		idle();
	}

	private String session() {
		return pref("SESSION");
	}

	/**
	 * Reads through the application context with "" as the default, so a missing key compares
	 * equal to "".
	 */
	private static String pref(String key) {
		return WeiUtil.readPreferences(RuntimeEnvironment.getApplication(), key, "");
	}

	/**
	 * Runs a layout pass before collecting texts, so freshly bound rows are included.
	 */
	private boolean shows(String text) {
		layout();
		return texts(current().getView()).contains(text);
	}

	/**
	 * Pairs consecutive arguments as key and value; for example, ("password", "s3cret") gives one
	 * entry. A repeated key keeps its last value, and an odd count throws on the missing value.
	 */
	private static Map<String, String> form(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}
}
