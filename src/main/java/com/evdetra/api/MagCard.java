package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.MagCardInterruptTask;
import unnamed.MagCardTrackTask;
import unnamed.MagCardNextTrackTask;

/**
 * Reads magnetic stripe tracks from the peripheral over the given streams. vReadMagCardData blocks
 * the calling thread while helper threads and timers signal it through the volatile flags below;
 * results are fetched afterwards through the track getters and iGetReturnCode.
 */
public class MagCard {

	private int retryCount;
	private int returnCode;
	private String track1Data;
	private String track2Data;
	private String track3Data;
	private String statusMessage;
	private InputStream inputStream;
	private OutputStream outputStream;
	private long timeoutMillis; // Timeout in milliseconds (initially one hour)
	/**
	 * While waiting for a swipe, a true value is treated as a time out. Once a track start marker
	 * is read, receiveData sets it true itself.
	 */
	private volatile boolean dataReceived;

	/**
	 * This timer, nextTrackTimer and breakFlag belong to each MagCard instance, so a read on one
	 * instance does not replace another instance's timers or reset its breakFlag.
	 */
	private Timer timeoutTimer; // main timer to time out of receiving data
	private TimerTask timeoutTask; // task run when the receive timeout expires

	private AvailabilityChecker availabilityChecker;// helper thread to check availability of data

	private volatile boolean dataAvailable; // available means available data is
											// ready
	private volatile boolean breakFlag; // if true indicates to close availability
										// checker..

	private Timer junkFlushTimer; // Timer helper to timeout of the junk flush
									// task
	private TimerTask junkFlushTask; // task run when the junk flush delay expires

	private JunkDrainer junkDrainer;
	/**
	 * Milliseconds passed to the timer that bounds the junk drain in startJunkFlush.
	 */
	private long junkFlushDelay = 200;
	private volatile boolean junkFlushDone = false; // flag to check whether junk
													// flushing is done

	private TimerTask nextTrackTask; // task run when the next track delay expires
	private Timer nextTrackTimer; // timer to time out of waiting for the
											// next track
	private long nextTrackDelay = 500;
	/**
	 * Set from another thread through setTrackTimedOut when no track byte arrives within
	 * nextTrackDelay ms.
	 */
	private volatile boolean trackTimedOut;

	private static String logTag = "Prowess SDK 1.1.9MagCard"; // tag used with
																// android
																// debugging
																// messages

	// setup object holding the peripheral's input/output streams
	// (setup.getInputStream() and setup.getOutputStream())
	Setup setup;

	// list of error codes for mag card
	public static final int MAG_DEMO_VERSION = -51; // lib is in demo version
	public static final int MAG_ILLEGAL_LIBRARY = -50; // lib not activated
														// properly
	public static final int MAG_INACTIVE_PERIPHERAL = -52; // peripheral is not
															// active
	public static final int MAG_INVALID_DEVICE_ID = -53; // peripheral failed
															// to verify device
															// ID
	public static final int MAG_SUCCESS = 0; // function successfully completed
	public static final int MAG_FAIL = -1; // catch-all failure
	public static final int MAG_PARAM_ERROR = -3; // invalid parameter passed
													// into function
	public static final int MAG_LRC_ERROR = -4; // indicates error with read
												// mag stripe data
	public static final int MAG_NO_DATA = -5; // no data received
	public static final int MAG_TIME_OUT = -6; // timed out
	public static final int MAG_TRACK1_READERROR = -7; // function failed to
														// read track 1 data
	public static final int MAG_TRACK2_READERROR = -8; // function failed to
														// read track 2 data
	public static final int MAG_TRACK3_READERROR = -9; // function failed to
														// read track 3 data

	// current level of debugging for this class (defaults to setup debug level)
	private static volatile boolean debugEnabled = Setup.debug;

