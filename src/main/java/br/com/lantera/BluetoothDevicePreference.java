package br.com.lantera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.Set;

public class BluetoothDevicePreference extends ListPreference {

	public BluetoothDevicePreference(Context context) {
		this(context, null);
	}
	
	public BluetoothDevicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		BluetoothAdapter btadapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btadapter != null ? btadapter.getBondedDevices()
        		: Collections.<BluetoothDevice>emptySet();
        CharSequence[] entries = new CharSequence[pairedDevices.size() + 1];
        CharSequence[] entryValues = new CharSequence[pairedDevices.size() + 1];
        entries[0] = "Não usar expansão";
        entryValues[0] = "";
        int i = 1;
        for (BluetoothDevice device : pairedDevices) {
        	entries[i] = device.getName() + "\n" + device.getAddress();
        	entryValues[i] = device.getAddress();
            i++;
        }
        setEntries(entries);
        setEntryValues(entryValues);
	}
	
	
}
