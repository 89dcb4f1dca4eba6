package com.peldevia.wei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import weiserver.WeiServer;

/**
 * The start, as a user starts the app: runs the stand-in server on this machine, launches the
 * launcher activity under Robolectric pointed at it (following the activities it opens), prints the
 * texts the screen shows and saves a picture of it to target/start.png.
 * Run: mvn -q test -Dtest=Start (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		WeiServer server = WeiServer.start(Integer.getInteger("port", 0), System.out);
		System.setProperty("wei.server", server.baseUrl());
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity shown = null;
			while (intent != null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				shown = Robolectric.buildActivity(type, intent).setup().get();
				settle();
				intent = shadowOf(shown).getNextStartedActivity();
			}
			View screen = shown.getWindow().getDecorView();
			System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
			for (String text : AppTestBase.texts(screen)) System.out.println(text);
			printDescriptions(screen);
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== picture: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** What the shown pictures and buttons say they are, e.g. "[Start]". */
	private static void printDescriptions(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getContentDescription() != null) System.out.println("[" + v.getContentDescription() + "]");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printDescriptions(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Lets the app's first network answers and background work arrive. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