	/********************************************************
	 * Initialise the streams and command verification routines
	 * @throws Exception if any parameter is null
	 *******************************************************/
	public MagCard(Setup setup, OutputStream op, InputStream ip) throws Exception {
		retryCount = 0;
		returnCode = 0;
		track1Data = "";
		track2Data = "";
		track3Data = "";
		statusMessage = "";
		// Default of one hour; each read replaces it with the caller's timeout.
		timeoutMillis = 3600000;
		dataReceived = false;

		dataAvailable = false;

		junkFlushTimer = null;// Timer helper to break of the junk flush task
		junkFlushTask = null;
		junkDrainer = null;
		junkFlushDone = false;

		nextTrackDelay = 500;
		nextTrackTask = null;
		trackTimedOut = false;

		// Fields are set before the check, but a null argument still fails construction with an
		// exception.
		if (setup == null || op == null || ip == null) {
			throw new Exception("Null Parameters");
		}
		this.inputStream = ip;
		this.outputStream = op;
		this.setup = setup;
	}

	/*******************************************************
	 * Waits for a card swipe and reads up to three tracks
	 ****************************************************/
	private int receiveData(InputStream inputStream) {
		track1Data = "";
		track2Data = "";
		track3Data = "";

		// Blocks until junkFlushDone turns true, then sleeps another 500 ms, so every read starts
		// at least that late.
		flushJunkData();
		dataReceived = false;
		dataAvailable = false; // to indicate availability of data
		if (debugEnabled) {
			Log.e(logTag, "iReceiveMagneticStripData ");
		}
		trackTimedOut = false;
		if (inputStream == null) {
			returnCode = MAG_FAIL;
			return MAG_FAIL;
		}

		try { // try to flush out any remaining data from previous commands
			// Bytes left from earlier commands would otherwise be taken as the start of a swipe.
			if (inputStream.available() > 0) {
				byte[] dataBuf = new byte[inputStream.available()];
				int len1 = inputStream.read(dataBuf);

				if (debugEnabled) {
					Log.e(logTag, "Removing Initial Junk : " + len1 + " : " + HexString.bufferToHex(dataBuf));
				}
			}

			outputStream.flush();
			SystemClock.sleep(50);

			// Starts the availability checker thread and the overall timeout; both must be stopped
			// through cancelTimeout on every exit path.
			startTimeout(); // starting a time out
			do {
				if (debugEnabled) {
					Log.d(logTag, "I am wating for input - Rcv : " + dataReceived + ", Avi : " + dataAvailable);
				}
				// Nothing in this thread sets dataReceived before a track is read, so a true value
				// here can only come from another thread and means the wait timed out.
				if (dataReceived) {
					returnCode = MAG_TIME_OUT;
					if (debugEnabled) {
						Log.e(logTag, "Time out Happened..1..");
					}
					cancelTimeout();
					return MAG_TIME_OUT;
				}
				SystemClock.sleep(100);
				// Set by the checker when bytes arrive, or by cancelTimeout.
				if (dataAvailable) {

					break;
				}
			} while (true);

			if (debugEnabled) {
				Log.e(logTag, "Timer canceling");
			}
			cancelTimeout(); // normally if data is not recieved until time
								// out, timer time outs at predefined
								// interval.. if data is recieved, timer
								// should be cancelled

			if (dataReceived) {
				returnCode = MAG_TIME_OUT;
				if (debugEnabled) {
					Log.e(logTag, "Time out Happened..2..");
				}
				cancelTimeout();
				return MAG_TIME_OUT;
			}

			// Kept across tracks: for an unknown header byte no body is read, and the previous
			// track's LRC (or -1 before the first track) is compared instead.
			int receivedLrc = -1; // LRC byte received after a track's data
			for (int trackno = 1; trackno <= 3; trackno++) {

				boolean stopReading; // last track timed out
				boolean skipTrack; // an earlier track timed out

				StringBuffer track = new StringBuffer();

				trackTimedOut = false;

				// Each track gets its own wait of nextTrackDelay ms (500 by default).
				startNextTrackTimer();

				do {
					int lenAvailable = inputStream.available();
					if (debugEnabled) {
						Log.e(logTag, "I am wating for Track <" + trackno + "> data");
					}
					if (trackTimedOut) {
						if (debugEnabled) {
							Log.d(logTag, "...Track <" + trackno + "> data NOT AVAILABLE");
						}

						cancelNextTrackTimer();

						// A missing track 3 ends the read with MAG_SUCCESS; a missing track 1 or 2
						// only skips that track.
						stopReading = trackno == 3;
						skipTrack = trackno != 3;
						break;
					}
					SystemClock.sleep(50);

					if (lenAvailable > 0) {
						stopReading = false;
						skipTrack = false;
						break;
					}

				} while (true);

				cancelNextTrackTimer(); // normally if data is not recieved
										// until time out, timer time outs
										// at predefined interval.. if data
										// is recieved, timer should be
										// cancelled

				if (stopReading) {
					if (debugEnabled) {
						Log.e(logTag, "Break flag occoured");
					}
					return MAG_SUCCESS;
				}

				if (skipTrack) {
					continue;
				}

				// read() returns 0..255 or -1; cast to byte, the marker 0x8a becomes -118.
				int marker;
				while ((byte) (marker = inputStream.read()) != -118 /* 0x8a */) {
					// skip everything up to the track start marker
					if (marker == -1) {
						return MAG_FAIL;
					}
				}
				dataReceived = true;
				int trackDataCount;
				// The header byte is kept in the buffer, so it is part of the LRC and is later
				// stripped by decodeTrackData.
				trackDataCount = inputStream.read(); // 1st byte should
														// be 0xd0/d1/d2/d3
				track.append((char) trackDataCount);

				if (trackDataCount == 0xD0 || trackDataCount == 0xD1 || trackDataCount == 0xD3
						|| trackDataCount == 0xD2) {

					// Returns at once; any tracks after this one are not read.
					if (trackDataCount == 0xD2) // swipe error, no stripe data
					{
						return MAG_NO_DATA;
					}

					int z = 0;
					do {
						z = inputStream.read();
						if (z == -1) {
							return MAG_FAIL;
						}
						// The 0x04 terminator is not stored; the byte right after it is the
						// track's LRC.
						if (z == 0x04) {
							receivedLrc = inputStream.read();
							break;
						}
						track.append((char) z);

					} while (true);
				}

				if (debugEnabled) {
					Log.d(logTag, ">>> Response: " + track);
				}
				processTrackData(track, receivedLrc, trackno);

				if (trackno == 3) {
					return MAG_SUCCESS;
				}
			}

			return MAG_SUCCESS;

		} catch (Exception e) {
			if (debugEnabled) {
				Log.d(logTag, "Exc in receive: exc" + e);
			}
			if (nextTrackTimer != null) {
				cancelNextTrackTimer();
			}
			return MAG_FAIL;
		}
	}

