/*
 * Exercises the service index screen: paging on scroll, pull-to-refresh, search, the subscribe
 * toggle and opening a service's page. The Config qualifier fixes the window size, so six rows
 * fill the list and drag(-300) reaches its end. Row names are read from the adapter items, not
 * from the views, so rows scrolled out of sight still count. Drags are sent as raw touch events
 * through the window's decor view, so the real ListView and SwipeRefreshLayout handle them.
 * Subscriptions are checked both on the row's button selection and on the server.
 */
package com.peldevia.wei.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevia.wei.AppTestBase;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.WebFragment;
import com.peldevia.wei.fragment.WeiServiceIndexFragment;
import com.peldevia.wei.model.WeiServicePojo;
import com.peldevia.wei.util.WeiUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A phone-sized window, so that six services fill it and a drag scrolls to the end. */
@Config(qualifiers = "w320dp-h470dp")
@RunWith(RobolectricTestRunner.class)
public class ServiceIndexTest extends AppTestBase {

	@Test
	public void theIndexPagesOnScrollAndRefreshesOnPull() throws Exception {
		openIndex();
		waitForRows(6);
		// The first page holds six services, in the order the server gives them.
		assertEquals(Arrays.asList("天气", "Daily News", "Echo", "笑话", "Quotes", "Movies"), names());

		// Dragging towards the end loads the next page, whose only item, Recipes, becomes the
		// seventh row.
		drag(-300);
		waitForRows(7);
		assertEquals("Recipes", names().get(6));

		// Pulling down from the top refreshes to the first page only; settle and the recount make
		// sure no later load adds rows back.
		drag(300);
		waitForRows(6);
		settle();
		assertEquals(6, names().size());
	}

	@Test
	public void aSearchShowsOnlyTheMatchingServicesAndKeepsThem() throws Exception {
		openIndex();
		waitForRows(6);

		// The search for "news" leaves one row.
		search("news");
		assertEquals(Arrays.asList("Daily News"), names());

		// Neither scrolling to the end nor pulling to refresh may bring back the full index while
		// a search result is shown.
		drag(-300);
		settle();
		assertEquals(Arrays.asList("Daily News"), names());
		drag(300);
		settle();
		assertEquals(Arrays.asList("Daily News"), names());
	}

	@Test
	public void aChineseKeywordReachesTheServer() {
		openIndex();
		waitForRows(6);

		// The non-ASCII keyword has to reach the server intact for the one matching row to come
		// back.
		search("笑话");
		assertEquals(Arrays.asList("笑话"), names());
	}

	@Test
	public void subscribingAndUnsubscribingIsStoredAndTheHomeListFollows() throws Exception {
		final String uid = openIndex();
		waitForRows(6);

		// The click must store the subscription on the server, and only then is the button's
		// selected state checked.
		rowOf("Echo").findViewById(R.id.subscribeBtn).performClick();
		waitFor("server subscription", subscribed(uid, true));
		assertTrue(rowOf("Echo").findViewById(R.id.subscribeBtn).isSelected());

		activity.onBackPressed();
		waitForScreen(MainFragment.class);
		waitFor("Echo on the home screen", homeShows("Echo", true));

		// Reopening the index reloads it, so the selected button here comes from the stored
		// subscription.
		tap(MainFragment.WEI_INDEX);
		waitForScreen(WeiServiceIndexFragment.class);
		waitForRows(6);
		assertTrue(rowOf("Echo").findViewById(R.id.subscribeBtn).isSelected());
		rowOf("Echo").findViewById(R.id.subscribeBtn).performClick();
		waitFor("server unsubscription", subscribed(uid, false));
		assertFalse(rowOf("Echo").findViewById(R.id.subscribeBtn).isSelected());

		activity.onBackPressed();
		waitForScreen(MainFragment.class);
		waitFor("Echo gone from the home screen", homeShows("Echo", false));
	}

	@Test
	public void tappingAServiceOpensItsGreetingPage() {
		openIndex();
		waitForRows(6);

		// The row's front view takes the tap that opens the service's page.
		rowOf("Daily News").findViewById(R.id.front).performClick();
		waitForScreen(WebFragment.class);
		WebView web = firstShown(current().getView(), WebView.class);
		assertEquals("https://www.sample.example/services/news", shadowOf(web).getLastLoadedUrl());

		// back on the index, it lists its first page again
		activity.onBackPressed();
		waitForScreen(WeiServiceIndexFragment.class);
		waitForRows(6);
		assertEquals("天气", names().get(0));
	}

