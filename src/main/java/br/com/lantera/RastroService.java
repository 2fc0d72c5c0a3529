package br.com.lantera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class RastroService extends Service {

	public static final String TAG = RastroService.class.getSimpleName();

	private int notificationId = R.string.app_name;

	private void showNotification(String message) {
	    Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
	    		.setTicker(message).setWhen(System.currentTimeMillis()).setContentTitle("RastroService").setContentText(message)
	    		.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0)).build();
	    notificationManager.notify(notificationId, notification);
	}
	
	
	static long minTime = 2000L;
	static long minDistance = 0;
	private static float maxSpeed = 35.0f;
	final public int txIntervalMs = 30000;

	private NotificationManager notificationManager;
	LocationManager locationManager;
	private ConnectivityManager connectivityManager;
	SharedPreferences preferences;
	RastroDatabase dataStore;
	Handler handler;
	ExpansionThread expansionThread;

	volatile Location lastLocation;
	volatile ExpansionData expansionData;
	volatile long lastTxTime;
	volatile boolean active = false;
	float batteryLevel = 0.0f;

	final boolean isNetworkAvailable() {
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}
	
	
	volatile boolean providerActive;
	volatile boolean locationReceived;
	private CgiServer httpServer;

	private final IBinder binder = new ServiceBinder(this);
	ConditionVariable stopCondition;
	BluetoothAdapter bluetoothAdapter;
	
    // Answers the "/cgi/query" requests of the embedded HTTP server.
    private PropertyRenderer queryHandler = new LocationWebHandler(this);

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onCreate() {  
		Log.d(TAG, "iniciando onCreate...");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		dataStore = new RastroDatabase(this);

		handler = new Handler();
		locationListener = new GpsLocationListener(this);
		stopCondition = new ConditionVariable(false);

		providerActive = preferences.getBoolean("provAtivo", true);
		if (providerActive) {
			String providerName;
			if (preferences.getString("location_provider", "gps")
					.equals("gps")) {
				providerName = "gps";
			} else {
				providerName = "network";
			}
			if (locationManager.getProvider(providerName) != null)
				locationManager.requestLocationUpdates(providerName, minTime,
						minDistance, locationListener);
		} else {
			new Thread(gpsRunnable, "RastroServiceTask").start();
		}
		new Thread(txRunnable, "RastroServiceTxTask").start();
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			expansionThread = new ExpansionThread(this);
			expansionThread.start();
		}
		try {
			httpServer = new CgiServer(8080, getAssets());
			httpServer.addHandler("/cgi/query", queryHandler);
		} catch (IOException e) {
			Log.d(TAG, "FALHA DE I/O: " + e);
		}
		
		showNotification("Serviço Criado");
		Log.d(TAG, "Serviço Criado");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keep running until explicitly stopped.
		return START_STICKY;
	} 

	public void onDestroy() {
		notificationManager.cancel(notificationId);  
		
		// Tell the user we stopped.
		Toast.makeText(this, "Localizador GPS serviço parado",
				Toast.LENGTH_SHORT).show();

		locationManager.removeUpdates(locationListener);
		dataStore.close();
		stopCondition.open();
		if (httpServer != null)
			httpServer.stop();
		Log.d(TAG, "Serviço destroido");
		super.onDestroy();
	}

	private Runnable gpsRunnable = new ServiceLoop(this);

	private Runnable txRunnable = new RastroUploader(this);
    
	LocationListener locationListener;
	volatile boolean running = false;
}