	// Decodes a track: skips the header byte, rotates each byte right by a
	// count taken from the key and inverts it
	private String decodeTrackData(String decodeData) {

		int original[] = new int[decodeData.length()];

		char denc[] = new char[decodeData.length() - 1];

		// Drops the header byte. The input always has at least that byte here, since receiveData
		// appends it first.
		String enc = decodeData.substring(1, decodeData.length());

		for (int i = 0; i < enc.length(); i++) {

			original[i] = (int) enc.charAt(i);

			// The rotation count is the low three bits of the key char, cycling every 10 chars.
			// For example, 'I' (0x49) gives 1, so 0x01 becomes 0x80. Input chars come from read(),
			// so they fit in 8 bits and the rotation stays within a byte.
			for (int j = 0; j < (("IMPRESSIVE").charAt(i % 10) & 0x07); j++) {

				if ((original[i] & 0x01) > 0) {
					original[i] >>= 1;
					original[i] |= 0x80;
				} else {
					original[i] >>= 1;
				}
			}
			// Invert the rotated byte. Continuing the example, 0x80 becomes 0x7F.
			original[i] ^= 0xFF;
			denc[i] = (char) original[i];

		}

		return new String(denc);
	}

	/**
	 * Example: header 0xD0 and body 'A' (0x41) give 0xD0 ^ 0x41 = 0x91, then ^ 0x04 = 0x95.
	 */
	private int computeLrc(String cmdStr) {
		// LRC is the exclusive OR (XOR) of all characters,
		// including the 0x04 terminator
		int i = 0;
		int lrc = 0;

		for (i = 0; i < cmdStr.length(); i++) {
			int intTemp;

			intTemp = (cmdStr.charAt(i));
			lrc = lrc ^ intTemp;

		}

		lrc = lrc ^ 0x04;

		return lrc;
	}

