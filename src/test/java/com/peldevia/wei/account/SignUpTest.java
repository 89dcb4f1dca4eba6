/*
 * Robolectric tests that drive sign-up as a user does, from launch through the SMS step (country
 * and number), the nickname step, gender and age, to the main screen. The AppTestBase helpers do
 * the driving: launch, type into a list row, tap, waitForScreen. call checks the server's record
 * of the user afterwards, and serverAnswers makes the server give a malformed answer. Along with
 * the happy path, the tests cover that login survives a restart, that malformed answers stop the
 * flow without a crash, the country picker, and the input checks on each step.
 */
package com.peldevia.wei.account;

import com.peldevia.wei.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.peldevia.wei.R;
import com.peldevia.wei.fragment.AgeFragment;
import com.peldevia.wei.fragment.GenderFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.fragment.SplashFragment;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.CountryCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestBase {
	@Test
	public void signUpWithANewNumberEndsOnTheHomeScreen() throws Exception {
		// signUp returns the uid the app ends with: the country code, a dash, then the number, as
		// the next line checks.
		String uid = signUp("13800000001", "Amy");

		assertEquals("86-13800000001", uid);
		assertTrue(UserManager.getInstance(activity).isLogin());
		// The server record must carry the name, gender and age type given in the steps, and must
		// be marked verified.
		JSONObject user = call("GET", "/v1/users/" + uid, null, null).getJSONObject("user");
		assertEquals("Amy", user.getString("name"));
		assertEquals("M", user.getString("gender"));
		assertEquals("ADULT", user.getString("age_type"));
		assertTrue(user.getBoolean("is_verified"));

		// A fresh start of the app still finds me logged in.
		controller.pause().stop().destroy();
		// launch builds a fresh activity. Reaching MainFragment with no sign-up step in between
		// shows the session was stored, not just held in memory.
		launch();
		waitForScreen(MainFragment.class);
	}

	@Test
	public void answersThatDoNotParseEndTheWaitAndTheStepsGoOn() throws Exception {
		launch();
		waitForScreen(SmsFragment.class);
		pickCountry("China");
		// On the SMS step, row 2 of splash_list holds the number field; on the nickname step, row
		// 0 holds the name field.
		type(R.id.splash_list, 2, "13800000010");
		// a user answer without its counts is told as no such user: the sign-up goes on
		serverAnswers(200, "{\"user\":{},\"counts\":[]}");
		tap(SmsFragment.SMS_SUBMIT);
		waitForScreen(SplashFragment.class);
		type(R.id.splash_list, 0, "Amy");
		tap(SplashFragment.SPLASH_SUBMIT);
		waitForScreen(GenderFragment.class);
		tap(GenderFragment.GENDER_MALE);
		waitForScreen(AgeFragment.class);
		// a sign-up answer without the session: the wait ends on the age step
		tap(AgeFragment.AGE_ADULT);
		// The latest dialog is the progress dialog of the sign-up request; polling until it is
		// hidden shows the wait ended instead of hanging on the bad answer.
		waitFor("the wait to end", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// Without a session the flow does not advance, so the age step stays current.
		assertTrue(current() instanceof AgeFragment);
	}

	@Test
	public void theCountryRowListsTheCountryTableAndShowsTheChosenCode() {
		launch();
		waitForScreen(SmsFragment.class);
		pickCountry("Japan");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// count with a null where clause counts every CountryCode row, so the picker must list the
		// whole table with no filter and no duplicates.
		assertEquals(CountryCode.count(CountryCode.class, null, null), dialog.getListView().getAdapter().getCount());
		assertTrue(texts(row(SmsFragment.SMS_COUNTRY)).contains("81"));
		// Picking a country writes its code onto the current user as well as into the row's text.
		assertEquals("81", UserManager.getInstance(activity).getUser().countryCode);
	}

	@Test
	public void anEmptyNumberAndAnEmptyOrTooLongNicknameAreRefused() {
		launch();
		waitForScreen(SmsFragment.class);
		pickCountry("China");
		tap(SmsFragment.SMS_SUBMIT);
		// With no number typed, submit only toasts; the next wait confirms the screen did not
		// change.
		assertEquals(activity.getString(R.string.alert_input_phone), ShadowToast.getTextOfLatestToast());
		waitForScreen(SmsFragment.class);

		type(R.id.splash_list, 2, "13800000009");
		tap(SmsFragment.SMS_SUBMIT);
		waitForScreen(SplashFragment.class);
		tap(SplashFragment.SPLASH_SUBMIT);
		assertEquals(activity.getString(R.string.alert_input_name), ShadowToast.getTextOfLatestToast());

		// Eleven Chinese characters are 33 UTF-8 bytes: refused although only 11 characters.
		ShadowToast.reset();
		type(R.id.splash_list, 0, "一二三四五六七八九十一");
		tap(SplashFragment.SPLASH_SUBMIT);
		assertEquals(activity.getString(R.string.alert_input_name), ShadowToast.getTextOfLatestToast());
		waitForScreen(SplashFragment.class);

		// Ten of the same 3-byte characters make 30 bytes, which is accepted, so the limit lies
		// from 30 up to 32 bytes.
		type(R.id.splash_list, 0, "一二三四五六七八九十");
		tap(SplashFragment.SPLASH_SUBMIT);
		waitForScreen(GenderFragment.class);
	}
}
