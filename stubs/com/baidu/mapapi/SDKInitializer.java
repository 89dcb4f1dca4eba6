/*
 * Stand-in for com.baidu.mapapi.SDKInitializer of the Baidu Map SDK, which no registry serves.
 * The stand-in map needs no engine or key check, so initialising does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
