package br.com.lantera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class MainActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = MainActivity.class.getSimpleName(); 
	
	SharedPreferences sharedPreferences;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		findPreference("root").setOnPreferenceClickListener(
				new RootClickListener(this));
		findPreference("servico_inic").setOnPreferenceClickListener(
				new StartServiceClickListener(this));
		findPreference("servico_para").setOnPreferenceClickListener(
				new StopServiceClickListener(this));

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		String servURL = sharedPreferences.getString("servURL", "");
		if (servURL.length() > 0)
			findPreference("servURL").setSummary(servURL);
		String porta = sharedPreferences.getString("porta", "");
		if (porta.length() > 0)
			findPreference("porta").setSummary(porta);
		
		String locationProvider = sharedPreferences.getString("location_provider", "");
		if (locationProvider.length() > 0)
			findPreference("location_provider").setSummary(locationProvider);

		findPreference("txInterval").setSummary(sharedPreferences.getInt("txInterval", 3) + " minuto(s)");
		
		findPreference("reboot").setOnPreferenceClickListener(
				new RebootClickListener(this));

		for (int i = 1; i < 6; i++) {
			String tel = sharedPreferences.getString("tel" + i, "Cadastrar telefone " + i);
			if (tel == null || tel.trim().length() == 0) {
				tel = "Cadastrar telefone " + i;
			}
			findPreference("tel" + i).setSummary(tel);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.activity_main, menu);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;

		switch (item.getItemId()) {

		case R.id.menu_inicar:

			new PortCheckTask(this).execute();
			break;

		default:

			returnValue = super.onOptionsItemSelected(item);

		}

		return returnValue;

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop listening for preference changes while paused
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listen for preference changes again
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("txInterval")) {
			Preference txInterval = findPreference(key);
			txInterval.setSummary(sharedPreferences.getInt(key, 3) + " minuto(s)");
		} else if (key.equals("servURL")) {
			findPreference("servURL").setSummary(
					sharedPreferences.getString("servURL", ""));
		} else if (key.equals("porta")) {
			findPreference("porta").setSummary(
					sharedPreferences.getString("porta", ""));
		}
		
		else if (key.equals("location_provider")) {
			findPreference("location_provider").setSummary(
					sharedPreferences.getString("location_provider", ""));
		}
		
		else {
			for (int i = 1; i < 6; i++) {
				String telN = "tel" + i;
				if (key.equals(telN)) {
					String tel = this.sharedPreferences.getString(telN,
							"Cadastrar telefone " + i);
					if (tel == null || tel.trim().length() == 0) {
						tel = "Cadastrar telefone " + i;
					}
					findPreference(telN).setSummary(tel);
					break;
				}
			}
		}
	}

}
