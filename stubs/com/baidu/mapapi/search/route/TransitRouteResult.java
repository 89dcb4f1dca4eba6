/*
 * Stand-in for com.baidu.mapapi.search.route.TransitRouteResult of the Baidu Map SDK, which no
 * registry serves. The app asks for no transit route, so nothing makes one.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {

	private TransitRouteResult() {
	}
}
