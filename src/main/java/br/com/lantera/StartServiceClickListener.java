package br.com.lantera;

import android.preference.Preference;

class StartServiceClickListener implements Preference.OnPreferenceClickListener {
	final MainActivity activity;
	StartServiceClickListener(MainActivity activity) {
		this.activity = activity;
	}
	public boolean onPreferenceClick(Preference preference) {
		new PortCheckTask(activity).execute();
		return true;
	}
}
