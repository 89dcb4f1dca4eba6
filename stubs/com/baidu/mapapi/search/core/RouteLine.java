/*
 * Stand-in for com.baidu.mapapi.search.core.RouteLine of the Baidu Map SDK, which no registry
 * serves. One route found by RoutePlanSearch, from its starting point to its terminal point.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteLine {

	public final LatLng starting;
	public final LatLng terminal;

	protected RouteLine(LatLng starting, LatLng terminal) {
		this.starting = starting;
		this.terminal = terminal;
	}
}
