package com.peldevia.wei.dao;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.orm.SugarRecord;

/**
 * Leaves out the fields the models inherit from their superclass, SugarRecord (the local row id
 * and table name), so they neither reach nor come from the JSON.
 */
public class SuperclassExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return f.getDeclaringClass() == SugarRecord.class;
	}
}
