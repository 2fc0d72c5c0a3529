/*
 * Receives location fixes, adds battery and expansion board readings to each fix's extras, and
 * publishes it as the service's last location. A fix whose time is five or more minutes off the
 * current time gets the current time. The service's providerActive and active flags decide whether
 * the fix is stored in the data store.
 */
package br.com.lantera;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

class GpsLocationListener implements LocationListener {
	final RastroService service;
	GpsLocationListener(RastroService serv) {
		service = serv;
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(loc.getTime());
		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Both calendars hold epoch milliseconds, so this is the fix time minus now. Example: a
		// fix 7 minutes old gives 7 and is re-stamped.
		long diff = cal.getTimeInMillis() - cal2.getTimeInMillis();
		diff = (long) (Math.abs(diff)/1000.0d/60.0d);
		if ( diff >= 5 ) {
			Log.d(RastroService.TAG, "diferença do gps timestamp do timestamp do dispositivo: "+ diff +" min");
			loc.setTime(cal2.getTimeInMillis());
		} 
		service.locationReceived = true;								
		// Battery is read only on the first fix or when more than 60 seconds passed since the last
		// one; level 45 at scale 100 gives 0.45.
		if (service.lastLocation == null
				|| (loc.getTime() - service.lastLocation.getTime() > 60000L) ) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = service.registerReceiver(null, ifilter);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			float batPct = level / (float)scale;
			service.batteryLevel = batPct;
		}
		if (loc.getExtras()==null)
			loc.setExtras(new Bundle());
		loc.getExtras().putFloat("bat", service.batteryLevel);
		ExpansionData ep = service.expansionData;
		// Without expansion data all four board fields are stored as 0.
		loc.getExtras().putInt("bat2", ep!=null?ep.battery:0);
		loc.getExtras().putInt("temp", ep!=null?ep.temperature:0);
		loc.getExtras().putInt("entradas", ep!=null?ep.inputs:0);
		loc.getExtras().putInt("saidas", ep!=null?ep.outputs:0);
		service.lastLocation = loc;
		LocationState.getInstance().lastLocation=loc;
		
		if (service.providerActive) {
			service.dataStore.insertLocation(loc);
		} else if (loc!=null) {
			// When providerActive is false and active is set, this fix only records the time and
			// clears active without being stored; later fixes are stored.
			if (service.active) { 
				service.lastTxTime = System.currentTimeMillis();
				service.active = false;
			} else {
				service.dataStore.insertLocation(loc);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
