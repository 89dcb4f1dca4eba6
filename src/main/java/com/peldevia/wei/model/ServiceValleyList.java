/*
 * Wraps a list of ServiceValley entries in the field histories.
 */
package com.peldevia.wei.model;

import java.util.List;

public class ServiceValleyList {	
	public List<ServiceValley> histories;
}
