/*
 * Stand-in for the AEM Scrybe Bluetooth receipt printer SDK (com.aem.api), which no package
 * registry serves; not the real SDK.
 */
package com.aem.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Pairing and connecting go through Android's Bluetooth API; printing only records (see
 * AEMPrinter).
 */
public class AEMScrybeDevice {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Told when a discovery ends; this stand-in starts none (the app never asks for one).
	private final IAemScrybe callback;
	private BluetoothSocket socket;
	private AEMPrinter printer;

	public AEMScrybeDevice(IAemScrybe callback) {
		this.callback = callback;
	}

	/**
	 * Names of the bonded Bluetooth devices.
	 */
	public ArrayList<String> getPairedPrinters() {
		ArrayList<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				names.add(device.getName());
			}
		}
		return names;
	}

	/**
	 * Starts bonding with the device at this address.
	 */
	public String pairPrinter(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		return device.createBond() ? "Pairing started" : "Pairing failed";
	}

	/**
	 * Opens a serial-port connection to the bonded device with this name.
	 */
	public void connectToPrinter(String name) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (name.equals(device.getName())) {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					socket.connect();
					printer = new AEMPrinter();
					return;
				}
			}
		}
		throw new IOException("Service discovery failed: " + name + " is not paired");
	}

	/**
	 * The printer of the open connection, or null before connectToPrinter succeeds.
	 */
	public AEMPrinter getAemPrinter() {
		return printer;
	}

	public void disConnectPrinter() throws IOException {
		printer = null;
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
