package br.com.lantera;

import android.preference.Preference;

class RootClickListener implements Preference.OnPreferenceClickListener {
	final MainActivity activity;
	RootClickListener(MainActivity activity) {
		this.activity = activity;
	}
	public boolean onPreferenceClick(Preference preference) {
		new RootCheckTask(activity).execute();
		return true;
	}
}
