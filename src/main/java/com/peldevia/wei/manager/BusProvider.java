package com.peldevia.wei.manager;

import com.squareup.otto.Bus;

/**
 * The app's one Otto bus.
 */
public class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
