/*
 * Wraps a list of WeiHistory entries in the field histories.
 */
package com.peldevia.wei.model;

import java.util.List;

public class HistoryList {	
	public List<WeiHistory> histories;
}
