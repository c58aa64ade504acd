/*
 * Builds its list UI in code, registers a receiver for found devices and for the end of discovery,
 * then starts the scan. Found names pile up in the ArrayAdapter behind the ListView. The receiver
 * is registered in onCreate and unregistered in onDestroy as a pair. Discovery is cancelled both
 * on selection and on destroy, because an active scan otherwise keeps running and slows Bluetooth
 * connections.
 */
package com.belrofen.bankmill.bluetoothFPS;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Scans for Bluetooth devices and lists their names. A tap on a name returns RESULT_OK with the
 * name in the extra "NAME".
 */
public class Act_BTDiscovery extends Activity {

	private BluetoothAdapter btAdapter;
	private ArrayAdapter<String> deviceNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Scanning...");
		// Backed by a fresh modifiable ArrayList, which add() needs; a fixed-size list would throw
		// on add.
		deviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView = new ListView(this);
		listView.setAdapter(deviceNames);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				btAdapter.cancelDiscovery();
				Intent result = new Intent();
				result.putExtra("NAME", deviceNames.getItem(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		setContentView(listView);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, filter);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Results arrive asynchronously through discoveryReceiver; startDiscovery only begins the
		// scan.
		btAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		// Stops the scan so it does not keep running after the screen closes.
		btAdapter.cancelDiscovery();
		unregisterReceiver(discoveryReceiver);
		super.onDestroy();
	}

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				// Devices with no readable name are skipped, and a name already listed is not
				// added again, so two devices sharing a name show as one entry.
				if (name != null && deviceNames.getPosition(name) < 0) {
					deviceNames.add(name);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The list stays and can still be tapped after the scan ends.
				setTitle("Select a device");
			}
		}
	};
}
