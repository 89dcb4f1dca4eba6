/*
 * Stand-in for com.baidu.location.BDLocationListener of the Baidu Location SDK, which no
 * registry serves. LocationClient hands each fix to it on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
