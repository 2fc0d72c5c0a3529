/*
 * Runs "su -c id" on a background thread and counts exit status 0 as root granted; any exception
 * counts as refused. The answer is shown as a toast on the UI thread.
 */
package br.com.lantera;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

/** Asks su for root and says whether it was granted. */
class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
	final MainActivity activity;

	RootCheckTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return Runtime.getRuntime().exec( new String[] {"su", "-c", "id"} ).waitFor() == 0;
		} catch(Exception e) {
			Log.d(MainActivity.TAG, "su falhou", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean granted) {
		Toast.makeText(activity, granted ? "Acesso root concedido" : "Acesso root negado",
				Toast.LENGTH_LONG).show();
	}
}
