/*
 * Answers a click by running RebootTask on a daemon thread named RastroReboot. The click returns
 * at once, and the thread cannot keep the process alive on its own.
 */
package br.com.lantera;

import android.preference.Preference;

class RebootClickListener implements Preference.OnPreferenceClickListener {
	final MainActivity activity;
	RebootClickListener(MainActivity activity) {
		this.activity = activity;
	}
	public boolean onPreferenceClick(Preference preference) {
		Thread rebootThread = new Thread(new RebootTask(null), "RastroReboot");
		rebootThread.setDaemon(true);
		rebootThread.start();
		return true;
	}
}
