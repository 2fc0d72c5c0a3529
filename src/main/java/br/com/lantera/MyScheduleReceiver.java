package br.com.lantera;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class MyScheduleReceiver extends BroadcastReceiver {
    
	public static final String TAG = MyScheduleReceiver.class.getSimpleName(); 
	
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(context, MyStartServiceReceiver.class);
        PendingIntent operation=
        		PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.SECOND, 30);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 30000L, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
        boolean inicBoot = settings.getBoolean("inicBoot", false);
        if (inicBoot)
            scheduleAlarm(context);
    }
}
