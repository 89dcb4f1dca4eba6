package com.peldevia.wei.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peldevia.wei.ForwardActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest extends ViewerTestBase {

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

	/** Drags the pager sideways by dx, slowly, and lets it settle. */
	private void swipe(int dx) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		int from = dx < 0 ? 420 : 60;
		long down = SystemClock.uptimeMillis(), t = down;
		pager.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, from, 500, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, t += 50, MotionEvent.ACTION_MOVE, from + dx * i / 8, 500, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, t + 50, MotionEvent.ACTION_UP, from + dx, 500, 0));
		// The pager settles on the page as it draws its scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		idle();
	}

	private void like(final String label) {
		// The shown record's own reply lands first, so it cannot overwrite the like's answer.
		settle();
		activity.findViewById(R.id.likeBtn).performClick();
		waitFor("like label " + label, new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.likeCountLbl)).getText().toString().equals(label);
			}
		});
	}

	/** The photo's like count on the server. */
	private int likes(int hid) throws Exception {
		return call("GET", "/v1/users/" + me + "/histories/" + hid, WeiUtil.readPreferences(activity, "SESSION", ""), null)
				.getInt("like_count");
	}

	/** Taps the save/share button and then the dialog's button. */
	private void choose(int button) {
		activity.findViewById(R.id.dlBtn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** The image's colour, each channel rounded to full or none (JPEG shifts them a little). */
	private static int color(byte[] image) {
		Bitmap b = BitmapFactory.decodeByteArray(image, 0, image.length);
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.rgb(full(Color.red(c)), full(Color.green(c)), full(Color.blue(c)));
	}

	private static int full(int channel) {
		return channel > 127 ? 255 : 0;
	}

	/** Bob sends Amy a red photo, then a green one, which the viewer shows first; gives their ids. */
	private int[] redThenGreen() throws Exception {
		amyAndBob();
		int red = bobSends("image", upload(png(Color.RED)));
		// The server stamps weis to the second, and the viewer orders photos by that stamp.
		Thread.sleep(1100);
		int green = bobSends("image", upload(png(Color.GREEN)));
		reopenApp(2);
		return new int[] { red, green };
	}

	@Test
	public void viewSwipeLikeSaveForwardShareAndReplyToAPhoto() throws Exception {
		int[] photos = redThenGreen();
		int red = photos[0], green = photos[1];

		openFromHistory(red);
		waitForScreen(ImageFragment.class);
		waitForPhoto(Color.RED);
		swipe(340);
		waitForPhoto(Color.GREEN);

		like("1 likes");
		assertEquals(1, likes(green));
		like("0 likes");
		assertEquals(0, likes(green));

		// the photo cannot be fetched: no empty file is left in the gallery or scanned
		final File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Wei");
		serverAnswers(404, "{}");
		choose(R.id.saveImageBtn);
		settle();
		assertEquals(0, gallery.listFiles().length);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		serverBack();

		choose(R.id.saveImageBtn);
		waitFor("saved photo", new Callable<Boolean>() {
			public Boolean call() {
				return "Photo saved to the gallery".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(Color.GREEN, color(Files.readAllBytes(gallery.listFiles()[0].toPath())));
		assertEquals(java.util.Collections.singleton(gallery.listFiles()[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());

		choose(R.id.contactBtn);
		Intent forward = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
		assertEquals("" + green, forward.getStringExtra("hid"));

		// The photo goes to the media store, which numbers it 1 (the test's first); its bytes are
		// kept here.
		ByteArrayOutputStream shared = new ByteArrayOutputStream();
		Uri sharedUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		shadowOf(activity.getContentResolver()).registerOutputStream(sharedUri, shared);
		choose(R.id.intentBtn);
		waitFor("share", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(sharedUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(Color.GREEN, color(shared.toByteArray()));

		int replies = repliesToBob();
		dragHead(activity.findViewById(R.id.userHead));
		waitForBanner("Sent!");
		assertEquals(replies + 1, repliesToBob());
	}

	@Test
	public void aBannerForAnotherPhotoSwitchesTheViewerToItAndLikeActsOnIt() throws Exception {
		int[] photos = redThenGreen();
		int red = photos[0], green = photos[1];
		openFromHistory(red);
		waitForScreen(ImageFragment.class);
		waitForPhoto(Color.RED);

		openFromBanner(green);
		waitForPhoto(Color.GREEN);
		like("1 likes");
		assertEquals(1, likes(green));
		assertEquals(0, likes(red));
	}
}
