/*
 * Reboots the device for the SMS receiver: after a five-second pause it runs "reboot now" through
 * su and waits. Failures, such as su being unavailable, are logged.
 */
package br.com.lantera;

import android.util.Log;

class SmsRebootTask implements Runnable {
	
	final SmsReceiver receiver;
	
	SmsRebootTask(SmsReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		Log.d("SmsReceiver", "Preparando para rebootar...");
		try {
			Thread.sleep(5000);
		} catch (Exception e) {}
		Log.d("SmsReceiver", "Rebootando...");
		try {
			Runtime.getRuntime().exec( new String[] {"su", "-c", "reboot now"} ).waitFor();
		} catch(Exception e) {
			Log.d("SmsReceiver", "Não consegui rebootar", e);
		}
	}
}
