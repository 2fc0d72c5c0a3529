package br.com.lantera;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

class StopServiceClickListener implements Preference.OnPreferenceClickListener {
	final MainActivity activity;
	StopServiceClickListener(MainActivity activity) {
		this.activity = activity;
	}
	public boolean onPreferenceClick(Preference preference) {
		
        AlarmManager alarmManager=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(activity, MyStartServiceReceiver.class);
        PendingIntent pi=PendingIntent.getBroadcast(activity, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);

		Intent intent = new Intent(activity, RastroService.class);
		activity.stopService(intent);
		return true;
	}
}
