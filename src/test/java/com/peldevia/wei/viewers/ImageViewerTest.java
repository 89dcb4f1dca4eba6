package com.peldevia.wei.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peldevia.wei.ForwardActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.view.ZoomableImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest extends ViewerTestBase {

	private static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The colour of the photo on screen, once loaded; 0 while none. */
	private int shownColor() {
		layout();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() != pager.getScrollX()) continue;
			Drawable d = ((ZoomableImageView) page.findViewById(R.id.imageViewerIv)).getDrawable();
			if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			}
		}
		return 0;
	}

	private void waitForPhoto(final int color) {
		waitFor("photo " + Integer.toHexString(color), new Callable<Boolean>() {
			public Boolean call() {
				return shownColor() == color;
			}
		});
	}

	private void swipeLeft() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		long down = SystemClock.uptimeMillis(), t = down;
		pager.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 400, 500, 0));
		for (int x = 380; x >= 60; x -= 40) {
			t += 50;
			pager.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, 500, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, t + 50, MotionEvent.ACTION_UP, 60, 500, 0));
		// The pager settles on the page as it draws its scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		idle();
	}

	private String likeLabel() {
		return ((TextView) activity.findViewById(R.id.likeCountLbl)).getText().toString();
	}

	@Test
	public void viewSwipeLikeSaveForwardShareAndReplyToAPhoto() throws Exception {
		amyAndBob();
		String red = upload(png(Color.RED));
		String green = upload(png(Color.GREEN));
		int first = bobSends("image", red);
		int second = bobSends("image", green);
		reopenApp(2);

		openFromHistory(second);
		waitForPhoto(Color.GREEN);
		System.out.println("ORDER " + ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
		swipeLeft();
		waitForPhoto(Color.RED);

		activity.findViewById(R.id.likeBtn).performClick();
		waitFor("like label", new Callable<Boolean>() {
			public Boolean call() {
				return likeLabel().equals("1 likes");
			}
		});
		System.out.println("H " + call("GET", "/v1/users/" + me + "/histories/" + first, com.peldevia.wei.util.WeiUtil.readPreferences(activity, "SESSION", ""), null));
		activity.findViewById(R.id.likeBtn).performClick();
		waitFor("unlike label", new Callable<Boolean>() {
			public Boolean call() {
				return likeLabel().equals("0 likes");
			}
		});
		System.out.println("H2 " + call("GET", "/v1/users/" + me + "/histories/" + first, com.peldevia.wei.util.WeiUtil.readPreferences(activity, "SESSION", ""), null));

		activity.findViewById(R.id.dlBtn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.saveImageBtn).performClick();
		final File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Wei");
		waitFor("saved", new Callable<Boolean>() {
			public Boolean call() {
				File[] f = dir.listFiles();
				return f != null && f.length == 1 && f[0].length() > 0 && "Photo saved to the gallery".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
		byte[] sb = java.nio.file.Files.readAllBytes(dir.listFiles()[0].toPath()); Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(sb, 0, sb.length);
		System.out.println("SAVED " + saved.getWidth() + " " + Integer.toHexString(saved.getPixel(1, 1)));

		activity.findViewById(R.id.dlBtn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.contactBtn).performClick();
		idle();
		Intent fwd = shadowOf(activity).getNextStartedActivity();
		System.out.println("FWD " + fwd + " " + fwd.getStringExtra("hid"));

		activity.findViewById(R.id.dlBtn).performClick();
		idle();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShadowDialog.getLatestDialog().findViewById(R.id.intentBtn).performClick();
		waitFor("share", new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(activity).peekNextStartedActivity();
				return i != null;
			}
		});
		Intent share = shadowOf(activity).getNextStartedActivity();
		System.out.println("SHARE " + share + " " + share.getExtras());

		System.out.println("REPLIES " + repliesToBob());
		dragHead(activity.findViewById(R.id.userHead));
		waitForBanner("Sent!");
		System.out.println("REPLIES " + repliesToBob());
	}
}
