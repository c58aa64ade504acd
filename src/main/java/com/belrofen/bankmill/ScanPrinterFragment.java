/*
 * Lists the Bluetooth printers held by Utlis.getPairPrinterList and reloads that list when
 * Bluetooth discovery reports a DPU- or Zebra device or finishes. discoveryReceiver is registered
 * for both actions in onCreateView and unregistered in onDestroyView, so its registration follows
 * the lifetime of the view. Each stored entry is a "name_address" string that is split into a list
 * item. Cancel replaces this screen with HomeFragment and passes along the same arguments.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScanPrinterFragment extends Fragment {

	Button scanButton;
	Button cancelButton;
	ListView deviceListView;
	private BluetoothDeviceListArrayAdapter deviceAdapter;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Replaced by whatever Utlis returns on each load; entries are "name_address" strings.
	 */
	public Set<String> printerList = new HashSet<String>();
    TextView label;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.scan_printer_frag, container, false);

		// Initiate bluetooth adapter.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered twice, once per filter; the single unregisterReceiver
		// call in onDestroyView removes both registrations.
		getActivity().registerReceiver(discoveryReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(discoveryReceiver, filter);
		label = (TextView) v.findViewById(R.id.label);
		deviceListView = (ListView) v.findViewById(R.id.list_paired_devices);
		cancelButton = (Button) v.findViewById(R.id.button_scan_cancel);
        ArrayList<BluetoothDeviceListItem> lstItem = new ArrayList<BluetoothDeviceListItem>();
		deviceAdapter = new BluetoothDeviceListArrayAdapter(getActivity(), 
				lstItem);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                HomeFragment homeFragment = new HomeFragment();
                // The same arguments Bundle is passed on unchanged to HomeFragment.
                Bundle args= getArguments();
                homeFragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.main_fragment, homeFragment).commit();
			}
		});
		scanButton = (Button) v.findViewById(R.id.button_Scan);
        scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// We should retrieve paired bluetooth devices
		loadPairedPrinters();

		return v;

	}

	@Override
	public void onDestroyView() {
		// Balances the registration in onCreateView, so a recreated view registers the receiver
		// again without leaving an old one behind.
		getActivity().unregisterReceiver(discoveryReceiver);
		super.onDestroyView();
	}
	
	private void loadPairedPrinters() {
		
		try {
			printerList = Utlis.getPairPrinterList(getActivity());
			String printer;
			String[] arrPrinter;
			String printerName;
			String printerAddress;
			// A null or empty set leaves the adapter's current items in place instead of clearing
			// them.
			if (printerList != null && printerList.size() != 0) {
				// Cleared before refilling so that repeated loads from broadcasts do not duplicate
				// rows.
				deviceAdapter.clear();
				for (Iterator<String> it = printerList.iterator(); it.hasNext();) {
					
					printer = it.next();
					
					// Splits on every underscore, so only the text before the first "_" becomes
					// the name and the next piece the address; e.g. "DPU_A_01:02" gives name "DPU"
					// and address "A".
					arrPrinter = printer.split("_");
					// An entry with no underscore has one part; skipping it avoids an index error
					// on arrPrinter[1].
					if (arrPrinter.length < 2) {
						Log.w("ScanPrinterFragment", "Skipping malformed printer entry");
						continue;
					}
					
					printerName = arrPrinter[0];
					printerAddress = arrPrinter[1];
						
					BluetoothDeviceListItem item = new BluetoothDeviceListItem(
							printerName, printerAddress);
					deviceAdapter.add(item);
				}
				
			}

		} catch (Exception ex) {
			// Any failure while reading or parsing the stored list is logged and leaves the list
			// as it was.
			Log.e("ScanPrinterFragment", "Failed to load paired printers", ex);
		}
	}
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Discovered devices may report no name, so the null checks come before the
				// startsWith test below.
				if (device != null && device.getName() != null
						&& device.getAddress() != null) {
					// Only DPU- and Zebra printers are accepted
					if (device.getName().startsWith("DPU-")
							|| Utlis.isZebraPrinter(device.getName())) {
						// The found device is not added here; the list is reloaded from what Utlis
						// has stored.
						loadPairedPrinters();
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// When discovery ends, the list is reloaded once more so that it shows the final
				// stored set.
				loadPairedPrinters();
				dismissScanDialog(102);
			}

		}
	};
	
	private void dismissScanDialog(int id) {
	}
}
