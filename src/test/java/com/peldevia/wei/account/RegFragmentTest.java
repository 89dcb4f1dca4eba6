/*
 * Drives the registration screen, which openReg swaps into the container over the phone screen.
 * Row 0 takes the login id and row 1 the password; a taken id brings an alert row above them,
 * which moves the id to row 1. Empty fields are refused by toast before anything reaches the
 * server.
 */
package com.peldevia.wei.account;

import com.peldevia.wei.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldevia.wei.R;
import com.peldevia.wei.fragment.GenderFragment;
import com.peldevia.wei.fragment.RegFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegFragmentTest extends AppTestBase {
	@Test
	public void aTakenLoginIdShowsTheAlertRowAndAFreeOneLeadsToTheGenderStep() throws Exception {
		registerElsewhere("13800000008", "Gus");
		openReg();
		type(R.id.splash_list, 0, "86-13800000008");
		type(R.id.splash_list, 1, "secret");
		tap(RegFragment.REG_SUBMIT);
		waitFor("taken alert", new Callable<Boolean>() {
			public Boolean call() {
				return texts(current().getView()).contains(activity.getString(R.string.alert_user_id_na));
			}
		});

		// With the alert row above, row 1 is now the id row, so "gus" replaces the taken id while
		// the password stays "secret".
		type(R.id.splash_list, 1, "gus"); // below the alert row
		tap(RegFragment.REG_SUBMIT);
		waitForScreen(GenderFragment.class);
		assertEquals("gus", UserManager.getInstance(activity).getUser().userId);
	}

	@Test
	public void anEmptyIdOrPasswordIsRefused() {
		openReg();
		tap(RegFragment.REG_SUBMIT);
		// An empty id is reported first; only once an id is typed does the missing password get
		// its own toast.
		assertEquals(activity.getString(R.string.alert_user_id), ShadowToast.getTextOfLatestToast());
		type(R.id.splash_list, 0, "gus");
		tap(RegFragment.REG_SUBMIT);
		assertEquals(activity.getString(R.string.alert_pw), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingBeforeTheIdCheckAnswersIsFine() {
		openReg();
		type(R.id.splash_list, 0, "gus");
		type(R.id.splash_list, 1, "secret");
		// Clicking the row directly, without waiting, leaves the id check unanswered when the
		// screen is swapped.
		row(RegFragment.REG_SUBMIT).performClick();
		// commitNow removes RegFragment at once, so the check's answer arrives during settle with
		// no registration screen to update, and the phone screen must still be current.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, SmsFragment.newInstance()).commitNow();
		settle();
		assertTrue(current() instanceof SmsFragment);
	}

	private void openReg() {
		launch();
		waitForScreen(SmsFragment.class);
		// A plain commit runs later on the main looper, so the screen is awaited rather than
		// checked right away.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, RegFragment.newInstance()).commit();
		waitForScreen(RegFragment.class);
	}
}
