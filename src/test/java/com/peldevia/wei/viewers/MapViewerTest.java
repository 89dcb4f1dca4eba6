/*
 * Drives the map viewer as a user would, under Robolectric, against the test server. Each test
 * gives the device a GPS fix, has Bob send Amy a location wei, reopens the app so the history
 * syncs, and opens the item from the history panel or the banner. The tests then check the info
 * bubble's name and distance, the route drawn and removed by tapping the bubble, recentring on a
 * new fix, and replying by dragging the head. The helpers poll through waitFor, and a later fix
 * replaces an earlier one because each carries a newer time.
 */
package com.peldevia.wei.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.peldevia.wei.R;
import com.peldevia.wei.fragment.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapViewerTest extends ViewerTestBase {
	/**
	 * Each fix advances this by one second, so every simulated fix is newer than the last.
	 * LocationClient delivers the newest last known fix by time, so a second call moves the
	 * device.
	 */
	private long fixTime = System.currentTimeMillis();

	/** The device's GPS fix, with location permission granted. */
	private void myFixAt(double lat, double lng) {
		// Permission is granted on every call, before the fix is set, so the app's location reads
		// are allowed whichever call comes first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A GPS_PROVIDER fix is reported by BDLocation as TypeGpsLocation, with the accuracy as
		// its radius.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(5);
		fix.setTime(fixTime += 1000);
		shadowOf(lm).simulateLocation(fix);
	}

	/** The map the viewer shows. */
	private MapView map() {
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.mapHolder);
		// Exactly one map must sit in the holder, so a second map added on resume fails here. The
		// first test relies on this as its last check.
		assertEquals(1, holder.getChildCount());
		return (MapView) holder.getChildAt(0);
	}

	/** Waits for the info window over the shared place; gives its texts. */
	private List<String> waitForBubble() {
		waitFor("bubble", new Callable<Boolean>() {
			public Boolean call() {
				// distanceTv exists only while the bubble is shown, and its parent is the bubble
				// itself.
				return activity.findViewById(R.id.distanceTv) != null;
			}
		});
		return texts(bubble());
	}

	private View bubble() {
		return (View) activity.findViewById(R.id.distanceTv).getParent();
	}

	/** The route line drawn on the map, or null. */
	private Polyline route() {
		MapView map = map();
		for (int i = 0; i < map.getChildCount(); i++) {
			// The route is found as the first child view of the map whose tag is a Polyline.
			if (map.getChildAt(i).getTag() instanceof Polyline) return (Polyline) map.getChildAt(i).getTag();
		}
		return null;
	}

	private Polyline waitForRoute() {
		waitFor("route", new Callable<Boolean>() {
			public Boolean call() {
				return route() != null;
			}
		});
		return route();
	}

	private static void assertAt(double lat, double lng, LatLng p) {
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}

	@Test
	public void seeTheSharedPlaceWithDistanceAndWalkingRouteRecentreAndReply() throws Exception {
		myFixAt(39.9050, 116.4000);
		amyAndBob();
		bobIsAFriend();
		// The place is sent as "lat,lng" text.
		int hid = bobSends("location", "39.9100,116.4000");
		reopenApp(1);

		openFromHistory(hid);
		waitForScreen(MapFragment.class);
		List<String> bubble = waitForBubble();
		assertEquals("Bob", bubble.get(0));
		// 39.9100 minus 39.9050 is 0.005 degrees of latitude, about 555.97 m on a sphere of radius
		// 6371 km. The pattern accepts 555 or 556 with two decimals to allow for the distance
		// formula's rounding.
		assertTrue(bubble.get(1), bubble.get(1).matches("55[56]\\.\\d\\d m away"));
		// The map opens centred on the shared place, not on the device.
		assertAt(39.9100, 116.4000, map().getMap().getMapStatus().target);

		bubble().performClick();
		Polyline route = waitForRoute();
		// A near place gets a walking route, told apart by the overlay's line colour.
		assertEquals(new WalkingRouteOverlay(null).getLineColor(), route.getColor());
		// The route's points run from the device fix to the shared place.
		assertAt(39.9050, 116.4000, route.getPoints().get(0));
		assertAt(39.9100, 116.4000, route.getPoints().get(1));
		// A second tap on the bubble takes the route away.
		bubble().performClick();
		idle();
		assertNull(route());

		// The compass button recentres the map on the device's newest fix, not on the shared
		// place.
		myFixAt(39.9000, 116.4100);
		activity.findViewById(R.id.compassBtn).performClick();
		waitFor("map on my new fix", new Callable<Boolean>() {
			public Boolean call() {
				LatLng c = map().getMap().getMapStatus().target;
				return c.latitude == 39.9000 && c.longitude == 116.4100;
			}
		});

		int replies = repliesToBob();
		dragHead(activity.findViewById(R.id.userHead));
		waitForBanner("Sent!");
		assertEquals(replies + 1, repliesToBob());

		// back from another app, one map still
		controller.pause().resume();
		idle();
		map();
	}

	@Test
	public void aFarPlaceIsInKmWithADrivingRouteAndAStrangersPlaceOpensWithoutAHead() throws Exception {
		myFixAt(39.9050, 116.4000);
		amyAndBob();
		int hid = bobSends("location", "39.9500,116.4000");
		reopenApp(1);

		openFromHistory(hid);
		waitForScreen(MapFragment.class);
		// 0.045 degrees north is about 5.004 km, shown in km with two decimals.
		assertEquals("5.00 km away", waitForBubble().get(1));
		// Bob is not among Amy's friends in this test, so the viewer opened from history has no
		// head to reply with.
		assertEquals(View.GONE, activity.findViewById(R.id.userHead).getVisibility());
		bubble().performClick();
		// A far place gets a driving route instead, again told apart by line colour.
		assertEquals(new DrivingRouteOverlay(null).getLineColor(), waitForRoute().getColor());

		// From the banner the sender comes with the item, so the head is there to reply.
		activity.onBackPressed();
		idle();
		openFromBanner(hid);
		waitForScreen(MapFragment.class);
		waitForBubble();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.userHead).getVisibility());
	}
}
