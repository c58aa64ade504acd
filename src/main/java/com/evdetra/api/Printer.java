package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.PrinterInterruptTask;
import unnamed.PrinterTimeoutTask;

/**
 * Driver for the terminal's printer, peripheral 1. Text is collected locally by iPrinterAddData
 * and sent by iStartPrinting; iBmpPrint, iGetBatteryStatus and sGetFirmwareVersion each run one
 * exchange. Every exchange drains stale input, sends one frame and waits up to 10 s for the reply.
 *
 * Command frame: 1B, command, length high, length low, payload, LRC.
 * Reply frame:   1B, command, status, length high, length low, data, LRC.
 * The LRC is the XOR of all bytes before it. Commands:
 *   01 print text: payload is the added data as records of font, length high, length low and
 *      the UTF-8 text; sent once per copy.
 *   02 print bitmap: payload is the BMP file as read.
 *   03 battery: no payload; data is one byte, the charge in percent.
 *   04 firmware version: no payload; data is the version text.
 * Status 00 is success, 01 paper out, 02 platen open, 03 improper voltage, anything else a
 * failure.
 */
public class Printer {

	private static final String TAG = "Prowess SDK 1.1.9Printer";

	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;
	public static final int PAPER_OUT = -2;
	public static final int PLATEN_OPEN = -3;
	public static final int IMPROPER_VOLTAGE = -7;
	public static final int PARAM_ERROR = -10;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;

	private static final byte FRAME_START = 0x1B;
	private static final byte PRINT_TEXT = 0x01;
	private static final byte PRINT_BITMAP = 0x02;
	private static final byte BATTERY = 0x03;
	private static final byte FIRMWARE_VERSION = 0x04;
	private static final int PRINTER_PERIPHERAL = 1;

	private static volatile boolean debugEnabled = Setup.debug;

	private Setup setup;
	private OutputStream outputStream;
	private InputStream inputStream;
	private int returnCode = SUCCESS;
	private ByteBuffer printData = new ByteBuffer();

	/**
	 * Static, so PrinterTimeoutTask sets it without the instance. Cleared at the start of every
	 * exchange.
	 */
	private static volatile boolean timedOut = false;
	private Timer timeoutTimer;
	private TimerTask timeoutTask;

	private FlushThread workerThread;
	private Timer flushTimer;
	private TimerTask flushTask;
	private long flushDelay = 300;
	private volatile boolean workerStopped = false;

	public Printer(Setup setup, OutputStream outputStream, InputStream inputStream) throws Exception {
		if (setup == null || outputStream == null || inputStream == null) {
			throw new Exception("Null Parameters");
		}
		this.setup = setup;
		this.outputStream = outputStream;
		this.inputStream = inputStream;
	}

	/**
	 * Empties the data collected for printing.
	 */
	public int iFlushBuf() {
		printData = new ByteBuffer();
		return SUCCESS;
	}

	/**
	 * Adds text in the given font to the data iStartPrinting sends. Nothing goes to the printer
	 * here.
	 */
	public int iPrinterAddData(byte font, String data) {
		if (data == null) {
			return PARAM_ERROR;
		}
		byte[] text = data.getBytes(StandardCharsets.UTF_8);
		if (text.length > 0xFFFF) {
			return PARAM_ERROR;
		}
		printData.appendByte(font);
		printData.appendByte((byte) (text.length >> 8));
		printData.appendByte((byte) text.length);
		printData.appendBytes(text);
		return SUCCESS;
	}

	/**
	 * Prints the collected data noOfCopies times and returns the printer's status.
	 */
	public int iStartPrinting(int noOfCopies) {
		int status = prepare();
		if (status != SUCCESS) {
			return status;
		}
		byte[] payload = printData.getBuffer();
		if (noOfCopies < 1 || payload.length == 0 || payload.length > 0xFFFF) {
			return PARAM_ERROR;
		}
		for (int copy = 0; copy < noOfCopies; copy++) {
			byte[] reply = transceive(PRINT_TEXT, payload);
			if (reply == null) {
				return returnCode;
			}
			status = statusOf(reply);
			if (status != SUCCESS) {
				return status;
			}
		}
		return SUCCESS;
	}

