/*
 * Periodically sends locations that have not been sent yet to the server configured under servURL,
 * then marks them as sent. Each post is an account line followed by one comma-separated line per
 * pending record. Lock and unlock markers in the server's reply are passed to the expansion board
 * as commands. Repeated failures or a lack of new fixes schedule an alarm, stop the service and
 * start a device reboot.
 */
package br.com.lantera;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

class RastroUploader implements Runnable {
	final RastroService service;
	
	RastroUploader(RastroService service) {
		this.service = service;
	}

	/** The first line of every post: URL-safe Base64 of username|md5(password)|porta. */
	static String accountLine(SharedPreferences preferences) {
		// Example before encoding: user "ana", password "x" and porta "5" give "ana|" + md5("x") +
		// "|5".
		StringBuilder usr = new StringBuilder();
		usr.append(preferences.getString("username", "").trim());
		usr.append("|");
		usr.append( Md5Util.md5(preferences.getString("password", "").trim()) );
		usr.append("|").append(preferences.getString("porta", "").trim());
		try {
			return Base64.encodeToString( usr.toString().getBytes("utf-8"), Base64.URL_SAFE );
		} catch (UnsupportedEncodingException e1) {
			return "";
		}
	}

	/** Posts body to servUrl's rastro_reg.php and gives the server's answer. */
	static String post(String servUrl, String body) throws IOException {
		// A base without a trailing slash gains one, so "base" and "base/" both become
		// "base/rastro_reg.php".
		if ( !servUrl.endsWith("/") ) {
			servUrl += "/";
		}
		servUrl += "rastro_reg.php";
		HttpURLConnection http = null;
		try {
			byte[] data = body.getBytes("utf-8");
			URL url = new URL(servUrl);
			http = (HttpURLConnection)url.openConnection();
			http.setConnectTimeout(30000);
			http.setReadTimeout(30000);
			http.setDoOutput(true);
			// Fixed-length streaming sends the exact byte count without buffering the whole body
			// again.
			http.setFixedLengthStreamingMode(data.length);
			OutputStream out = http.getOutputStream();
			out.write(data);
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(http.getInputStream(), "utf-8"));
			StringBuilder result = new StringBuilder();				
			String line;
			// Reply lines are joined without separators.
			while((line=buffer.readLine()) != null) {
				result.append(line);
			}
			return result.toString();
		} finally {
			if (http!=null) {
				http.disconnect();
			}
		}
	}
	
	@Override
	public void run() {	
		int erroCount = 0, noLocationCount = 0;
		do {
			if (service.dataStore!=null && service.isNetworkAvailable()) {
				String servUrl = service.preferences.getString("servURL", "").trim();
				if (servUrl.length() > 0 ) {
					Cursor cursor = service.dataStore.getPendingRecords();
					if (cursor != null && cursor.moveToFirst()) {
						StringBuilder vals = new StringBuilder();
						
						// The ids of exactly the rows in this batch are kept, so only rows that
						// were actually posted get marked as sent, even if new rows arrive
						// meanwhile.
						long[] ids = new long[cursor.getCount()];						
						int row=0;
						vals.append(accountLine(service.preferences));
						do {
							ids[row++]=cursor.getLong(cursor.getColumnIndex("_id"));
							vals.append('\n');
							// Locale.US keeps the decimal point as '.', so commas separate fields
							// only.
							String val = String.format(Locale.US,"%s,%f,%f,%f,%f, %d, %d, %d, %d", 
								cursor.getString(cursor.getColumnIndex("data_hora")), 
								cursor.getFloat(cursor.getColumnIndex("lat")),
								cursor.getFloat(cursor.getColumnIndex("long")),
								cursor.getFloat(cursor.getColumnIndex("veloc")),
								cursor.getFloat(cursor.getColumnIndex("bat")),
								cursor.getInt(cursor.getColumnIndex("bat2")),
								cursor.getInt(cursor.getColumnIndex("temp")),
								cursor.getInt(cursor.getColumnIndex("entradas")),
								cursor.getInt(cursor.getColumnIndex("saidas"))
								);
							vals.append(val);
						} while(cursor.moveToNext());
						boolean sent = false;
						try {
							String result = post(servUrl, vals.toString());
							// Only a reply starting with "OK" counts as success; any other reply
							// counts as an error.
							sent = result.startsWith("OK");
							Log.d(RastroService.TAG, "retorno do servidor: "+result);
							if (!sent) {
								Log.d(RastroService.TAG, result);								
								erroCount++;
							} else {
								erroCount=0;
								if (service.expansionThread != null) {
									// ":DESBLOQUEIA" does not contain ":BLOQUEIA", because the
									// colon comes before DES, so the two checks cannot both match.
									if (result.contains(":BLOQUEIA")) {
										service.expansionThread.sendCommand("FF");
									} else if (result.contains(":DESBLOQUEIA")) {
										service.expansionThread.sendCommand("00");
									}
								}
							}
						} catch (MalformedURLException e) {
							Log.d(RastroService.TAG, "MalformedURLException");
							erroCount++;
						} catch (IOException e) {
							Log.d(RastroService.TAG, "Falha I/O:"+e);
							erroCount++;
						}
						if (sent) {
							Log.d(RastroService.TAG, "registro enviados, atualizando tx...");
							service.dataStore.markAsSent(ids);
						}
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			} else {
				// No data store or no network counts as a failed pass. An empty URL or no pending
				// rows leaves the error count unchanged.
				erroCount++;
			}
			// Passes without any new fix since the previous pass are counted; at the default 3
			// minute interval, 10 such passes make about 30 minutes.
			if (service.locationReceived) {
				service.locationReceived = false;
				noLocationCount = 0;
			} else {
				noLocationCount++;
			}
			// restart the service and reboot the device after repeated failures or no new locations
			if (erroCount >= 10 || noLocationCount >= 10) {
				// Returns at once so this loop ends and does not run again while the service
				// stops.
				MyScheduleReceiver.scheduleAlarm(service);
				service.stopSelf();
				Thread rebootThread = new Thread(new RebootTask(this), "RastroReboot");
				rebootThread.setDaemon(true);
				rebootThread.start();
				return;
			}
		} while ( !service.stopCondition.block(service.preferences.getInt("txInterval", 3)*60*1000) );
		// Reached only when the stop condition opens; txInterval is in minutes, so the default 3
		// waits 180000 ms between passes.
		if (service.providerActive) {
			service.stopSelf();
		}
	}
}
