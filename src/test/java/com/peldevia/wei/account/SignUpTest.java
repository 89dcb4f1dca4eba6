package com.peldevia.wei.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.manager.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestBase {
	@Test
	public void signUpWithANewNumberEndsOnTheHomeScreen() throws Exception {
		String uid = signUp("13800000001", "Amy");

		assertEquals("86-13800000001", uid);
		assertTrue(UserManager.getInstance(activity).isLogin());
		JSONObject user = call("GET", "/v1/users/" + uid, null, null).getJSONObject("user");
		assertEquals("Amy", user.getString("name"));
	}
}
