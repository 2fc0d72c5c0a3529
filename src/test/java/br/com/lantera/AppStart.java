/*
 * Drives the app end to end on Robolectric for a set number of seconds. It loads the settings file
 * into the preference screen and starts the PHP server stub on the port of servURL. It then
 * presses the start preference and, if the service was started, builds it. For each round of
 * RastroService.minTime it feeds the service one fix from the CSV file, printing each new toast
 * along the way.
 */
package br.com.lantera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import java.io.FileReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: MainActivity run on Robolectric as the phone. Not part of the test suite; run it with
 * mvn test -Dtest=AppStart [-Dstart.settings=FILE] [-Dstart.fixes=FILE] [-Dstart.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Holds how many toasts have already been printed, so printToasts reports each new one only
	 * once.
	 */
	private int toastsShown = 0;

	@Test
	public void run() throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(System.getProperty("start.settings", "example/app.properties"))) {
			settings.load(reader);
		}
		// Each line holds latitude, longitude and speed in metres per second, separated by commas,
		// with no header.
		List<String> fixes = Files.readAllLines(Paths.get(System.getProperty("start.fixes", "example/fixes.csv")));
		long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
		// The stub must listen on servURL's port, since that is where the app sends its requests.
		Harness.startServer(new URL(settings.getProperty("servURL")).getPort());
		Application app = RuntimeEnvironment.getApplication();
		Harness.prepareDevice(app);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each setting goes through its preference by type, so the app's change listeners run. Any
		// other key, including one with no preference, must hold an integer (for example
		// txInterval=5), or parseInt throws.
		for (String key : settings.stringPropertyNames()) {
			Preference preference = activity.findPreference(key);
			String value = settings.getProperty(key);
			if (preference instanceof EditTextPreference)
				((EditTextPreference) preference).setText(value);
			else if (preference instanceof ListPreference)
				((ListPreference) preference).setValue(value);
			else if (preference instanceof TwoStatePreference)
				((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(value));
			else
				activity.sharedPreferences.edit().putInt(key, Integer.parseInt(value)).commit();
		}
		printScreen(activity.getPreferenceScreen());

		Preference start = activity.findPreference("servico_inic");
		start.getOnPreferenceClickListener().onPreferenceClick(start);
		// Waits up to 40 s for the toast that ends the start check, whether it succeeded or not.
		Harness.await(() -> printToasts() > 0, 40);
		// Robolectric only records startService, so the service is built here by hand, and only
		// when the check let it start.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<RastroService> service = null;
		if (started != null) {
			service = Robolectric.buildService(RastroService.class, started).create().startCommand(0, 1);
			System.out.println("RastroService rodando; consulta em http://127.0.0.1:8080/cgi/query");
		}
		// Fixes are tagged with the configured provider name so that they match the provider the
		// app asked for.
		String provider = activity.sharedPreferences.getString("location_provider", "gps");
		long end = System.currentTimeMillis() + seconds * 1000;
		// Index i counts rounds; once the fixes run out, the loop just idles until the end.
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			if (service != null && i < fixes.size()) {
				String[] fix = fixes.get(i).split(",");
				Location location = new Location(provider);
				location.setLatitude(Double.parseDouble(fix[0]));
				location.setLongitude(Double.parseDouble(fix[1]));
				location.setSpeed(Float.parseFloat(fix[2]));
				// Both times are taken when the fix is sent, not read from the file.
				location.setTime(System.currentTimeMillis());
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(service.get().locationManager).simulateLocation(location);
			}
			// Each round lasts minTime but never runs past end, so the last round may be shorter.
			long next = Math.min(end, System.currentTimeMillis() + RastroService.minTime);
			// The timeout of seconds + 1 cannot fire first, since next is never later than end.
			Harness.await(() -> {
				printToasts();
				return System.currentTimeMillis() >= next;
			}, (int) seconds + 1);
		}
		// Destroying the service runs its onDestroy before the final toast check.
		if (service != null)
			service.destroy();
		printToasts();
	}

	/** Prints the latest toast when one was shown since the last call; gives how many have been shown. */
	private int printToasts() {
		if (ShadowToast.shownToastCount() > toastsShown)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		return toastsShown = ShadowToast.shownToastCount();
	}

	/**
	 * Prints only the top-level entries, each with the summary the app set from the loaded values.
	 */
	private static void printScreen(PreferenceScreen screen) {
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			System.out.println(preference.getTitle() + (preference.getSummary() != null ? ": " + preference.getSummary() : ""));
		}
	}
}
