package com.peldevia.wei;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevia.wei.fragment.AgeFragment;
import com.peldevia.wei.fragment.ConfirmFragment;
import com.peldevia.wei.fragment.GenderFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.fragment.SplashFragment;
import com.peldevia.wei.model.CountryCode;
import com.peldevia.wei.util.WeiUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import weiserver.WeiServer;

/**
 * Runs the app under Robolectric against the stand-in server, started afresh for each test on a free
 * port, and drives its screens the way a user does.
 */
public abstract class AppTestBase {
	protected WeiServer server;
	protected ByteArrayOutputStream serverLog;
	protected ActivityController<BaseActivity> controller;
	protected BaseActivity activity;

	/**
	 * Each test starts the app as a new process does: the managers' singletons and the current user,
	 * static fields that would otherwise carry the last test's user, context and taps over, start anew;
	 * and the device has the app's sound to play.
	 */
	@Before
	public void freshProcess() throws Exception {
		String[] managers = {"UserManager", "EventManager", "PopupManager", "ForegroundChecker", "GPSTracker",
				"ScheduleManager", "LoadingManager", "UserGuideManager"};
		for (String name : managers) {
			clear(Class.forName("com.peldevia.wei.manager." + name), "singleton");
		}
		clear(Class.forName("com.peldevia.wei.manager.UserManager"), "mUser");
		// ButterKnife turns taps back on through the main looper, which an earlier test may have left
		java.lang.reflect.Field taps = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
		taps.setAccessible(true);
		taps.set(null, true);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	private static void clear(Class<?> type, String field) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void startServer() {
		serverLog = new ByteArrayOutputStream();
		server = WeiServer.start(0, new PrintStream(serverLog, true));
		System.setProperty("wei.server", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		if (broken != null) broken.stop(0);
		System.clearProperty("wei.server");
	}

	private HttpServer broken;

	/** Points the app at a back end that answers every request with this status and body, as a failing one does. */
	protected void serverAnswers(final int status, final String body) throws Exception {
		if (broken != null) broken.stop(0);
		broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				try {
					Thread.sleep(300); // a moment later, as over a network
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(status, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		broken.start();
		System.setProperty("wei.server", "http://127.0.0.1:" + broken.getAddress().getPort());
	}

	/** Goes back from the current screen as a back press does, its exit animation ended. */
	protected void leave() {
		activity.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Points the app back at the stand-in server. */
	protected void serverBack() {
		System.setProperty("wei.server", server.baseUrl());
	}

	/** Launches the app with the first-run guide already read. */
	protected BaseActivity launch() {
		WeiUtil.savePreferences(RuntimeEnvironment.getApplication(), "user_guide", "read");
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the app's network and background work run until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				idle();
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the app's requests in flight answer. */
	protected static void settle() {
		final long end = System.currentTimeMillis() + 1000;
		waitFor("requests to answer", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected void waitForScreen(final Class<?> screen) {
		waitFor(screen.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = current();
				return f != null && screen.isInstance(f) && f.getView() != null;
			}
		});
		layout();
	}

	protected void layout() {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		idle();
	}

	/** The shown view whose tag is the row code, in the current screen. */
	protected View row(Object tag) {
		layout();
		View v = find(current().getView(), tag);
		assertNotNull("no row " + tag, v);
		return v;
	}

	protected void tap(Object tag) {
		row(tag).performClick();
		idle();
	}

	/** Types into the text field of the list row at the given position. */
	protected void type(int listId, int position, String text) {
		layout();
		ListView list = (ListView) current().getView().findViewById(listId);
		View rowView = list.getChildAt(position - list.getFirstVisiblePosition());
		EditText edit = firstShown(rowView, EditText.class);
		assertNotNull("no text field in row " + position, edit);
		edit.setText(text);
		idle();
	}

	private static View find(View v, Object tag) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (tag.equals(v.getTag())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), tag);
				if (found != null) return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T firstShown(View v, Class<T> type) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = firstShown(g.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts the window shows, in drawing order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collectTexts(v, out);
		return out;
	}

	private static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
		}
	}

	/** The last SMS code the server wrote to its log for this user. */
	protected String smsCode(String uid) {
		Matcher m = Pattern.compile("SMS " + Pattern.quote(uid) + " (\\S+)").matcher(serverLog.toString());
		String code = null;
		while (m.find()) code = m.group(1);
		assertNotNull("no SMS code for " + uid, code);
		return code;
	}

	/** Picks a country in the phone-number screen's country row, as a user does. */
	protected void pickCountry(String name) {
		waitFor("country table", new Callable<Boolean>() {
			public Boolean call() {
				return CountryCode.count(CountryCode.class, null, null) > 0;
			}
		});
		tap(SmsFragment.SMS_COUNTRY);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (name.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no country " + name);
	}

	/** Signs up a new number from the start, through every step, up to the home screen; gives the uid. */
	protected String signUp(String mobile, String name) {
		launch();
		waitForScreen(SmsFragment.class);
		pickCountry("China");
		type(R.id.splash_list, 2, mobile);
		tap(SmsFragment.SMS_SUBMIT);
		waitForScreen(SplashFragment.class);
		type(R.id.splash_list, 0, name);
		tap(SplashFragment.SPLASH_SUBMIT);
		waitForScreen(GenderFragment.class);
		tap(GenderFragment.GENDER_MALE);
		waitForScreen(AgeFragment.class);
		tap(AgeFragment.AGE_ADULT);
		waitForScreen(ConfirmFragment.class);
		String uid = "86-" + mobile;
		enterCode(smsCode(uid));
		waitForScreen(MainFragment.class);
		return uid;
	}

	protected void enterCode(String code) {
		type(R.id.splash_list, 1, code);
		tap(ConfirmFragment.CONFIRM_SUBMIT);
	}

	/** Registers and confirms a user on the server from another device; gives its session. */
	protected String registerElsewhere(String mobile, String name) throws Exception {
		Map<String, String> form = new java.util.HashMap<String, String>();
		form.put("name", name);
		form.put("deviceType", "ANDROID");
		form.put("deviceId", "other-" + mobile);
		form.put("gender", "F");
		form.put("packageName", "com.peldevia.wei");
		form.put("ageType", "ADULT");
		form.put("mobileCountryCode", "86");
		form.put("mobileNumber", mobile);
		String session = call("POST", "/v1/users", null, form).getJSONObject("device").getString("session");
		Map<String, String> code = new java.util.HashMap<String, String>();
		code.put("code", smsCode("86-" + mobile));
		call("POST", "/v1/users/86-" + mobile + "/confirm", session, code);
		return session;
	}

	/** A small photo of one colour, as PNG bytes. */
	protected static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Uploads the bytes to the server's image storage, as another device does; gives the image id. */
	protected String upload(byte[] bytes) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1/images").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(bytes);
		out.close();
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("id");
	}

	/** The bytes the server's image storage holds under the id. */
	protected byte[] image(String id) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "/v1/images/" + id).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Calls the stand-in server directly, as another device would; gives the JSON answer. */
	protected JSONObject call(String method, String path, String session, Map<String, String> form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (session != null) c.setRequestProperty("X-MGIE-AUTHENTICATION", session);
		if (form != null) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(text.isEmpty() ? "{}" : text);
	}

	protected static void installApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * The Facebook app on the host: its package, its platform activity and the provider that tells
	 * its protocol versions. The run is a debug build on a generic device, where the SDK takes the
	 * app without checking its signature.
	 */
	protected static void installFacebook() {
		installApp("com.facebook.katana");
		ShadowBuild.setBrand("generic");
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(platform);
		try {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(platform, filter);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowContentResolver.registerProviderInternal("com.facebook.katana.provider.PlatformProvider", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor versions = new MatrixCursor(new String[] {"version"});
				for (int v : new int[] {20121101, 20130502, 20130618, 20131107, 20140204, 20140324, 20140701, 20141001}) {
					versions.addRow(new Object[] {v});
				}
				return versions;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

}
