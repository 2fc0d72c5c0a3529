package br.com.lantera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver
{ 
	
	@Override
	public void onReceive(Context context, Intent intent) { 
		if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			return;
		}
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		try {
			if(bundle !=null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				for(int i=0;i<msgs.length;i++){
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					String senderNumber = msgs[i].getOriginatingAddress();
					String messageBody = msgs[i].getMessageBody();
					// The body may carry the password, so it is not logged
					Log.d("SmsReceiver", "sms recebido de " + senderNumber);
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String password = preferences.getString("password", "").trim();
					if (password.length() > 0 && messageBody.length() > 0) {
						if (messageBody.startsWith("status" + password)
								|| messageBody.startsWith("Status" + password)
								|| messageBody.startsWith("STATUS" + password)) {
							IncomingCallReceiver.sendLocationSms(context, senderNumber);
							abortBroadcast();
						} else 
						if (messageBody.startsWith("reboot" + password)
								|| messageBody.startsWith("Reboot" + password)
								|| messageBody.startsWith("REBOOT" + password)) {
								try {

									SmsManager smsManager = SmsManager.getDefault();
									Intent itt = new Intent("android.telephony.SmsManager.STATUS_ON_ICC_SENT");
									PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,itt, 0);
									smsManager.sendTextMessage(senderNumber, null, "Preparando para rebootar...", sentPI, null);
								} catch (Exception e) {
									Log.d("SmsReceiver", "enviando sms...", e);
								}
								abortBroadcast();

								new Thread(new SmsRebootTask(this), "RastroReboot").start();
						} else 
						if (messageBody.startsWith("cellid" + password)
								|| messageBody.startsWith("Cellid" + password)
								|| messageBody.startsWith("CELLID" + password)) {
				        	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				        	CellLocation cell = telephonyManager.getCellLocation();
				        	// no known GSM cell: an empty GsmCellLocation answers cid=-1, lac=-1
				        	GsmCellLocation location = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : new GsmCellLocation();
							try {

								SmsManager smsManager = SmsManager.getDefault();
								Intent itt = new Intent("android.telephony.SmsManager.STATUS_ON_ICC_SENT");
								PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,itt, 0);
								smsManager.sendTextMessage(senderNumber, null, 
										String.format("cid=%d, lac=%d", location.getCid(), location.getLac()), sentPI, null);
							} catch (Exception e) {
								Log.d("SmsReceiver", "enviando sms...", e);
							}
							abortBroadcast();
						}
					}
				}
			}	
		} catch(Exception e) {
			Log.d("SmsReceiver", "enviando sms...", e);
		}	
	}
}
