/*
 * Drives the add-service screen for a newly signed-up user: each test opens the add screen from
 * the home screen, types a name into the first row of the list and taps submit. Results are
 * checked in two places. The UI is checked through the screen shown, the toast text and the submit
 * row's spinner and label. The server is checked by asking for the user's subscribed services with
 * the session kept in preferences.
 */
package com.peldevia.wei.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.AddServiceFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.util.WeiUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddServiceTest extends AppTestBase {

	@Test
	public void aKnownNameSubscribesAndTheServiceShowsOnTheHomeScreen() throws Exception {
		// The name Echo is expected to be stored on the server as service id 0-3.
		String uid = addService("Echo");

		waitForScreen(MainFragment.class);
		// The home list can fill in after the screen appears, so the texts are laid out and read
		// again on each poll until Echo is among them.
		waitFor("Echo on the home screen", new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return texts(current().getView()).contains("Echo");
			}
		});
		JSONArray services = subscribed(uid);
		assertEquals(1, services.length());
		assertEquals("0-3", services.getJSONObject(0).getString("service_id"));
	}

	@Test
	public void aNameWithASpaceReachesTheServer() throws Exception {
		final String uid = addService("daily news");

		// Waits until exactly one subscription exists, then checks the name with a space resolved
		// to id 0-2.
		waitFor("the subscription", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return subscribed(uid).length() == 1;
			}
		});
		assertEquals("0-2", subscribed(uid).getJSONObject(0).getString("service_id"));
	}

	@Test
	public void anUnknownNameIsToldAndTheSpinnerStops() throws Exception {
		String uid = addService("Nosuch");
		assertRefused();
		assertEquals(0, subscribed(uid).length());

		// an answer that names no service is told the same way
		ShadowToast.reset();
		// A 200 reply whose service is null must give the same toast and spinner reset as the
		// unknown-name reply.
		serverAnswers(200, "{\"service\":null}");
		tap(AddServiceFragment.ADD_SUBMIT);
		assertRefused();

		// leaving before the refusal comes is fine
		serverAnswers(404, "{}");
		// The click starts the request and the screen is left before the 404 is handled; settle
		// lets it arrive, and the home screen must still be current afterwards.
		row(AddServiceFragment.ADD_SUBMIT).performClick();
		leave();
		settle();
		assertTrue(current() instanceof MainFragment);
	}

	/**
	 * Waits for the "Service not found" toast, then checks the app stayed on the add screen and
	 * the submit row's loading spinner is hidden and its label shown again.
	 */
	private void assertRefused() {
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "Service not found".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(current() instanceof AddServiceFragment);
		View submit = row(AddServiceFragment.ADD_SUBMIT);
		assertEquals(View.GONE, submit.findViewById(R.id.loadingV).getVisibility());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.headerText).getVisibility());
	}

	/**
	 * Every call signs up the same number, and the returned uid is what the server queries use;
	 * the name goes into row 0 of the screen's list.
	 */
	private String addService(String name) {
		String uid = signUp("13800000021", "Amy");
		tap(MainFragment.ACT_ADD_SERVICE);
		waitForScreen(AddServiceFragment.class);
		type(R.id.splash_list, 0, name);
		tap(AddServiceFragment.ADD_SUBMIT);
		return uid;
	}

	private JSONArray subscribed(String uid) throws Exception {
		String session = WeiUtil.readPreferences(RuntimeEnvironment.getApplication(), "SESSION", "");
		return call("GET", "/v1/users/" + uid + "/subscribed", session, null).getJSONArray("services");
	}
}
