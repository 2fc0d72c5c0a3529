/*
 * Tests the settings screen's action entries against the PHP stub server. Start checks the account
 * and, once it is accepted, starts RastroService and schedules an alarm aimed at
 * MyStartServiceReceiver. A refused port or a blank port starts nothing. Stop cancels every alarm
 * and stops the service. Root and reboot both go through su, as its log shows. Each test stores a
 * working account and deletes the su log first.
 */
package br.com.lantera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {
	/**
	 * Written by the su calls; read with read, which treats a missing file as empty.
	 */
	final File suLog = new File("stubs/su.log");
	Application app;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Harness.prepareDevice(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("servURL", Harness.serverUrl())
				.putString("username", "teste").putString("password", "segredo").putString("porta", "2002").commit();
		activity = Robolectric.setupActivity(MainActivity.class);
		suLog.delete();
	}

	/**
	 * Calls a preference's click listener directly, then waits up to 40 s for a toast. A toast
	 * left from an earlier step would end the wait at once, so the tests reset toasts between
	 * clicks.
	 */
	String click(String key) throws InterruptedException {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		Harness.await(() -> ShadowToast.getLatestToast() != null, 40);
		return ShadowToast.getTextOfLatestToast();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void startChecksTheAccountThenSetsAlarmAndStartsService() throws Exception {
		assertEquals("Serviço iniciado", click("servico_inic"));
		assertEquals(RastroService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MyStartServiceReceiver.class.getName(), shadowOf(alarms().getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void refusedPortaOrEmptyPortaStartsNothing() throws Exception {
		activity.sharedPreferences.edit().putString("porta", "9999").commit();
		// The menu item leads to the same account check as the start preference.
		shadowOf(activity).clickMenuItem(R.id.menu_inicar);
		Harness.await(() -> ShadowToast.getLatestToast() != null, 40);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Servidor recusou: ERRO"));
		ShadowToast.reset();
		// servURL stays non-blank, so the check gets past it and stops at the blank port without
		// sending a request.
		activity.sharedPreferences.edit().putString("porta", "").putString("servURL", "http://127.0.0.1:1").commit();
		assertEquals("Informe a porta", click("servico_inic"));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void stopCancelsAlarmAndStopsService() throws Exception {
		// An alarm is scheduled first so that the stop can be seen to cancel it.
		MyScheduleReceiver.scheduleAlarm(activity);
		Preference stop = activity.findPreference("servico_para");
		stop.getOnPreferenceClickListener().onPreferenceClick(stop);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(RastroService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void rootAndRebootGoThroughSu() throws Exception {
		assertEquals("Acesso root concedido", click("root"));
		Preference reboot = activity.findPreference("reboot");
		reboot.getOnPreferenceClickListener().onPreferenceClick(reboot);
		// The reboot runs on its own thread, so the test polls the log. The exact log then shows
		// the root check's id call came first and nothing else ran.
		Harness.await(() -> suLog.exists() && read(suLog).contains("-c reboot now"), 15);
		assertEquals("-c id\n-c reboot now\n", read(suLog));
	}

	/**
	 * Any read failure, such as a missing file, returns an empty string, so polling loops keep
	 * waiting instead of failing.
	 */
	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
