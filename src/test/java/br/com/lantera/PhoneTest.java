/*
 * Tests the app's phone-side receivers on Robolectric. A ring from a registered number is answered
 * by an SMS with the last location. SMS commands followed by the password get a reply, and others
 * are ignored. A boot schedules the start alarm only when inicBoot is set. A Bluetooth expansion
 * module's reading is parsed and stored with the next fix. Each test starts from a prepared
 * device, with the owner registered as tel3 with a password and a shared last fix placed in
 * LocationState.
 */
package br.com.lantera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	static final String OWNER = "5511988887777";
	Application app;
	SharedPreferences preferences;
	/**
	 * Set only by the test that starts the service, so tearDown destroys it only then.
	 */
	ServiceController<RastroService> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Harness.prepareDevice(app);
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		preferences.edit().putString("tel3", OWNER).putString("password", "segredo").commit();
		Location fix = new Location("gps");
		fix.setLatitude(-23.5);
		fix.setLongitude(-46.6);
		fix.setSpeed(10f);
		fix.setExtras(new Bundle());
		fix.getExtras().putFloat("bat", 0.8f);
		fix.getExtras().putInt("entradas", 4);
		// LocationState is process-wide, so the receivers read this fix without a running service.
		// A speed of 10 m/s appears in the SMS as V:36, and bat 0.8 as B1:80%.
		LocationState.getInstance().lastLocation = fix;
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
	}

	ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** The SMS that the app sent since the last call, or null. */
	String sent(String to) {
		// Clearing after each read means every call sees only what was sent since the previous
		// call. A message to any other number fails the test.
		ShadowSmsManager.TextSmsParams last = sms().getLastSentTextMessageParams();
		sms().clearLastSentTextMessageParams();
		if (last == null)
			return null;
		assertEquals(to, last.getDestinationAddress());
		return last.getText();
	}

	/**
	 * Idling the main looper lets the receiver run before the test looks for an SMS.
	 */
	void call(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringFromRegisteredPhoneGetsOneLocationSms() {
		// Starts from idle. The owner's first ring sends an SMS, but after a ring from another
		// number the owner's ring sends nothing until the line goes idle again.
		call(TelephonyManager.EXTRA_STATE_IDLE, null);
		call(TelephonyManager.EXTRA_STATE_RINGING, OWNER);
		// The pattern pins the whole message: coordinates to six decimals, speed, battery and the
		// other readings, then a map link at zoom 16.
		assertTrue(sent(OWNER).matches("La/Lo:-23.500000,-46.600000\nDH:.*\nV:36 B1:80% B2:0V T:0\nCH:1PA:0BL:0\n"
				+ "http://maps.google.com/maps\\?f=q&q=-23.500000,-46.600000&z=16"));
		call(TelephonyManager.EXTRA_STATE_RINGING, "5521977776666");
		call(TelephonyManager.EXTRA_STATE_RINGING, OWNER);
		assertNull(sent(OWNER));
		call(TelephonyManager.EXTRA_STATE_IDLE, null);
		call(TelephonyManager.EXTRA_STATE_RINGING, OWNER);
		assertTrue(sent(OWNER).startsWith("La/Lo:"));
	}

	void receive(String text) throws Exception {
		// The PDU is built as if sent by the owner and is delivered as an ordered broadcast, the
		// way the system hands on SMS_RECEIVED.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { Harness.pdu(OWNER, text) }), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsCommandsAnswerOnlyWithThePassword() throws Exception {
		receive("cellidsegredo"); // no cell known yet
		assertEquals("cid=-1, lac=-1", sent(OWNER));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(321, 4567);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		receive("statussegredo");
		assertTrue(sent(OWNER).startsWith("La/Lo:-23.500000,-46.600000"));
		// Command words match regardless of case, so CELLID and Reboot are accepted like cellid.
		receive("CELLIDsegredo");
		assertEquals("cid=4567, lac=321", sent(OWNER));
		// A wrong password gets no reply at all.
		receive("statuserrada");
		assertNull(sent(OWNER));
		// With an empty password, even the bare command is ignored.
		preferences.edit().putString("password", "").commit();
		receive("status");
		assertNull(sent(OWNER));

		// The reboot's su call is seen through this log, which is deleted first so that only this
		// test's lines count.
		File suLog = new File("stubs/su.log");
		suLog.delete();
		preferences.edit().putString("password", "segredo").commit();
		receive("Rebootsegredo");
		assertEquals("Preparando para rebootar...", sent(OWNER));
		// The su call happens after the reply, so the test polls the log for up to 15 s.
		Harness.await(() -> SettingsActionsTest.read(suLog).contains("-c reboot now"), 15);
	}

	@Test
	public void bootSetsTheAlarmThatStartsTheServiceOnlyWithInicBoot() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Without inicBoot, a boot schedules no alarm.
		assertNull(alarms.peekNextScheduledAlarm());

		preferences.edit().putBoolean("inicBoot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Firing the alarm and idling delivers its intent, which must end in RastroService being
		// started.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RastroService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void expansionModuleReadingGoesIntoTheNextFix() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice module = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(module).setName("Modulo");
		shadowOf(adapter).setBondedDevices(Set.of(module));
		shadowOf(adapter).setEnabled(true);
		ListPreference choice = (ListPreference) Robolectric.setupActivity(MainActivity.class).findPreference("bt_expansao");
		// The bonded device shows up as a second choice labelled with its name and address, after
		// the "no module" entry.
		assertArrayEquals(new CharSequence[] { "Não usar expansão", "Modulo\n00:11:22:33:44:55" }, choice.getEntries());
		choice.setValue(choice.getEntryValues()[1].toString());

		// Only create is run; the service's expansion thread then connects to the chosen module.
		controller = Robolectric.buildService(RastroService.class).create();
		RastroService service = controller.get();
		AtomicReference<String> reply = new AtomicReference<>("#A012C03F00510\r");
		Harness.module(service, reply);
		synchronized (service.expansionThread) {
			ExpansionData reading = service.expansionData;
			assertEquals(0x12C, reading.temperature);
			assertEquals(0x3F0, reading.battery);
			assertEquals(5, reading.inputs);
			assertEquals(0x10, reading.outputs);
		}
		// A shorter reply is not taken as a reading: after the exchange, the same reading object
		// must still be in place, checked by identity.
		reply.set("#A012C03F0\r");
		ExpansionData before = service.expansionData;
		service.expansionThread.sendCommand(null);
		assertSame(before, service.expansionData);

		// The next fix stores the module's values in bat2, temp, entradas and saidas.
		TrackingTest.give(service, "gps");
		try (Cursor cursor = service.dataStore.getPendingRecords()) {
			assertTrue(cursor.moveToFirst());
			assertEquals(0x3F0, cursor.getInt(cursor.getColumnIndex("bat2")));
			assertEquals(0x12C, cursor.getInt(cursor.getColumnIndex("temp")));
			assertEquals(5, cursor.getInt(cursor.getColumnIndex("entradas")));
			assertEquals(0x10, cursor.getInt(cursor.getColumnIndex("saidas")));
		}
	}
}
