/*
 * Stand-in for com.baidu.mapapi.search.route.DrivingRouteLine of the Baidu Map SDK, which no
 * registry serves. A driving route found by RoutePlanSearch.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class DrivingRouteLine extends RouteLine {

	DrivingRouteLine(LatLng starting, LatLng terminal) {
		super(starting, terminal);
	}
}
