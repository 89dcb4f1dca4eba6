/*
 * Drives the web viewer under Robolectric with pages from the test server. In the first test Bob
 * sends Amy a link, and she opens it from the history panel, follows a link in the page, replies
 * by dragging the head, then goes back page by page until the home screen returns. The second test
 * opens a link answered by a service. It checks that no head is shown, and that back on the home
 * screen closes the history panel rather than leaving.
 */
package com.peldevia.wei.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldevia.wei.R;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.WebFragment;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.util.WeiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest extends ViewerTestBase {

	private WebView web() {
		return (WebView) activity.findViewById(R.id.webView);
	}

	/** The page the viewer asked for; the engine keeps it in its history, as a WebView does. */
	private String loaded() {
		// Each call adds the page to the WebView's history. Calling it once per loaded page builds
		// the back list in the order the pages were shown.
		String url = shadowOf(web()).getLastLoadedUrl();
		shadowOf(web()).pushEntryToHistory(url);
		return url;
	}

	@Test
	public void openALinkFollowAnotherReplyAndGoBackThroughThePagesAndOut() throws Exception {
		amyAndBob();
		bobIsAFriend();
		String page = server.baseUrl() + "/news/1.html", next = server.baseUrl() + "/news/2.html";
		int hid = bobSends("url", page);
		reopenApp(1);

		openFromHistory(hid);
		waitForScreen(WebFragment.class);
		assertEquals(page, loaded());
		assertEquals(page, ((TextView) activity.findViewById(R.id.urlText)).getText().toString());
		// A link tapped in the page opens in the viewer.
		assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), next));
		assertEquals(next, loaded());

		int replies = repliesToBob();
		dragHead(activity.findViewById(R.id.userHead));
		waitForBanner("Sent!");
		assertEquals(replies + 1, repliesToBob());

		// The first back steps to the earlier page and stays in the viewer.
		activity.onBackPressed();
		idle();
		assertTrue(current() instanceof WebFragment);
		assertEquals(page, web().getUrl());
		// With no earlier page left, back leaves the viewer for the home screen.
		activity.onBackPressed();
		waitForScreen(MainFragment.class);
	}

	@Test
	public void aServicesLinkOpensWithoutAHeadAndBackThenClosesTheHistoryPanel() throws Exception {
		amyAndBob();
		String page = server.baseUrl() + "/services/news";
		// Amy sends the Daily News service a link; the service answers with it.
		call("POST", "/v1/users/" + me + "/service/wei/to/0-2", WeiUtil.readPreferences(activity, "SESSION", ""),
				Collections.singletonMap("url", page));
		reopenApp(1);

		openFromHistory(2);
		waitForScreen(WebFragment.class);
		assertEquals(page, loaded());
		// A service's item is shown without the sender's head.
		assertEquals(View.GONE, activity.findViewById(R.id.userHead).getVisibility());
		activity.onBackPressed();
		waitForScreen(MainFragment.class);

		// Back on the home screen belongs to it again: it closes the history panel.
		activity.findViewById(R.id.historyBtn).performClick();
		// Main-looper time lets the panel open before back is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The flag being false shows back closed the panel, and the next check shows the home
		// screen stayed.
		assertFalse(EventManager.getInstance(activity).isShowingHistory);
		assertTrue(current() instanceof MainFragment);
	}
}
