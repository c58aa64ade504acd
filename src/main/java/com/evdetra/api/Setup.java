package com.evdetra.api;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * State the terminal's SDK classes share: the licence, the peripheral the terminal is switched
 * to and the streams of the terminal last checked.
 *
 * Licence: blActivateLibrary reads the licence raw resource, but no key is accepted, so the
 * library stays unactivated in DEMO_MODE. isLibraryValid and isLicensed stay false and each SDK
 * class reports its own code where it checks them.
 */
public class Setup {

	private static final String TAG = "Prowess SDK 1.1.9Setup";

	/**
	 * Turns on the SDK's debug logging. Most SDK classes copy it once, when they load.
	 */
	public static boolean debug = false;

	public enum Mode {
		DEVICE_LIST,
		FULL_VERSION,
		DEMO_MODE
	}

	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean streamsChanged = false;

	// 0 until an SDK class switches the terminal to one of its peripherals
	private int activePeripheral = 0;

	private boolean pcbResetPending = false;
	private boolean pcbTogglePending = false;
	private boolean primaryResetPending = false;
	private boolean secondaryResetPending = false;

	// Set through unnamed.SetupInterruptTask and unnamed.SetupTimeoutTask
	private Thread workerThread;
	private volatile boolean interrupted = false;
	private static volatile boolean timedOut = false;

	/**
	 * Reads the licence resource. No key is accepted, so this always returns false and the
	 * library stays in DEMO_MODE.
	 */
	public boolean blActivateLibrary(Context context, int licenceResId) {
		try {
			InputStream licence = context.getResources().openRawResource(licenceResId);
			int length = 0;
			while (licence.read() != -1) {
				length++;
			}
			licence.close();
			if (debug) Log.d(TAG, "Licence resource read, " + length + " bytes");
		} catch (Exception e) {
			if (debug) Log.e(TAG, "Licence resource not readable: " + e);
		}
		return false;
	}

	public Mode getMode() {
		return Mode.DEMO_MODE;
	}

	/**
	 * True once the library is activated; it never is.
	 */
	public boolean isLibraryValid() {
		return false;
	}

	/**
	 * True when a licence unlocks the full version; none does.
	 */
	public boolean isLicensed() {
		return false;
	}

	/**
	 * Only reached in DEVICE_LIST mode, which needs a licence naming the terminals.
	 */
	public boolean isDeviceVerified() {
		return false;
	}

	/**
	 * Returns 10 when the terminal is on the licence's device list. Without a licence there is no
	 * list, so no terminal passes.
	 */
	public int verifyDevice(String deviceId, OutputStream out, InputStream in) {
		return -1;
	}

	/**
	 * The terminal's peripherals are always powered.
	 */
	public boolean isPeripheralActive() {
		return true;
	}

	public boolean isPrimaryReaderEnabled() {
		return true;
	}

	public boolean isSecondaryReaderActive() {
		return true;
	}

	/**
	 * The peripheral the terminal is switched to (1 printer and magnetic card, 2 FPS, 3 and 4 the
	 * smart card readers, 5 and 6 the serial ports, 7 contactless, 8 SAM).
	 */
	public int getReaderType() {
		return activePeripheral;
	}

	/**
	 * Switches to the peripheral and returns 10. Each peripheral answers its own frames, so the
	 * terminal needs no switch command on the streams.
	 */
	public int activatePeripheral(int peripheral, OutputStream out, InputStream in) {
		activePeripheral = peripheral;
		return 10;
	}

	/**
	 * Takes the streams of the terminal an SDK class is checking. New streams mean another
	 * terminal, so the other SDK classes are told to take them over.
	 */
	public void setStreams(OutputStream out, InputStream in) {
		if (out != outputStream || in != inputStream) {
			outputStream = out;
			inputStream = in;
			streamsChanged = true;
		}
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public boolean isStreamRefreshEnabled() {
		return true;
	}

	public boolean hasStreamsChanged() {
		return streamsChanged;
	}

	public void setStreamsChanged(boolean changed) {
		streamsChanged = changed;
	}

	public boolean isPcbResetPending() {
		return pcbResetPending;
	}

	public void setPcbResetPending(boolean pending) {
		pcbResetPending = pending;
	}

	public boolean isPcbTogglePending() {
		return pcbTogglePending;
	}

	public void setPcbTogglePending(boolean pending) {
		pcbTogglePending = pending;
	}

	public boolean isPrimaryResetPending() {
		return primaryResetPending;
	}

	public void setPrimaryResetPending(boolean pending) {
		primaryResetPending = pending;
	}

	public boolean isSecondaryResetPending() {
		return secondaryResetPending;
	}

	public void setSecondaryResetPending(boolean pending) {
		secondaryResetPending = pending;
	}

	public static Thread getWorkerThread(Setup setup) {
		return setup.workerThread;
	}

	public static void setWorkerThread(Setup setup, Thread thread) {
		setup.workerThread = thread;
	}

	public static void setInterrupted(Setup setup, boolean value) {
		setup.interrupted = value;
	}

	public static void setTimedOut(boolean value) {
		timedOut = value;
	}

	/**
	 * Setup runs no timed exchange of its own, so there is no timer to cancel.
	 */
	public static void cancelTimeoutOf(Setup setup) {
	}
}
