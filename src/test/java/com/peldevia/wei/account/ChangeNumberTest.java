package com.peldevia.wei.account;

import com.peldevia.wei.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ConfirmFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.MenuFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.fragment.SplashFragment;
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
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitForScreen(SmsFragment.class);
		type(R.id.splash_list, 2, "13900000006");
		tap(SmsFragment.SMS_SUBMIT);
		waitForScreen(ConfirmFragment.class);
		enterCode(smsCode("86-13900000006"));
		waitForScreen(MainFragment.class);

		String session = WeiUtil.readPreferences(activity, "SESSION", "");
		assertEquals("86-13900000006", WeiUtil.readPreferences(activity, "USERID", ""));
		assertEquals("86-13900000006", UserManager.getInstance(activity).getUser().userId);
		assertFalse(call("GET", "/v1/users/86-13900000006/check-active", session, null).has("error"));
		assertEquals("Eve", call("GET", "/v1/users/86-13900000006", null, null).getJSONObject("user").getString("name"));
		assertTrue(call("GET", "/v1/users/86-13800000005", null, null).has("error"));
	}

	@Test
	public void logOutLeavesNoLoginAndNoSession() {
		signUp("13800000007", "Fay");
		openMenu();
		// The menu's log-out handler; the menu lists no row for it (MenuFragment.ACT_LOGOUT = 1009).
		View logout = new View(activity);
		logout.setTag(1009);
		((MenuFragment) current()).onClick(logout);
		waitForScreen(SplashFragment.class);

		assertFalse(UserManager.getInstance(activity).isLogin());
		assertEquals("", WeiUtil.readPreferences(activity, "SESSION", ""));
		controller.pause().stop().destroy();
		launch();
		waitForScreen(SmsFragment.class);
	}

	private void openMenu() {
		current().getView().findViewById(R.id.moreBtn).performClick();
		waitForScreen(MenuFragment.class);
	}
}