	/**
	 * Checks the LRC, then decodes the track into the field chosen by the header byte. Returns the
	 * status text, or "" on an LRC mismatch.
	 */
	private String processTrackData(StringBuffer iCard, int iRxdLrc, int count) {

		if (debugEnabled) {
			Log.e(logTag, "vProcessNewData Track input cnt " + count);
		}

		int CalcLrc = 0;
		try {

			String str = new String(iCard);

			CalcLrc = computeLrc(str);

			// On a mismatch the track field keeps the "" set at the start of the read, so its
			// getter reports a read error.
			if (CalcLrc != iRxdLrc) {
				statusMessage = "LRC ERROR ";
				Log.e(logTag, " Processing Track " + count + " : LRC ERROR OCCOURED ");
				returnCode = MAG_LRC_ERROR;
				return "";
			}

			// Header bytes map as 0xD0 to track 1, 0xD1 to track 2 and 0xD3 to track 3; 0xD2 marks
			// a swipe error.
			if (iCard.charAt(0) == 0xD0) {
				track1Data = decodeTrackData(new String(iCard));
				statusMessage = "Track1Data----- " + track1Data + "\n";
				if (debugEnabled) {
					Log.d(logTag, "" + statusMessage);
				}
				returnCode = 0;
			}

			if (iCard.charAt(0) == 0xD1) {
				track2Data = decodeTrackData(new String(iCard));
				statusMessage = "Track2Data----- " + track2Data + "\n";
				if (debugEnabled) {
					Log.d(logTag, "" + statusMessage);
				}
				returnCode = 0;
			}

			if (iCard.charAt(0) == 0xD3) {
				track3Data = decodeTrackData(new String(iCard));
				statusMessage = "Track3Data----- " + track3Data + "\n";
				if (debugEnabled) {
					Log.d(logTag, "" + statusMessage);
				}
				returnCode = 0;
			}

			if (iCard.charAt(0) == 0xD2) {
				statusMessage = "Swipe Error----- " + iCard;
				returnCode = MAG_NO_DATA;

				if (debugEnabled) {
					Log.d(logTag, "" + statusMessage);
				}
			}

		} catch (Exception e) {

			if (debugEnabled)
				Log.e(logTag, "Exception Occoured ...! ");
			returnCode = MAG_FAIL;
		}
		return statusMessage;

	}

	private void startReading(InputStream inputStream, long timeout) {

		clearTrackData();

		track1Data = "";
		track2Data = "";
		track3Data = "";

		// Must be set before receiveData, which passes it to the timer in startTimeout.
		timeoutMillis = timeout; // copy the timeout to private
		returnCode = MAG_SUCCESS;
		int readStatus = receiveData(inputStream);
		// An LRC error that processTrackData set stays when the read itself ends normally.
		if (readStatus != MAG_SUCCESS || returnCode != MAG_LRC_ERROR) {
			returnCode = readStatus;
		}
	}

	private TimerTask createTimeoutTask() {
		TimerTask temp = new MagCardTrackTask(this);
		return temp;
	}

	private void startTimeout() {
		try {
			// Reset before the checker starts; otherwise a true value left by the last
			// cancelTimeout would end its loop on the first pass.
			breakFlag = false;

			if (debugEnabled) {
				Log.d(logTag, "Start Timer......... blBreak : " + breakFlag);
			}

			availabilityChecker = new AvailabilityChecker();
			availabilityChecker.start();

			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		} catch (Exception e) {
			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}
	}

	private void cancelTimeout() {

		try {
			// Set first so the checker's loop ends on its next pass.
			breakFlag = true;

			if (debugEnabled) {
				Log.d(logTag, "Cancel Timer......... blBreak : " + breakFlag);
			}
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;

			if (availabilityChecker.isAlive()) {
				if (debugEnabled)
					Log.e(logTag, "checkDataIsAvailabe.isAlive().........");
				// SystemClock.sleep ignores interrupts, so the checker normally ends through
				// breakFlag rather than through this interrupt.
				availabilityChecker.interrupt();
				if (debugEnabled)
					Log.e(logTag, "checkDataIsAvailabe.isAlive() Interrupted.........");
			} else {
				if (debugEnabled) {
					Log.e(logTag, "checkDataIsAvailabe.isNOTAlive().........");
				}
			}

			availabilityChecker = null; // Nullify the checker thread
			// Also releases the wait loop in receiveData if it is still spinning.
			dataAvailable = true; // indicate that some thing is available, may
									// be garbage

		} catch (Exception e) {
			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}
	}

