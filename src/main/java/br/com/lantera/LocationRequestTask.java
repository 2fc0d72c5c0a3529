/*
 * Registers the service's location listener with the GPS provider when the location_provider
 * preference is "gps" or unset, and with the network provider otherwise.
 */
package br.com.lantera;

import android.location.LocationManager;

class LocationRequestTask implements Runnable {
	final RastroService service;
	
	LocationRequestTask(RastroService serv) {
		service = serv;
	}

	@Override
	public void run() {
		service.locationManager.requestLocationUpdates(
				service.preferences.getString("location_provider", "gps").equals("gps")?
				LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
				RastroService.minTime, RastroService.minDistance, service.locationListener);		
	}

}
