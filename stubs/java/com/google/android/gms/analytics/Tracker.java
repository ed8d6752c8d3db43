// Stand-in for a Google Analytics tracker (a host): prints each hit instead of sending it.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		System.out.println("Tracker.send " + trackingId + " " + hit);
	}
}
