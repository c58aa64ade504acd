package com.belrofen.bankmill;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PrinterScanActivity extends Activity {

	Button scanButton;
	ListView printerListView;
	private BluetoothDeviceListArrayAdapter deviceAdapter;
	private BluetoothAdapter bluetoothAdapter = null;
	public Set<String> printerList = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_scan_main);

		// Initiate bluetooth adapter.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(discoveryReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, filter);
		printerListView = (ListView) findViewById(R.id.list_paired_devices);
		ArrayList<BluetoothDeviceListItem> lstItem = new ArrayList<BluetoothDeviceListItem>();
		deviceAdapter = new BluetoothDeviceListArrayAdapter(
				getApplicationContext(), lstItem);
		printerListView.setAdapter(deviceAdapter);
		printerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the device item from the clicked position
				ListView list = (ListView) parent;
				BluetoothDeviceListItem item = (BluetoothDeviceListItem) list
						.getItemAtPosition(position);
				
				Intent printer = null;
				Bundle b = new Bundle();
				b.putString("PrinterAddress", item.getDeviceAddress());
				b.putString("PrinterName", item.getDeviceName());
				// Add this bundle to the intent
				printer.putExtras(b);
				startActivity(printer);
				finish();
			}
		});

		scanButton = (Button) findViewById(R.id.button_Scan);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startScan();
				deviceAdapter.clear();
			}
		});
		
		loadPairedPrinters();

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(discoveryReceiver);
		super.onDestroy();
	}
	
	/**
	 * Start the bluetooth scanning for available printer on android devices. It displays the scanning dialog to user till the scanning process ends.
	 * FInally the available devices will be listed on the screen.
	 */
	private void startScan() {
		bluetoothAdapter.startDiscovery();
		showDialog(102);
		Utlis.clearPrinterList(PrinterScanActivity.this);
	}
	// We're going to display dialogs on screen
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = super.onCreateDialog(id);
			switch (id) {

			case 102:
				dialog = createScanDialog();
				break;
			}
			return dialog;
		}
		
		private void dismissDialogSafely(int id) {
			try {
				dismissDialog(id);
			} catch (Exception err) {

			}
		}
		
		/**
		 * Builds and shows the non-cancelable scanning progress dialog.
		 */
		private Dialog createScanDialog() {

			ProgressDialog dialog = new ProgressDialog(PrinterScanActivity.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
			TextView msg = (TextView) dialog.findViewById(android.R.id.message);
			msg.setTextSize(13);
			msg.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			msg.setText("Scanning printers..");
			return dialog;
		}
		/**
		 * Refreshes the list view with the printers stored by Utlis.
		 */
		private void loadPairedPrinters() {
			
			try {
				//Get the printer name and address to display in list view. 
				printerList = Utlis.getPairPrinterList(PrinterScanActivity.this);
				String printer;
				String[] arrPrinter;
				String printerName;
				String printerAddress;
				if (printerList != null && printerList.size() != 0) {
					//Clear list view having previous data.
					deviceAdapter.clear();
					for (Iterator<String> it = printerList.iterator(); it.hasNext();) {
						
						printer = it.next();
						
						arrPrinter = printer.split("_");//Printer name and address joined by '_'
						printerName = arrPrinter[0];
						printerAddress = arrPrinter[1];
						BluetoothDeviceListItem item = new BluetoothDeviceListItem(
								printerName, printerAddress);
						deviceAdapter.add(item);
					}
					
				}

			} catch (Exception ex) {
				ex.toString();
			}
		}
		private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

			/**
			 * Called for every device found and when the bluetooth scan completes.
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {

					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null && device.getName() != null
							&& device.getAddress() != null) {
						// Only DPU- and Zebra printers are accepted
						if (device.getName().startsWith("DPU-")
								|| Utlis.isZebraPrinter(device.getName())) {
							// Concat the name with address to be stored
							String printer = device.getName() + "_" + device.getAddress();
							Utlis.addActivePrinterList(printer,
									PrinterScanActivity.this);//Add the printer in list.
							//Update the datalist to be displayed.
							loadPairedPrinters();
						}
					}

				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					//Update the device list to be displayed in list.
					loadPairedPrinters();
					dismissDialogSafely(102);
				}

			}
		};
}
