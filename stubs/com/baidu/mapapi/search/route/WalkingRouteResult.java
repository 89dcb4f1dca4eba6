/*
 * Stand-in for com.baidu.mapapi.search.route.WalkingRouteResult of the Baidu Map SDK, which no
 * registry serves. The answer to RoutePlanSearch.walkingSearch.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class WalkingRouteResult extends SearchResult {

	private final List<WalkingRouteLine> mRouteLines;

	WalkingRouteResult(List<WalkingRouteLine> routeLines) {
		error = ERRORNO.NO_ERROR;
		mRouteLines = routeLines;
	}

	public List<WalkingRouteLine> getRouteLines() {
		return mRouteLines;
	}
}
