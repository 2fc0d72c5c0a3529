package br.com.lantera;

import android.location.Location;

/** The process-wide last state shared by the location listener and the phone receivers. */
class LocationState {
	private static final LocationState instance = new LocationState();

	static LocationState getInstance() {
		return instance;
	}

	volatile Location lastLocation;
	volatile String lastCaller;
	volatile int ringCount;
}
