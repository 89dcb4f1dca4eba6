/*
 * Stand-in for com.baidu.mapapi.search.route.WalkingRouteLine of the Baidu Map SDK, which no
 * registry serves. A walking route found by RoutePlanSearch.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class WalkingRouteLine extends RouteLine {

	WalkingRouteLine(LatLng starting, LatLng terminal) {
		super(starting, terminal);
	}
}
