package com.belrofen.bankmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import terminal.Terminal;

/**
 * The host's part for the stand-in terminal (stubs/terminal): puts it in Bluetooth range with two
 * receipt printers a scan may find and the paired Bluetooth receipt printer, answers a discovery
 * with them, and gives the sockets the app connects the terminal's streams. The shadows are
 * registered in robolectric.properties.
 */
public class TerminalHost {
	public static final String NAME = "LEOPARD-0427";
	public static final String ADDRESS = "00:04:3E:51:04:27";
	/** The paired printer the com.aem.api printer SDK connects to (printer "BTPRinter"). */
	public static final String BT_PRINTER = "AEM-SCRYBE-2401";

	static Terminal terminal;
	private static final List<BluetoothDevice> inRange = new ArrayList<>();
	private static boolean discoveryPending;

	/** Brings the terminal (a new one when null) and the printers into range; returns the terminal. */
	public static Terminal attach(Terminal t) {
		terminal = t != null ? t : new Terminal(NAME, ADDRESS);
		inRange.clear();
		inRange.add(device(terminal.name, terminal.address));
		inRange.add(device("DPU-414", "00:12:6F:33:41:40"));
		inRange.add(device("ZQ520", "AC:3F:A4:52:05:20"));
		BluetoothDevice btPrinter = device(BT_PRINTER, "00:1B:35:24:01:07");
		inRange.add(btPrinter);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(btPrinter)));
		return terminal;
	}

	private static BluetoothDevice device(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Reports a discovery the app started: ACTION_FOUND for each device in range, then
	 * ACTION_DISCOVERY_FINISHED. Runs when the main thread is free, or before an AsyncTask's
	 * background work (AsyncTasks run inline here, so a task waiting there for the result would
	 * otherwise hold the main thread and never see it).
	 */
	public static void reportDiscovery() {
		if (!discoveryPending)
			return;
		discoveryPending = false;
		for (BluetoothDevice device : inRange)
			deliver(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	private static void deliver(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		for (BroadcastReceiver receiver : new ArrayList<>(shadowOf(app).getReceiversForIntent(intent)))
			receiver.onReceive(app, intent);
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			discoveryPending = true;
			new Handler(Looper.getMainLooper()).post(TerminalHost::reportDiscovery);
			return super.startDiscovery();
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice device;

		/** A socket to this device (Robolectric's gives one socket for all devices). */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			((Socket) Shadow.extract(socket)).address = device.getAddress();
			return socket;
		}
	}

	/** Connects to a device in range: the terminal's link, or (the printers) a link nothing answers on. */
	@Implements(BluetoothSocket.class)
	public static class Socket {
		String address;
		private Terminal.Link link;
		private InputStream in;
		private OutputStream out;

		@Implementation
		protected void connect() throws IOException {
			if (terminal != null && terminal.address.equals(address)) {
				link = terminal.connect();
				in = link.in;
				out = link.out;
			} else if (inRange.stream().anyMatch(d -> d.getAddress().equals(address))) {
				in = new ByteArrayInputStream(new byte[0]);
				out = OutputStream.nullOutputStream();
			} else {
				throw new IOException("read failed, socket might closed or timeout, read ret: -1");
			}
		}

		@Implementation
		protected InputStream getInputStream() {
			return in;
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return out;
		}

		@Implementation
		protected boolean isConnected() {
			return in != null;
		}

		@Implementation
		protected void close() {
			if (link != null)
				link.close();
			link = null;
			in = null;
			out = null;
		}
	}
}
