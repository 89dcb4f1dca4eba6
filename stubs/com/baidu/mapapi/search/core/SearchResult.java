/*
 * Stand-in for com.baidu.mapapi.search.core.SearchResult of the Baidu Map SDK, which no registry
 * serves. The outcome of a search; the route results extend it.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	/** AMBIGUOUS_ROURE_ADDR keeps the SDK's spelling. */
	public enum ERRORNO {
		NO_ERROR, AMBIGUOUS_ROURE_ADDR
	}

	public ERRORNO error;
}
