/*
 * Checks the first-run guide: the launcher BaseActivity hands off to GuideActivity, the button on
 * the last of its six pages stores "read" under user_guide and reopens BaseActivity on the phone
 * screen, and a later start skips the guide. A second test builds the guide under several locale
 * qualifiers and compares the resource behind the first page's image. page() lays the window out
 * at a fixed 480x800 so the pager has made its fragments' views, instead of idling the main
 * looper.
 */
package com.peldevia.wei.account;

import com.nineoldandroids.animation.ValueAnimator;
import com.peldevia.wei.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.peldevia.wei.BaseActivity;
import com.peldevia.wei.GuideActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.util.WeiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppTestBase {
	/** The start path: a first run shows the guide, and finishing it opens the phone-number screen. */
	@Test
	public void firstRunShowsTheGuideAndItsButtonLeadsToThePhoneScreen() {
		// The count is taken before the guide starts, so the later check compares against whatever
		// was already running and shows only that the guide's own animations stopped.
		int animations = ValueAnimator.getCurrentAnimationsCount();
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		// The controller is kept so the finished guide can be taken through pause, stop and
		// destroy, which ends its animations.
		ActivityController<GuideActivity> guideController = Robolectric.buildActivity(GuideActivity.class, next).setup();
		GuideActivity guide = guideController.get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePager);
		assertEquals(6, pager.getAdapter().getCount());
		// Position 5 is the last of the six pages (0 to 5), the one holding touchBtn.
		pager.setCurrentItem(5);
		View page = page(guide, 5);
		page.findViewById(R.id.touchBtn).performClick();

		assertEquals("read", WeiUtil.readPreferences(guide, "user_guide", ""));
		assertTrue(guide.isFinishing());
		guideController.pause().stop().destroy();
		// The finished guide has started BaseActivity again, which is built next with that intent.
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
		// Assigning the inherited activity field is what lets waitForScreen look at this new
		// BaseActivity.
		activity = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
		waitForScreen(SmsFragment.class);
		// the guide's endless button animations end with it
		assertEquals(animations, ValueAnimator.getCurrentAnimationsCount());

		// A later start skips the guide.
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// With user_guide now "read", BaseActivity starts no further activity and shows the phone
		// screen itself.
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitForScreen(SmsFragment.class);
	}

	@Test
	public void guideImagesFollowTheLanguage() {
		// Each case pairs a qualifier with the drawable expected on page 0: Taiwan and Hong Kong
		// Chinese both get the tw image, mainland Chinese the cn image, and French the en one.
		String[][] cases = {{"zh-rTW", "ug_p1_tw"}, {"zh-rHK", "ug_p1_tw"}, {"zh-rCN", "ug_p1_cn"}, {"fr-rFR", "ug_p1_en"}};
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			ActivityController<GuideActivity> built = Robolectric.buildActivity(GuideActivity.class).setup();
			GuideActivity guide = built.get();
			ImageView image = (ImageView) page(guide, 0).findViewById(R.id.userGuideImg);
			int expected = guide.getResources().getIdentifier(c[1], "drawable", guide.getPackageName());
			// The qualifier is the assertion message, so a failure names the locale that picked
			// the wrong image.
			assertEquals(c[0], expected, shadowOf(image.getDrawable()).getCreatedFromResId());
			// Each guide is destroyed before the next qualifier so its animations do not keep
			// running into the next case.
			built.pause().stop().destroy();
		}
	}

	/**
	 * The guide page at the position, laid out as on screen. No idling while the guide shows: its
	 * endless button animations ask for a new frame on every step.
	 */
	private static View page(GuideActivity guide, int position) {
		View root = guide.getWindow().getDecorView();
		// Measuring and laying out by hand replaces an idle, which would never settle while the
		// guide's animations keep asking for frames.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// FragmentPagerAdapter tags each page fragment "android:switcher:" plus pager id plus
		// position, so the page is looked up by that tag.
		return guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.guidePager + ":" + position).getView();
	}
}
