/*
 * Wraps one Wording object in the field wordings.
 */
package com.peldevia.wei.model;

public class ShareSetting {	
	public Wording wordings;
}
