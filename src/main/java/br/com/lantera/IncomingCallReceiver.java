package br.com.lantera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class IncomingCallReceiver extends BroadcastReceiver {

	static void sendLocationSms(Context context, String phoneNumber) {
		StringBuilder smsText = new StringBuilder();

		Location lastLocation = LocationState.getInstance().lastLocation;
		String msg = "";
		String lat = "";
		String lon = "";
		String dt = "";
		if (lastLocation != null) {
			lat = String.format(Locale.US, "%.06f",
					lastLocation.getLatitude());
			lon = String.format(Locale.US, "%.06f",
					lastLocation.getLongitude());
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastLocation.getTime());
			dt = String.format("%02d/%02d/%04d %02d:%02d", c
					.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c
					.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c
					.get(Calendar.MINUTE));
			msg = "\nhttp://maps.google.com/maps?f=q&q="
					+ lat + "," + lon + "&z=16";
		}
		int entradas = 0;
		int saidas = 0;
		if (lastLocation != null) {
			Bundle extras = lastLocation.getExtras();
			entradas = extras.getInt("entradas");
		}
		if (lastLocation != null) {
			Bundle extras = lastLocation.getExtras();
			saidas = extras.getInt("saidas");
		}
		smsText.append("La/Lo:")
				.append(lat)
				.append(",")
				.append(lon)
				.append("\nDH:")
				.append(dt)
				.append("\nV:")
				.append(lastLocation == null ? "" : (int) (3.6f * lastLocation
						.getSpeed()))
				.append(" B1:")
				.append(lastLocation == null ? "" : (int) (lastLocation
						.getExtras().getFloat("bat") * 100))
				.append('%')
				.append(" B2:")
				.append(
						lastLocation == null ? "" : 
							(int)(lastLocation.getExtras().getInt("bat2") * 28.0 / 1024.0))
				.append("V").append(" T:")
				.append(lastLocation == null ? "" : 
							(int)(lastLocation.getExtras().getInt("temp") * 500.0 / 1024.0))
				.append("\nCH:").append((entradas & 4) != 0 ? 1 : 0)
				.append("PA:").append((entradas & 2) != 0 ? 1 : 0)
				.append("BL:").append((saidas & 16) != 0 ? 1 : 0)
				.append(msg);
		Log.d("IncomingCallReceiver", smsText.toString());
		Log.d("IncomingCallReceiver", "Tamanho: "
				+ smsText.toString().length());

		try {

			SmsManager smsManager = SmsManager.getDefault();
			Intent itt = new Intent(
					"android.telephony.SmsManager.STATUS_ON_ICC_SENT");
			PendingIntent sentPI = PendingIntent.getBroadcast(
					context, 0, itt, 0);
			ArrayList<String> sms = smsManager
					.divideMessage(smsText.toString());
			smsManager.sendTextMessage(phoneNumber, null, sms.get(0),
					sentPI, null);

		} catch (Exception e) {
			Log.d("IncomingCallReceiver", "enviando sms...", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;
		String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		String phoneNumber = bundle
				.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

		Log.d("IncomingCallReceiver", "estado: " + state + " phone number:"
				+ phoneNumber);

		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)
				&& phoneNumber != null) {
			int permitido = 0;
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			for (int i = 1; i < 6; i++) {
				String telAutorizado = settings.getString("tel" + i, "");
				if (telAutorizado.trim().length() > 0
						&& PhoneNumberUtils.compare(phoneNumber,
								telAutorizado.trim())) {
					permitido = 1;
					break;
				}
			}
			if (permitido == 0) {
				Log.d("IncomingCallReceiver",
						"telefone não permitido: " + phoneNumber);
				return;
			}

			String lastCaller = LocationState.getInstance().lastCaller;
			if (lastCaller != null && !lastCaller.equals(phoneNumber)) {
				LocationState.getInstance().ringCount = 0;
			}
			++LocationState.getInstance().ringCount;
			LocationState.getInstance().lastCaller = phoneNumber;
			if (LocationState.getInstance().ringCount == 1) {
				sendLocationSms(context, phoneNumber);
			}
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			LocationState.getInstance().ringCount = 0;

		}

	}

}
