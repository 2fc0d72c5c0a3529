/*
 * Tests the tracking service end to end on Robolectric with the PHP stub server. A fix must be
 * stored with its extras. An upload round posts the pending rows and marks them sent, unless the
 * account is refused. A server command reaches the Bluetooth expansion module. The embedded web
 * query answers the last fix as JSON or JSONP and passes commands on. Periodic mode keeps updates
 * on for txInterval after a round's first fix. The stub's data and command files for port 2002 are
 * deleted before and after each test.
 */
package br.com.lantera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	static final String MODULE = "00:11:22:33:44:55";
	final File data = new File("stubs/data-2002.csv"), command = new File("stubs/cmd-2002.txt");
	SharedPreferences preferences;
	ServiceController<RastroService> controller;

	@Before
	public void setUp() throws Exception {
		Harness.prepareDevice(RuntimeEnvironment.getApplication());
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		preferences.edit().putString("servURL", Harness.serverUrl() + "/").putString("username", "teste")
				.putString("password", "segredo").putString("porta", "2002").commit();
		data.delete();
		command.delete();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		data.delete();
		command.delete();
	}

	/**
	 * Only create is run; the tests rely on it alone to store fixes and start the service's
	 * threads.
	 */
	RastroService start() {
		controller = Robolectric.buildService(RastroService.class).create();
		return controller.get();
	}

	/** Hands the service a fix at -23.5, -46.6, 10 m/s from provider, as the location manager does. */
	static void give(RastroService service, String provider) {
		Location fix = new Location(provider);
		fix.setLatitude(-23.5);
		fix.setLongitude(-46.6);
		fix.setSpeed(10f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow delivers the fix to the listeners registered for that provider. Idling lets
		// any work posted to the main looper finish before the caller checks the database.
		shadowOf(service.locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the rows that are not yet marked sent.
	 */
	static int pending(RastroService service) {
		try (Cursor cursor = service.dataStore.getPendingRecords()) {
			return cursor.getCount();
		}
	}

	/** One upload round, once the service's own uploader has made its first pass and waits. */
	static void uploadOnce(RastroService service) throws InterruptedException {
		// Waits until every thread named RastroServiceTxTask is blocked in
		// ConditionVariable.block, so the service's own uploader is not in the middle of a pass.
		// With no such thread, allMatch is true and the wait ends at once.
		Harness.await(() -> Thread.getAllStackTraces().entrySet().stream()
				.filter(t -> t.getKey().getName().equals("RastroServiceTxTask"))
				.allMatch(t -> List.of(t.getValue()).toString().contains("ConditionVariable.block")), 10);
		// Opening stopCondition releases waits on it, so the service's loops stop instead of
		// uploading alongside. One round then runs here, on the test thread.
		service.stopCondition.open();
		new RastroUploader(service).run();
	}

	/** Starts the service with the expansion module chosen and connected; gives the module's commands. */
	List<String> startWithModule() throws InterruptedException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		preferences.edit().putString("bt_expansao", MODULE).commit();
		// The module answers every reading request with a fixed reply. The returned list keeps
		// growing as commands arrive.
		return Harness.module(start(), new AtomicReference<>("#A0000000000000\r"));
	}

	@Test
	public void fixIsStoredWithItsExtras() {
		RastroService service = start();
		give(service, "gps");
		try (Cursor cursor = service.dataStore.getPendingRecords()) {
			assertTrue(cursor.moveToFirst());
			assertEquals(-23.5, cursor.getDouble(cursor.getColumnIndex("lat")), 1e-6);
			// The speed of 10 m/s is stored as 36 km/h.
			assertEquals(36.0, cursor.getDouble(cursor.getColumnIndex("veloc")), 1e-3);
			assertEquals(0.8, cursor.getDouble(cursor.getColumnIndex("bat")), 1e-6);
			assertTrue(cursor.getString(cursor.getColumnIndex("data_hora")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
	}

	@Test
	public void uploadRoundPostsPendingRowsAndMarksThemSent() throws Exception {
		RastroService service = start();
		give(service, "gps");
		uploadOnce(service);
		List<String> stored = Files.readAllLines(data.toPath());
		assertEquals(1, stored.size());
		// The expected longitude is -46.599998, not -46.6, so the match depends on that exact
		// rounding in the posted line.
		assertTrue(stored.get(0), stored.get(0).contains(",-23.500000,-46.599998,36.000000,0.800000, 0, 0, 0, 0"));
		assertEquals(0, pending(service));
	}

	@Test
	public void refusedAccountLeavesRowsPending() throws Exception {
		// A wrong password makes the server refuse, so nothing is stored and the row stays pending
		// for a later round.
		preferences.edit().putString("password", "errada").commit();
		RastroService service = start();
		give(service, "gps");
		uploadOnce(service);
		assertFalse(data.exists());
		assertEquals(1, pending(service));
	}

	@Test
	public void blockCommandFromServerReachesModule() throws Exception {
		List<String> commands = startWithModule();
		RastroService service = controller.get();
		// The stub hands this file's command to the next upload. After the round, the module must
		// have received $09FF and the file must be gone.
		Files.write(command.toPath(), "BLOQUEIA\n".getBytes());
		give(service, "gps");
		uploadOnce(service);
		assertTrue(commands.toString(), commands.contains("$09FF\r"));
		assertFalse(command.exists());
	}

	static HttpURLConnection get(String query) throws Exception {
		// The embedded web server listens on the fixed port 8080; any status other than 200 fails
		// at once.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080/cgi/query" + query).openConnection();
		assertEquals(200, http.getResponseCode());
		return http;
	}

	static String body(HttpURLConnection http) throws Exception {
		// The \A delimiter makes next() return the whole body as one token.
		try (Scanner scanner = new Scanner(http.getInputStream(), "utf-8").useDelimiter("\\A")) {
			return scanner.next();
		}
	}

	@Test
	public void webQueryAnswersLastFixAndPassesCommands() throws Exception {
		List<String> commands = startWithModule();
		RastroService service = controller.get();
		give(service, "gps");

		HttpURLConnection json = get("");
		assertEquals("application/json", json.getContentType());
		JSONObject fix = new JSONObject(body(json));
		assertEquals(-23.5, fix.getDouble("lat"), 1e-6);
		assertEquals(-46.6, fix.getDouble("lng"), 1e-6);
		assertEquals(36.0, fix.getDouble("spd"), 1e-3);
		assertTrue(fix.getString("dt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// A cb parameter wraps the same JSON in a call to the named function and changes the
		// content type.
		HttpURLConnection jsonp = get("?cb=f");
		assertEquals("application/javascript", jsonp.getContentType());
		assertTrue(body(jsonp).matches("f\\(\\{.*\\}\\)"));

		// cmd=00 must reach the module as $0900.
		body(get("?cmd=00"));
		assertTrue(commands.toString(), commands.contains("$0900\r"));
	}

	@Test
	public void periodicModeKeepsUpdatesOnForTxIntervalAfterFirstFix() throws Exception {
		// provAtivo false selects the periodic loop, and the network provider is used for the
		// fixes.
		preferences.edit().putBoolean("provAtivo", false).putString("location_provider", "network").commit();
		RastroService service = start();
		ShadowLocationManager locations = shadowOf(service.locationManager);
		// The loop turns updates on from its own thread, so the test waits for the listener to be
		// registered.
		Harness.await(() -> locations.getLocationUpdateListeners("network").contains(service.locationListener), 10);
		assertTrue(service.running);
		give(service, "network");
		// The second fix comes minTime later in looper time, and the two fixes together must still
		// leave exactly one pending row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RastroService.minTime));
		give(service, "network");
		assertEquals(1, pending(service));
		// Updates are removed only once txIntervalMs has passed since the round's first fix,
		// recorded in lastTxTime, so the timeout allows that interval plus 10 s.
		Harness.await(() -> locations.getLocationUpdateListeners().isEmpty(), service.txIntervalMs / 1000 + 10);
	}
}
