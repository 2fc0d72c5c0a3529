/*
 * Checks MainActivity's settings screen on Robolectric. Each summary must show its stored value,
 * or a prompt when the value is blank, and must follow a later change in shared preferences. The
 * interval dialog's seek bar must not store less than 3 minutes. The Bluetooth module list must
 * shrink to one empty choice on a phone without Bluetooth.
 */
package br.com.lantera;

import static org.junit.Assert.assertEquals;

import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void summariesShowTheSettingsAndFollowAChange() {
		// Values are written before the activity is built, so the summaries come from them at
		// creation. txInterval and tel1 are left unset to show the default and the prompt.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("servURL", "http://example.test").putString("porta", "1001")
				.putString("location_provider", "network").putString("tel2", "5511999990000").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("http://example.test", activity.findPreference("servURL").getSummary());
		assertEquals("1001", activity.findPreference("porta").getSummary());
		assertEquals("network", activity.findPreference("location_provider").getSummary());
		assertEquals("3 minuto(s)", activity.findPreference("txInterval").getSummary());
		assertEquals("Cadastrar telefone 1", activity.findPreference("tel1").getSummary());
		assertEquals("5511999990000", activity.findPreference("tel2").getSummary());

		// A tel2 holding a single space counts as blank and brings the prompt back.
		activity.sharedPreferences.edit().putString("porta", "2002").putString("tel2", " ").commit();
		assertEquals("2002", activity.findPreference("porta").getSummary());
		assertEquals("Cadastrar telefone 2", activity.findPreference("tel2").getSummary());

		// the interval's seek bar, opened from the screen, keeps to its minimum of 3
		DialogPreference interval = (DialogPreference) activity.findPreference("txInterval");
		// Opens the dialog the way a tap would, using the preference's order as its list position.
		activity.getPreferenceScreen().onItemClick(activity.getListView(), null, interval.getOrder(), 0);
		// The seek bar is the third child of the dialog's custom content, so a layout change would
		// move it.
		ViewGroup content = (ViewGroup) ((ViewGroup) interval.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
		SeekBar bar = (SeekBar) content.getChildAt(2);
		bar.setProgress(7);
		assertEquals("7 minuto(s)", interval.getSummary());
		// Progress 1 is stored as 3, which shows the minimum is enforced on the stored value and
		// not only in the summary.
		bar.setProgress(1);
		assertEquals(3, activity.sharedPreferences.getInt("txInterval", 0));
		assertEquals("3 minuto(s)", interval.getSummary());
	}

	@Test
	public void settingsOpenOnAPhoneWithoutBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListPreference module = (ListPreference) activity.findPreference("bt_expansao");
		// With Bluetooth unsupported, only the "no module" choice remains, and its value is the
		// empty string.
		assertEquals(1, module.getEntries().length);
		assertEquals("", module.getEntryValues()[0]);
	}
}
