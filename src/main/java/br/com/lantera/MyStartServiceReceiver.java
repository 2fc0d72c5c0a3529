package br.com.lantera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyStartServiceReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, RastroService.class);
        context.startService(service);
	}

}
