/*
 * Reboots the device on the uploader's behalf: it waits five seconds, then runs "reboot now"
 * through su and waits for it. Any failure is only logged.
 */
package br.com.lantera;

import android.util.Log;

class RebootTask implements Runnable {
	
	final RastroUploader uploader;
	
	RebootTask(RastroUploader uploader) {
		this.uploader = uploader;
	}

	@Override
	public void run() {
		Log.d(RastroService.TAG, "Preparando para rebootar...");
		try {
			Thread.sleep(5000);
		} catch (Exception e) {}
		Log.d(RastroService.TAG, "Rebootando...");
		try {
			Runtime.getRuntime().exec( new String[] {"su", "-c", "reboot now"} ).waitFor();
		} catch(Exception e) {
			Log.d(RastroService.TAG, "Não consegui rebootar", e);
		}
	}
}