	static public boolean isDebugEnabled() {
		return debugEnabled;
	}

	static public JunkDrainer getJunkDrainer(MagCard mcard) {
		return mcard.junkDrainer;
	}

	static public AvailabilityChecker getAvailabilityChecker(MagCard mcard) {
		return mcard.availabilityChecker;
	}

	static public String getLogTag() {
		return logTag;
	}

	/**
	 * Static setters let the timer tasks and helper threads change this instance's state.
	 */
	static public void setReturnCode(MagCard mcard, int val) {
		mcard.returnCode = val;
	}

	static public void setDataReceived(MagCard mcard, boolean val) {
		mcard.dataReceived = val;
	}

	static public void setTrackTimedOut(MagCard mcard, boolean val) {
		mcard.trackTimedOut = val;
	}

	static public void setJunkDrainer(MagCard mcard, JunkDrainer val) {
		mcard.junkDrainer = val;
	}

	static public void setAvailabilityChecker(MagCard mcard, AvailabilityChecker val) {
		mcard.availabilityChecker = val;
	}

	static public void setJunkFlushDone(MagCard mcard, boolean val) {
		mcard.junkFlushDone = val;
	}

	public class AvailabilityChecker extends Thread {

		AvailabilityChecker() {

		}

		@Override
		public void run() {

			try {
				int toAvailable = 0;

				if (isDebugEnabled())
					Log.e(getLogTag(), "Checking the availability.......!");

				do { // we are doing this loop till data is availaible, and
						// break flag is false

					synchronized (inputStream) {
						// Locks on the same stream object as JunkDrainer, so the two helpers never
						// call available() at the same time.
						toAvailable = inputStream.available();
					}

					SystemClock.sleep(50);

				} while (toAvailable == 0 && breakFlag == false);

				if (breakFlag == true && isDebugEnabled())
					Log.d(getLogTag(), "Closing..due..to..blBreak : " + breakFlag);

				// Set on both exits, data or breakFlag, so receiveData's wait loop always ends
				// once cancelTimeout runs.
				dataAvailable = true;

				if (isDebugEnabled())
					Log.d(getLogTag(), "Something is Available.......: " + toAvailable);
			}

			catch (Exception ex) {

				// Reached when available() throws; the failure is reported as a time out.
				if (isDebugEnabled())
					Log.e(getLogTag(), "AvailabilityThread SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				dataAvailable = true; // Introducing an artificial means of data
										// is available.
				setDataReceived(MagCard.this,true);
				setReturnCode(MagCard.this,MAG_TIME_OUT); // report it as a
															// time out
				ex.printStackTrace();
			}

			super.run();
		}

	}

	public class JunkDrainer extends Thread {

		private JunkDrainer() {
		}

		@Override
		public void run() {
			try {

				while (true) {
					int len1 = 0;

					synchronized (inputStream) {
						len1 = inputStream.available();
					}
					SystemClock.sleep(20);

					// Keep polling until bytes arrive or the flush is marked done.
					if (len1 == 0 && (junkFlushDone == false)) {
						continue;
					}

					SystemClock.sleep(25);

					if (junkFlushDone == true) {
						break;
					}

					// Discards whatever is pending; the bytes are never used.
					if (len1 > 0 && (junkFlushDone == false)) {
						byte[] dataBuf = new byte[len1];
						inputStream.read(dataBuf);
					}

					SystemClock.sleep(50);
				}

			} catch (Exception e) {

				// Marks the flush done so flushJunkData's wait loop still ends if the stream
				// fails.
				setJunkFlushDone(MagCard.this,true);
				e.printStackTrace();
			}

			super.run();
		}

	}

	private TimerTask createJunkFlushTask() {
		TimerTask temp = new MagCardInterruptTask(this);
		return temp;
	}