	private String openIndex() {
		String uid = signUp("13800000011", "Amy");
		tap(MainFragment.WEI_INDEX);
		waitForScreen(WeiServiceIndexFragment.class);
		return uid;
	}

	private ListView list() {
		return (ListView) current().getView().findViewById(R.id.splash_list);
	}

	/** The names of the services in the list, top to bottom. */
	private List<String> names() {
		layout();
		List<String> out = new ArrayList<String>();
		ListView list = list();
		// getItemAtPosition reads from the adapter, so every item is listed, including rows not on
		// screen.
		for (int i = 0; i < list.getCount(); i++) out.add(((WeiServicePojo) list.getItemAtPosition(i)).serviceName);
		return out;
	}

	/** The shown row of the service. */
	private View rowOf(String name) {
		ListView list = list();
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible one. For example, Echo at position 2 with position 0 first visible
		// is child 2. A name not listed gives indexOf -1, a negative index, and a null row that
		// the next assertion reports.
		View row = list.getChildAt(names().indexOf(name) - list.getFirstVisiblePosition());
		assertTrue("no row " + name, row != null);
		// Guards against a recycled view that shows another service.
		assertEquals(name, ((TextView) row.findViewById(R.id.headerText)).getText().toString());
		return row;
	}

	/** Types the keyword into the search field and searches. */
	private void search(String keyword) {
		EditText search = (EditText) current().getView().findViewById(R.id.searchText);
		search.setText(keyword);
		// Sends the keyboard's search action, as the search key would, so the field's editor
		// action handling runs.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	private void waitForRows(final int n) {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return names().size() == n;
			}
		});
	}

	/** A finger drag over the list: dy < 0 scrolls towards the end, dy > 0 pulls down from the top. */
	private void drag(int dy) throws Exception {
		layout();
		View list = list();
		int[] at = new int[2];
		list.getLocationInWindow(at);
		float x = at[0] + list.getWidth() / 2f;
		// The drag starts 50 px inside the edge it moves away from. For dy = -300 it starts 50 px
		// above the list's bottom and ends 350 px above it. For dy = 300 it starts 50 px below the
		// top and ends 350 px below it.
		float y = dy < 0 ? at[1] + list.getHeight() - 50 : at[1] + 50;
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 100 ms apart, each add a tenth of dy.
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		// the finger rests before it lifts, so the list stops where it is (no fling)
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Lets the scroll or refresh work run, then finishes a refresh animation if one was
		// started.
		idle();
		endRefreshAnimation();
	}

	/**
	 * The pull leaves the refresh spinner animating to its place; on a device the end of that view
	 * animation calls the refresh listener. Robolectric steps view animations without ending them
	 * on the view, so this plays that part.
	 */
	private void endRefreshAnimation() throws Exception {
		SwipeRefreshLayout layout = (SwipeRefreshLayout) current().getView().findViewById(R.id.swipe_container);
		// Only a pull that set the layout refreshing has an animation to end.
		if (!layout.isRefreshing()) return;
		// onAnimationEnd is a protected method of View, so it is reached through reflection.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Every child except the list, that is the refresh spinner's view, is told its
			// animation ended.
			if (layout.getChildAt(i) != list()) end.invoke(layout.getChildAt(i));
		}
		idle();
	}

	/**
	 * Whatever the name in use, it looks only for Echo by service_name. It is true once Echo's
	 * presence on the server matches on, and |= keeps found true once any entry matches.
	 */
	private Callable<Boolean> subscribed(final String uid, final boolean on) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String session = WeiUtil.readPreferences(RuntimeEnvironment.getApplication(), "SESSION", "");
				JSONArray services = ServiceIndexTest.this.call("GET", "/v1/users/" + uid + "/subscribed", session, null).getJSONArray("services");
				boolean found = false;
				for (int i = 0; i < services.length(); i++) found |= services.getJSONObject(i).getString("service_name").equals("Echo");
				return found == on;
			}
		};
	}

	private Callable<Boolean> homeShows(final String name, final boolean shown) {
		return new Callable<Boolean>() {
			public Boolean call() {
				layout();
				// True once the home screen's texts show the name, or stop showing it, as wanted.
				return texts(current().getView()).contains(name) == shown;
			}
		};
	}
}
