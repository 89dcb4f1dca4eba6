/*
 * Log-in paths for a number that already has an account: registerElsewhere creates it on the
 * server and returns that other session, and enterNumber drives the app from launch through the
 * country picker and number row to the code screen. The tests check that logging in ends the other
 * session, that a replaced session brings the inactive alert, that a wrong code is refused and a
 * resent one works, that an unconfirmed log-in reopens on the code screen, and that a notification
 * start drops its extras. sms counts sent codes by scanning serverLog.
 */
package com.peldevia.wei.account;

import com.peldevia.wei.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.peldevia.wei.BaseActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ConfirmFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.util.WeiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LogInTest extends AppTestBase {
	@Test
	public void logInWithANumberRegisteredElsewhereEndsTheOtherSession() throws Exception {
		String other = registerElsewhere("13800000002", "Bea");
		enterNumber("13800000002");
		waitForScreen(ConfirmFragment.class);
		enterCode(smsCode("86-13800000002"));
		waitForScreen(MainFragment.class);

		assertEquals("Bea", UserManager.getInstance(activity).getUser().name);
		assertTrue(UserManager.getInstance(activity).isLogin());
		String path = "/v1/users/86-13800000002/check-active";
		// The same check-active path refuses the older session with ERROR.SESSION.INVALID and
		// accepts the one the app stored, so only one session stays valid.
		assertEquals("ERROR.SESSION.INVALID", call("GET", path, other, null).getString("error"));
		assertFalse(call("GET", path, WeiUtil.readPreferences(activity, "SESSION", ""), null).has("error"));
	}

	@Test
	public void theAppShowsTheInactiveAlertWhenItsSessionWasReplaced() throws Exception {
		signUp("13800000003", "Cid");
		// A second registration of the same number replaces the app's session on the server, after
		// which the alert is awaited across a pause and resume.
		registerElsewhere("13800000003", "Cid");
		controller.pause().resume();
		waitFor("inactive alert", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// A dialog that is merely the latest is not enough: it must be showing and carry
				// exactly the alert_inactive text.
				return dialog != null && dialog.isShowing()
						&& activity.getString(R.string.alert_inactive).equals(shadowOf(dialog).getMessage().toString());
			}
		});
	}

	@Test
	public void aWrongCodeIsRefusedAndAResentCodeLogsIn() throws Exception {
		registerElsewhere("13800000004", "Dan");
		enterNumber("13800000004");
		waitForScreen(ConfirmFragment.class);
		final String uid = "86-13800000004";
		// Appending 9 makes the entered code longer than the one sent, e.g. 1234 becomes 12349, so
		// it can never match.
		enterCode(smsCode(uid) + "9");
		waitFor("wrong code alert", new Callable<Boolean>() {
			public Boolean call() {
				return texts(current().getView()).contains(activity.getString(R.string.alert_code_invalid));
			}
		});
		assertTrue(current() instanceof ConfirmFragment);
		assertFalse(UserManager.getInstance(activity).isLogin());

		// The resend row waits a minute after the last code.
		final int sent = sms(uid);
		// Idling the main looper for 61 seconds moves its clock past the one-minute wait so the
		// resend row accepts the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		tap(ConfirmFragment.CONFIRM_RESEND);
		waitFor("a new code", new Callable<Boolean>() {
			public Boolean call() {
				// The resend counts only once the log holds one more SMS line for this uid than
				// before the tap.
				return sms(uid) == sent + 1;
			}
		});
		type(R.id.splash_list, 2, smsCode(uid)); // below the alert row
		tap(ConfirmFragment.CONFIRM_SUBMIT);
		waitForScreen(MainFragment.class);
		assertTrue(UserManager.getInstance(activity).isLogin());
	}

	@Test
	public void anUnconfirmedLogInResumesOnTheCodeScreenWhereBackClosesTheApp() throws Exception {
		registerElsewhere("13800000005", "Eli");
		enterNumber("13800000005");
		waitForScreen(ConfirmFragment.class);
		// Destroying the activity on the code screen leaves the log-in unconfirmed; the relaunch
		// must come back to that screen and show the number as "+86 13800000005".
		controller.pause().stop().destroy();

		launch();
		waitForScreen(ConfirmFragment.class);
		assertTrue(texts(current().getView()).contains(activity.getString(R.string.code_sent_to, "+86 13800000005")));
		// On this resumed screen back finishes the activity instead of returning to the number
		// screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aStartFromANotificationDropsTheExtrasItRead() {
		signUp("13800000006", "Ivy");
		controller.pause().stop().destroy();
		// The extras are those a notification start carries; only user and isReply are checked as
		// removed afterwards.
		Intent push = new Intent(activity, BaseActivity.class).putExtra("user", "86-13800000002")
				.putExtra("isReply", "true").putExtra("mKey", "1");
		controller = Robolectric.buildActivity(BaseActivity.class, push).setup();
		activity = controller.get();
		waitForScreen(MainFragment.class);
		int mains = 0;
		// Counting MainFragments shows the notification start did not stack a second main screen.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof MainFragment) mains++;
		assertEquals(1, mains);
		assertFalse(activity.getIntent().hasExtra("user"));
		assertFalse(activity.getIntent().hasExtra("isReply"));
	}

	private void enterNumber(String mobile) {
		launch();
		waitForScreen(SmsFragment.class);
		pickCountry("China");
		type(R.id.splash_list, 2, mobile);
		tap(SmsFragment.SMS_SUBMIT);
	}

	/** How many SMS codes the server sent to uid. */
	private int sms(String uid) {
		String log = serverLog.toString();
		int n = 0;
		// The trailing space in "SMS uid " stops a uid from matching a longer one it prefixes; the
		// search resumes one past each hit, so every occurrence counts once.
		for (int i = log.indexOf("SMS " + uid + " "); i >= 0; i = log.indexOf("SMS " + uid + " ", i + 1)) n++;
		return n;
	}
}
