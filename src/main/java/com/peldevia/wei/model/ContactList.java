/*
 * Wraps one public map from string keys to string values, named list.
 */
package com.peldevia.wei.model;

import java.util.Map;

public class ContactList {	
	public Map<String, String> list;
}