	/**
	 * Prints the BMP file read from bmpStream and returns the printer's status.
	 */
	public int iBmpPrint(InputStream bmpStream) {
		byte[] bmp;
		try {
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int count;
			while ((count = bmpStream.read(chunk)) != -1) {
				read.write(chunk, 0, count);
			}
			bmp = read.toByteArray();
		} catch (Exception e) {
			return PARAM_ERROR;
		}
		if (bmp.length == 0 || bmp.length > 0xFFFF) {
			return PARAM_ERROR;
		}
		int status = prepare();
		if (status != SUCCESS) {
			return status;
		}
		byte[] reply = transceive(PRINT_BITMAP, bmp);
		if (reply == null) {
			return returnCode;
		}
		return statusOf(reply);
	}

	/**
	 * The battery charge in percent, or a negative error code.
	 */
	public int iGetBatteryStatus() {
		int status = prepare();
		if (status != SUCCESS) {
			return status;
		}
		byte[] reply = transceive(BATTERY, new byte[0]);
		if (reply == null) {
			return returnCode;
		}
		status = statusOf(reply);
		if (status != SUCCESS) {
			return status;
		}
		byte[] data = dataOf(reply);
		if (data.length < 1) {
			return FAILURE;
		}
		return data[0] & 0xFF;
	}

	/**
	 * The firmware version text, or null on any error.
	 */
	public String sGetFirmwareVersion() {
		if (prepare() != SUCCESS) {
			return null;
		}
		byte[] reply = transceive(FIRMWARE_VERSION, new byte[0]);
		if (reply == null || statusOf(reply) != SUCCESS) {
			return null;
		}
		return new String(dataOf(reply), StandardCharsets.US_ASCII);
	}

