/*
 * Stand-in for com.baidu.mapapi.search.route.OnGetRoutePlanResultListener of the Baidu Map SDK,
 * which no registry serves. RoutePlanSearch answers through it on the main thread.
 */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);
}
