/*
 * Checks the account on a background thread after requiring a non-blank server URL and port. It
 * posts the account line built from the preferences and treats the account as accepted only when
 * the reply begins with "OK". Back on the UI thread, only an accepted check schedules the restart
 * alarm and starts RastroService, and every outcome ends in a toast of the returned message.
 */
package br.com.lantera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/** Checks the account with the server, then schedules the restart alarm and starts RastroService. */
class PortCheckTask extends AsyncTask<Void, Void, String> {
	final MainActivity activity;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground returns.
	 */
	private boolean accepted = false;

	PortCheckTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Void... params) {
		SharedPreferences preferences = activity.sharedPreferences;
		String servUrl = preferences.getString("servURL", "").trim();
		if (servUrl.length() == 0)
			return "Informe a URL do servidor";
		if (preferences.getString("porta", "").trim().length() == 0)
			return "Informe a porta";
		try {
			String result = RastroUploader.post(servUrl, RastroUploader.accountLine(preferences));
			accepted = result.startsWith("OK");
			return accepted ? "Serviço iniciado" : "Servidor recusou: " + result;
		} catch (IOException e) {
			Log.d(MainActivity.TAG, "Falha I/O:" + e);
			return "Falha de comunicação: " + e;
		}
	}

	@Override
	protected void onPostExecute(String message) {
		if (accepted) {
			MyScheduleReceiver.scheduleAlarm(activity);
			activity.startService(new Intent(activity, RastroService.class));
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
