/*
 * Stand-in for com.baidu.mapapi.search.route.DrivingRouteResult of the Baidu Map SDK, which no
 * registry serves. The answer to RoutePlanSearch.drivingSearch.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class DrivingRouteResult extends SearchResult {

	private final List<DrivingRouteLine> mRouteLines;

	DrivingRouteResult(List<DrivingRouteLine> routeLines) {
		error = ERRORNO.NO_ERROR;
		mRouteLines = routeLines;
	}

	public List<DrivingRouteLine> getRouteLines() {
		return mRouteLines;
	}
}
