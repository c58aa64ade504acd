package com.belrofen.bankmill.bluetoothFPS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth serial (SPP) link to the handheld terminal. The streams of the open link are kept in
 * the static mosOut and misIn, which the terminal SDK classes are built on.
 */
public class BluetoothComm {

	private static final String TAG = "BluetoothComm";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static boolean BTconnected = false;
	public static OutputStream mosOut = null;
	public static InputStream misIn = null;

	private String macAddress;
	private BluetoothSocket socket;

	public BluetoothComm(String macAddress) {
		this.macAddress = macAddress;
	}

	/*
	 * opens the RFCOMM link to the device; true when connected
	 */
	public boolean createConn1() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			mosOut = socket.getOutputStream();
			misIn = socket.getInputStream();
			BTconnected = true;
			return true;
		} catch (IOException e) {
			Log.e(TAG, "connect failed " + e);
			closeConn();
			return false;
		}
	}

	public boolean isConnect() {
		return socket != null && socket.isConnected();
	}

	public void closeConn() {
		BTconnected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		mosOut = null;
		misIn = null;
	}
}
