/*
 * Stand-in for com.baidu.mapapi.map.UiSettings of the Baidu Map SDK, which no registry serves.
 * The stand-in map draws no compass, so the setting is accepted.
 */
package com.baidu.mapapi.map;

public class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
