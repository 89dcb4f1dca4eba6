/*
 * Drives the menu's change-number flow for a signed-up user and then checks, in the app's stored
 * preferences, in UserManager and on the server through call, that the account now lives under the
 * new id. Each waitForScreen gates the next tap, so the steps only work in this order.
 */
package com.peldevia.wei.account;

import com.peldevia.wei.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ConfirmFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.MenuFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.util.WeiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeNumberTest extends AppTestBase {
	@Test
	public void changeMyNumberRunsTheAppAsTheNewNumber() throws Exception {
		signUp("13800000005", "Eve");
		openMenu();
		tap(MenuFragment.EDIT_PHONE);
		// The edit-phone row raises a dialog; its positive button leads on to the number screen,
		// and idle() runs the click's posted work before that screen is awaited.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitForScreen(SmsFragment.class);
		// Row 2 of the list is the number row here, as in LogInTest.
		type(R.id.splash_list, 2, "13900000006");
		tap(SmsFragment.SMS_SUBMIT);
		waitForScreen(ConfirmFragment.class);
		// The server keys codes by country code, dash and number, so 13900000006 under 86 is
		// "86-13900000006".
		enterCode(smsCode("86-13900000006"));
		waitForScreen(MainFragment.class);

		// The session is read after the new number is confirmed; the server must accept it for the
		// new id, the name Eve must have moved with the account, and the old id must now answer
		// with an error.
		String session = WeiUtil.readPreferences(activity, "SESSION", "");
		assertEquals("86-13900000006", WeiUtil.readPreferences(activity, "USERID", ""));
		assertEquals("86-13900000006", UserManager.getInstance(activity).getUser().userId);
		assertFalse(call("GET", "/v1/users/86-13900000006/check-active", session, null).has("error"));
		assertEquals("Eve", call("GET", "/v1/users/86-13900000006", null, null).getJSONObject("user").getString("name"));
		assertTrue(call("GET", "/v1/users/86-13800000005", null, null).has("error"));
	}

	/**
	 * Opens the menu through the current screen's more button and waits until the menu is showing.
	 */
	private void openMenu() {
		current().getView().findViewById(R.id.moreBtn).performClick();
		waitForScreen(MenuFragment.class);
	}
}
