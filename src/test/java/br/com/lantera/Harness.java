package br.com.lantera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowServiceManager;

/** What the phone and the tracking server do around the app, for the tests and the start. */
class Harness {
	private static String serverUrl;

	/** The device's part: the manifest's permissions, the battery's sticky broadcast and an SMS service. */
	static void prepareDevice(Application app) throws Exception {
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** The tracking server stand-in, php -S on 127.0.0.1:port serving stubs/, until the JVM ends. */
	static void startServer(int port) throws Exception {
		Process php = new ProcessBuilder("php", "-S", "127.0.0.1:" + port, "-t", "stubs")
				.redirectErrorStream(true).redirectOutput(new File("target/php-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(php::destroy));
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("php -S did not start");
	}

	/** The tests' server stand-in, started once on a free port. */
	static synchronized String serverUrl() throws Exception {
		if (serverUrl == null) {
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			startServer(port);
			serverUrl = "http://127.0.0.1:" + port;
		}
		return serverUrl;
	}

	/** Idles the main looper, moving its clock with real time, until done holds; fails after seconds. */
	static void await(BooleanSupplier done, int seconds) throws InterruptedException {
		long start = System.currentTimeMillis(), last = start;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() - start > seconds * 1000L)
				throw new AssertionError("timed out after " + seconds + " s");
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/**
	 * The Bluetooth expansion module, once the service's ExpansionThread has its socket: records each
	 * command and answers "$0A" with reply; returns after the first "$0A".
	 */
	static List<String> module(RastroService service, AtomicReference<String> reply) throws InterruptedException {
		await(() -> service.expansionThread.socket != null, 10);
		ShadowBluetoothSocket device = shadowOf(service.expansionThread.socket);
		List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		Thread thread = new Thread(() -> {
			StringBuilder command = new StringBuilder();
			while (true) {
				try {
					int c = device.getOutputStreamSink().read();
					if (c < 0)
						return;
					command.append((char) c);
					if (c == '\r') {
						commands.add(command.toString());
						device.getInputStreamFeeder().write(
								(command.toString().equals("$0A\r") ? reply.get() : "!00\r").getBytes());
						command.setLength(0);
					}
				} catch (IOException writerGone) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "ExpansionModule");
		thread.setDaemon(true);
		thread.start();
		await(() -> commands.contains("$0A\r"), 10);
		return commands;
	}

	/** A GSM SMS-DELIVER PDU from number with text, as the radio hands it on. */
	static byte[] pdu(String number, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 4, (byte) number.length(), (byte) 0x81 });
		for (int i = 0; i < number.length(); i += 2)
			out.write((i + 1 < number.length() ? number.charAt(i + 1) - '0' : 0xF) << 4 | number.charAt(i) - '0');
		out.write(new byte[] { 0, 0, 0x52, 0x21, (byte) 0x91, 0x21, 0, 0, 0 });
		out.write(GsmAlphabet.stringToGsm7BitPacked(text));
		return out.toByteArray();
	}
}