	private void startJunkFlush() {

		try {
			junkDrainer = new JunkDrainer();
			junkDrainer.start();

			junkFlushTimer = new Timer();
			junkFlushTask = createJunkFlushTask();
			junkFlushTimer.schedule(junkFlushTask, junkFlushDelay);
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	private void stopJunkFlush() {
		try {
			junkDrainer.interrupt();
			junkDrainer = null;

			junkFlushTimer.cancel();
			junkFlushTask = null;

			junkFlushTimer = null;
			junkDrainer = null;
			junkFlushDone = true;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	private void flushJunkData() {
		try {
			if (debugEnabled) {
				Log.e(logTag, "FlushJunkData");
			}
			// Reset before the drainer starts; a true value left over would stop it at once.
			junkFlushDone = false;
			startJunkFlush();
			do {

				SystemClock.sleep(40);

			} while (junkFlushDone == false);
			stopJunkFlush();
			stopJunkFlush();

			// Settling time after the drain; bytes that arrive during it are removed by the check
			// in receiveData.
			SystemClock.sleep(500);

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	private TimerTask createNextTrackTask() {
		TimerTask temp = new MagCardNextTrackTask(this);
		return temp;
	}

	private void startNextTrackTimer() {
		try {
			if (debugEnabled) {
				Log.d(logTag, "...Start Further Timer for NEXT TRACK.........");
			}
			// A new timer is created for each track and cancelled in cancelNextTrackTimer.
			nextTrackTimer = new Timer();
			nextTrackTask = createNextTrackTask();
			nextTrackTimer.schedule(nextTrackTask, nextTrackDelay);
		} catch (Exception e) {

			returnCode = MAG_FAIL;
		}
	}

	private void cancelNextTrackTimer() {
		try {
			if (debugEnabled) {
				Log.d(logTag, "...Cancel Further Timer for NEXT TRACK.........");
			}
			nextTrackTimer.cancel();
			nextTrackTask = null;
			nextTrackTimer = null;
			// Cleared so a late timeout from this track cannot mark the next one as missing.
			trackTimedOut = false;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}

	}

	/**
	 * Checks the device and peripheral and returns the status of the last
	 * operation.
	 * 
	 * @return returns integer status code
	 *****************************************************************************/
	public int iGetReturnCode() {
		// if streams aren't the same, assume we've switched devices, need to
		// re-init IO streams
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int ret = checkDevice();
		if (ret != 0) {
			returnCode = ret;
			return ret;
		}
		/*
		 * re-check the peripheral unless it is already marked active
		 */
		if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
			// Status 1, or an activatePeripheral result of 10, counts as active; the last read's code
			// is then returned unchanged.
			return returnCode;
		} else {
			returnCode = MAG_INACTIVE_PERIPHERAL;
			return returnCode;
		}

	}

	/**
	 * @return returns string value containing Track 1 info, or null on error
	 *****************************************************************************/
	public String sGetTrack1Data() {

		// if streams aren't the same, assume we've switched devices, need to
		// re-init IO streams
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}

		// Track data is withheld unless the full version is active, even though checkDevice
		// accepts DEMO_MODE.
		if (!setup.isLicensed()) // if setup isn't activated, return error
		{
			returnCode = MAG_DEMO_VERSION;
			return null;
		} else {

			// check other Prowess related issues like whether device is
			// available
			int errCode = checkDevice();
			if (errCode != 0) {
				returnCode = errCode;
				return null;
			}

			if (inputStream == null || outputStream == null) {
				returnCode = MAG_FAIL;
				return null;
			} else {
				if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
					// An empty track means it was not read, timed out, or failed its LRC.
					if (track1Data != null && track1Data.length() != 0)
						return track1Data;
					else
						returnCode = MAG_TRACK1_READERROR;
				} else {
					returnCode = MAG_INACTIVE_PERIPHERAL;
				}
				return null;
			}
		}
	}

	/**
	 * @return returns Track 2 data, or null on error
	 ***********************************************************************************************/
	public String sGetTrack2Data() {

		// if streams aren't the same, assume we've switched devices, need to
		// re-init IO streams
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}

		if (!setup.isLicensed()) // if setup isn't activated, return error
		{
			returnCode = MAG_DEMO_VERSION;
			return null;
		} else {
			// check other Prowess related issues like whether device is
			// available
			int errCode = checkDevice();
			if (errCode != 0) {
				returnCode = errCode;
				return null;
			}

			if (inputStream == null || outputStream == null) {
				returnCode = MAG_FAIL;
				return null;
			} else {
				if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
					if (track2Data != null && track2Data.length() != 0)
						return track2Data;
					else
						returnCode = MAG_TRACK2_READERROR;
				} else {
					returnCode = MAG_INACTIVE_PERIPHERAL;
				}
				return null;
			}
		}
	}

	/**
	 * @return returns Track 3 data, or null on error
	 ***********************************************************************************************/
	public String sGetTrack3Data() {

		// if streams aren't the same, assume we've switched devices, need to
		// re-init IO streams
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}

		if (!setup.isLicensed()) // if setup isn't activated, return error
		{
			returnCode = MAG_DEMO_VERSION;
			return null;
		} else {

			// check other Prowess related issues like whether device is
			// available
			int errCode = checkDevice();
			if (errCode != 0) {
				returnCode = errCode;
				return null;
			}

			if (inputStream == null || outputStream == null) {
				returnCode = MAG_FAIL;
				return null;
			} else {
				if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
					if (track3Data != null && track3Data.length() != 0)
						return track3Data;
					else
						returnCode = MAG_TRACK3_READERROR;
				} else {
					returnCode = MAG_INACTIVE_PERIPHERAL;
				}
				return null;
			}
		}
	}

