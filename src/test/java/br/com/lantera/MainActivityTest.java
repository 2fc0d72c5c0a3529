package br.com.lantera;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void summariesShowTheSettingsAndFollowAChange() {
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

		activity.sharedPreferences.edit().putString("porta", "2002").putInt("txInterval", 7)
				.putString("tel2", " ").commit();
		assertEquals("2002", activity.findPreference("porta").getSummary());
		assertEquals("7 minuto(s)", activity.findPreference("txInterval").getSummary());
		assertEquals("Cadastrar telefone 2", activity.findPreference("tel2").getSummary());
	}
}