	/**
	 * The gate every exchange passes first, in the order FPS uses: stream refresh, device check,
	 * streams, then switching the terminal to the printer.
	 */
	private int prepare() {
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int status = checkDevice();
		if (status != SUCCESS) {
			return status;
		}
		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}
		if (setup.getReaderType() != PRINTER_PERIPHERAL
				&& setup.activatePeripheral(PRINTER_PERIPHERAL, outputStream, inputStream) != 10) {
			return INACTIVE_PERIPHERAL;
		}
		return SUCCESS;
	}

	/**
	 * As in FPS, an unactivated library does not stop the printer: the mode decides, and
	 * DEMO_MODE prints.
	 */
	private synchronized int checkDevice() {
		if (!setup.isPeripheralActive()) {
			return INACTIVE_PERIPHERAL;
		}
		setup.setStreams(outputStream, inputStream);
		if (setup.getMode() == Setup.Mode.DEVICE_LIST) {
			if (setup.isDeviceVerified() || setup.verifyDevice(null, outputStream, inputStream) == 10) {
				return SUCCESS;
			}
			return INVALID_DEVICE_ID;
		} else if (setup.getMode() == Setup.Mode.FULL_VERSION || setup.getMode() == Setup.Mode.DEMO_MODE) {
			return SUCCESS;
		}
		return ILLEGAL_LIBRARY;
	}

	private void reinitStreams() {
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();
		setup.setStreamsChanged(false);
		if (debugEnabled) Log.d(TAG, "IO streams Printer re initialized");
	}

	private static byte[] buildFrame(byte command, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = FRAME_START;
		frame[1] = command;
		frame[2] = (byte) (payload.length >> 8);
		frame[3] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		frame[frame.length - 1] = lrc(frame, frame.length - 1);
		return frame;
	}

	private static byte lrc(byte[] bytes, int length) {
		byte lrc = 0;
		for (int i = 0; i < length; i++) {
			lrc ^= bytes[i];
		}
		return lrc;
	}

	/**
	 * Sends one command and returns the whole reply frame, or null with returnCode set: FAILURE
	 * on a timeout, a broken stream or a reply that is not a well-formed answer to the command.
	 * Only the wait for the first reply byte is timed.
	 */
	private byte[] transceive(byte command, byte[] payload) {
		timedOut = false;
		returnCode = SUCCESS;
		byte[] frame = buildFrame(command, payload);
		try {
			flushJunkData();
			outputStream.write(frame);
			outputStream.flush();
			if (debugEnabled) Log.d(TAG, "Sent Data: " + HexString.bufferToHex(frame));

			// The wait does not hold the stream's lock, so a stream that locks itself on writes
			// can still be fed meanwhile.
			startTimeout();
			while (inputStream.available() <= 0) {
				if (timedOut) {
					if (debugEnabled) Log.e(TAG, "Timeout Occourred");
					returnCode = FAILURE;
					return null;
				}
				SystemClock.sleep(20);
			}
			cancelTimeout();

			synchronized (inputStream) {
				DataInputStream in = new DataInputStream(inputStream);
				byte[] header = new byte[5];
				in.readFully(header);
				int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
				byte[] reply = new byte[length + 6];
				System.arraycopy(header, 0, reply, 0, 5);
				in.readFully(reply, 5, length + 1);
				if (debugEnabled) Log.d(TAG, "Response: " + HexString.bufferToHex(reply));

				if (reply[0] != FRAME_START || reply[1] != command
						|| lrc(reply, reply.length - 1) != reply[reply.length - 1]) {
					returnCode = FAILURE;
					return null;
				}
				return reply;
			}
		} catch (Exception e) {
			if (debugEnabled) Log.e(TAG, "Send Exception generated " + e);
			cancelTimeout();
			returnCode = FAILURE;
			return null;
		}
	}

	private static int statusOf(byte[] reply) {
		switch (reply[2]) {
			case 0x00:
				return SUCCESS;
			case 0x01:
				return PAPER_OUT;
			case 0x02:
				return PLATEN_OPEN;
			case 0x03:
				return IMPROPER_VOLTAGE;
			default:
				return FAILURE;
		}
	}

	private static byte[] dataOf(byte[] reply) {
		byte[] data = new byte[reply.length - 6];
		System.arraycopy(reply, 5, data, 0, data.length);
		return data;
	}

	private void startTimeout() {
		timeoutTimer = new Timer();
		timeoutTask = new PrinterTimeoutTask(this);
		timeoutTimer.schedule(timeoutTask, 10000L);
	}

	private void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTask = null;
		timeoutTimer = null;
	}

	/**
	 * Drains what is waiting on the input until PrinterInterruptTask stops the worker after
	 * flushDelay ms, so a reply read later belongs to the command just sent.
	 */
	private void flushJunkData() {
		workerStopped = false;
		workerThread = new FlushThread();
		workerThread.start();
		flushTimer = new Timer();
		flushTask = new PrinterInterruptTask(this);
		flushTimer.schedule(flushTask, flushDelay);
		while (!workerStopped) {
			SystemClock.sleep(20);
		}
		flushTimer.cancel();
		flushTask = null;
		flushTimer = null;
		workerThread = null;
	}

	public class FlushThread extends Thread {

		private FlushThread() {
		}

		@Override
		public void run() {
			try {
				while (!workerStopped) {
					synchronized (inputStream) {
						int available = inputStream.available();
						if (available > 0) {
							inputStream.read(new byte[available]);
						}
					}
					SystemClock.sleep(20);
				}
			} catch (Exception e) {
				// A failed stream also ends the wait in flushJunkData.
				setWorkerStopped(Printer.this, true);
			}
		}
	}

	/**
	 * These static accessors let the timer tasks in unnamed reach this instance's state.
	 */
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static FlushThread getWorkerThread(Printer printer) {
		return printer.workerThread;
	}

	public static void setWorkerThread(Printer printer, FlushThread thread) {
		printer.workerThread = thread;
	}

	public static void setWorkerStopped(Printer printer, boolean stopped) {
		printer.workerStopped = stopped;
	}

	public static void setTimedOut(boolean value) {
		timedOut = value;
	}

	public static void handleTimeout(Printer printer) {
		printer.cancelTimeout();
	}

	public static void setReturnCode(Printer printer, int code) {
		printer.returnCode = code;
	}
}