	/**
	 * Waits for a card swipe and reads its track data; the result is
	 * available through iGetReturnCode().
	 * 
	 * @param timeout
	 *            time in milliseconds to wait for a swipe
	 ***********************************************************************************************/

	public void vReadMagCardData(long timeout) {

		// if streams aren't the same, assume we've switched devices, need to
		// re-init IO streams
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}

		if (inputStream == null || outputStream == null) {
			returnCode = MAG_FAIL;
		} else {
			// check other Prowess related issues like whether device is
			// available
			int errCode = checkDevice();
			if (errCode != 0) {
				returnCode = errCode;
				return;
			}

			// Timeouts below 1 ms are rejected before any thread or timer starts.
			if (timeout < 1) {
				returnCode = MAG_PARAM_ERROR;
			} else {
				// Blocks until the swipe is read, times out or fails.
				if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)
					startReading(inputStream, timeout);
				else
					returnCode = MAG_INACTIVE_PERIPHERAL;
			}
		}
	}

	/**
	 * Checks whether the peripheral is active, the library is activated and
	 * the device is allowed.
	 * 
	 * @return MAG_SUCCESS, MAG_INACTIVE_PERIPHERAL, MAG_ILLEGAL_LIBRARY or
	 *         MAG_INVALID_DEVICE_ID
	 ***********************************************************************************************/
	private synchronized int checkDevice() {

		int ret = 0;

		// Checks run in a fixed order and the first failure wins: connection, activation, then
		// mode.
		if (!setup.isPeripheralActive()) {
			ret = MAG_INACTIVE_PERIPHERAL;
		} else {
			if (!setup.isLibraryValid()) {
				ret = MAG_ILLEGAL_LIBRARY;
			} else {
				// Called before getMode is read, so the mode checked below is the one current
				// after this call.
				setup.setStreams(outputStream, inputStream);
				if (setup.getMode() == Setup.Mode.DEVICE_LIST) {
					if (setup.isDeviceVerified()) {
						ret = MAG_SUCCESS;
					} else if (setup.verifyDevice(null, outputStream, inputStream) == 10) {
						ret = MAG_SUCCESS;
					} else {
						ret = MAG_INVALID_DEVICE_ID;
					}
				} else {
					if (setup.getMode() == Setup.Mode.FULL_VERSION) {
						ret = MAG_SUCCESS;
					} else if (setup.getMode() == Setup.Mode.DEMO_MODE) {
						ret = MAG_SUCCESS;
					} else {
						ret = MAG_ILLEGAL_LIBRARY;
					}
				}
			}
		}

		return ret;
	}

	private void clearTrackData() {
	}

	private void reinitStreams() {
		// take over the streams that setup currently holds
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();
		setup.setStreamsChanged(false);
		if (debugEnabled) {
			Log.d(logTag, "IO streams MagCard re initialized");
		}
	}

}
