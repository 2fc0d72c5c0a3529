/*
 * Answers web requests with the service's last location as JSON, or as JSONP when a cb parameter
 * is given. A two-character cmd parameter is first forwarded to the expansion thread. Each field
 * is an empty string when there is no location yet.
 */
package br.com.lantera;

import android.location.Location;
import android.util.Log;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

class LocationWebHandler implements PropertyRenderer {
	
	final RastroService service;
	
	LocationWebHandler(RastroService service) {
		this.service = service;
	}
	
	@Override
	public String render(Properties props) {
		Location loc = service.lastLocation;
		JSONObject jval = new JSONObject();
		String result;
		Log.d(RastroService.TAG, props.toString());
		// Forwarding needs both an expansion thread and a command of exactly two characters;
		// anything else is ignored.
		String cmd = props.getProperty("cmd", null);
		if (service.expansionThread != null && cmd != null) {
			if (cmd.length() == 2) {
				Log.d(RastroService.TAG, "webservice executando cmd: "+ cmd);
				service.expansionThread.sendCommand(cmd);
			}
		}
		String cb = props.getProperty("cb",null);
		if ( cb != null ) {
			// The mime property is written back into props so the caller can pick the response
			// type.
			props.put("mime", "application/javascript");
		} else {
			props.put("mime", "application/json");
		}
		try {
			jval.put("lat", loc!=null? loc.getLatitude() : "");
			jval.put("lng", loc!=null? loc.getLongitude() : "");
			jval.put("alt", loc!=null? loc.getAltitude() : "");
			// Speed comes in metres per second; 10 m/s is reported as 36 km/h.
			jval.put("spd", loc!=null? loc.getSpeed()*3.6f : "");
			jval.put("bear", loc!=null? loc.getBearing() : "");
			jval.put("prov", loc!=null? loc.getProvider() : "");
			jval.put("bat", loc!=null? loc.getExtras().getFloat("bat") : "");
			jval.put("bat2", loc!=null? loc.getExtras().getInt("bat2") : "");
			jval.put("temp", loc!=null? loc.getExtras().getInt("temp") : "");
			jval.put("entradas", loc!=null? loc.getExtras().getInt("entradas") : "");
			jval.put("saidas", loc!=null? loc.getExtras().getInt("saidas") : "");
			if (loc!=null) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis( loc.getTime() );
				// Calendar months start at 0, hence the +1. The time is shown in the device's
				// default time zone.
				jval.put("dt",	String.format("%04d-%02d-%02d %02d:%02d:%02d", 
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)
				));
			} else {
				jval.put("dt", "");
			}
			// With cb set to f the body is f({...}), which is why the JavaScript type was chosen
			// above.
			result = (cb!=null)? cb+'('+jval.toString()+')' : jval.toString();
		} catch (JSONException e) {
			result = "";
			Log.d(RastroService.TAG,e.getMessage());
		}
		return result;
	}

	@Override
	public InputStream openStream(Properties props) {
		return null;
	}
	

}
