package com.gardevex.frame.event;

import com.squareup.otto.Bus;

/**
 * The app's one event bus; posts and handlers run on the main thread.
 */
public class BusProvider {
	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}
}
