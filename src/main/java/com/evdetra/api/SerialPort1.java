/*
 * Runs licensed byte exchanges with a peripheral over a pair of streams. Each public call first
 * checks the license, device, streams and parameters, then switches the peripheral to 5 through
 * Setup, writes and/or reads, and switches back to 1. A read waits in a polling loop: an
 * AvailabilityChecker thread sets available when input bytes appear, while received being raised
 * ends the call as SP1_TIME_OUT. A session Timer and a complete Timer, built with tasks that hold
 * this instance, run alongside. Calls never throw; each leaves a status in returnCode for
 * iGetReturnCode, and the timers, completeTimeout and aborted are static, so all instances share
 * them.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.SerialPort1InterruptTask;
import unnamed.SerialPort1TimeoutTask;

public class SerialPort1 {

	Setup setup;
	/**
	 * Status codes stored in returnCode: SP1_SUCCESS is 0 and every failure code is negative,
	 * which is why callers of checkDevice treat any nonzero result as a failure to pass on.
	 */
	public static final int SP1_ILLEGAL_LIBRARY = -50;
	public static final int SP1_DEMO_VERSION = -51;
	public static final int SP1_INACTIVE_PERIPHERAL = -52;
	public static final int SP1_INVALID_DEVICE_ID = -53;
	public static final int SP1_FAILED = -1;
	public static final int SP1_NO_DATA = -2;
	public static final int SP1_TIME_OUT = -6;
	public static final int SP1_PARAM_ERROR = -7;
	public static final int SP1_SUCCESS = 0;
	public static final int SP1_PARTIAL_DATA_RECEIVED = -8;
	/**
	 * Copied from Setup.debug once, when the class is initialized, so later changes to Setup.debug
	 * do not reach this field.
	 */
	private static volatile boolean debug = Setup.debug;
	/** Timer object **/
	private static Timer sessionTimer;
	/**
	 * Static, so all instances share one reference; startCompleteTimer replaces it with a new
	 * Timer and cancelCompleteTimer cancels it and sets it to null.
	 */
	private static Timer completeTimer;
	private TimerTask sessionTask;
	private TimerTask completeTask;

	/** Time out interval **/
	private static volatile long completeTimeout;
	/** Return Code **/
	private int returnCode = -1;
	/** Timeout interval **/
	private long timeout = (1 * 60 * 60 * 1000);
	/**
	 * A fresh polling thread is made by startSessionTimer for each wait and the reference is
	 * dropped by cancelSessionTimer.
	 */
	private AvailabilityChecker checker;
	/**
	 * Cleared at the start of each read; once true, the wait loop cancels the timers and returns
	 * null with SP1_TIME_OUT. AvailabilityChecker sets it on an exception, and setReceived can
	 * also set it.
	 */
	private volatile boolean received = false;
	/**
	 * Cleared at the start of each read; AvailabilityChecker sets it when input bytes appear,
	 * which lets the wait loop break and go on to reading. cancelSessionTimer also sets it.
	 */
	private volatile boolean available = false;
	private long pollDelay = 300;
	private volatile boolean ready = false;
	/**
	 * Static and shared; when true, the byte-collecting loop stops early and reports
	 * SP1_PARTIAL_DATA_RECEIVED. startCompleteTimer clears it and setAborted sets it.
	 */
	private static volatile boolean aborted = false;

	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Binds the port to the given setup and streams.
	 * 
	 * @throws Exception
	 *             if any parameter is null
	 */
	public SerialPort1(Setup setup, OutputStream outputStream, InputStream inputStream)
			throws Exception {
		// All three references are required because checkDevice later hands these streams to Setup
		// and every operation writes or reads through them.
		if (setup == null || outputStream == null || inputStream == null) {
			throw new Exception("Null Parameters");
		} else {
			this.inputStream = inputStream;
			this.outputStream = outputStream;
			this.setup = setup;
		}
	}
	
	/**
	 * Schedules a one-shot SerialPort1TimeoutTask to run timeout ms from now and records that
	 * value in the static completeTimeout. Exceptions are swallowed, so the read carries on even
	 * when the timer cannot be scheduled.
	 */
	private void startCompleteTimer(long timeout, String readName) {
		try {
			// Cleared before the timer starts; a true value left over from an earlier read would
			// otherwise end the next collecting loop on its first pass.
			aborted = false;
			completeTimer = new Timer();
			completeTask = createCompleteTask();
			completeTimeout = timeout;
			if (debug) {
				Log.v("Prowess SDK 1.1.9SerialPort1", " ### <<<<< <<<< " + readName + " Complete Timer Started " + completeTimeout + " >>>> >>>>>");
			}
			completeTimer.schedule(completeTask, timeout);
		} catch (Exception e) {
		}
	}

	/**
	 * These static helpers take the instance as an argument; the inner AvailabilityChecker uses
	 * setReceived and setReturnCode to report a failed poll on the instance that owns it.
	 */
	public static void setReturnCode(SerialPort1 sp1, int returnCode) {
		sp1.returnCode = returnCode;
	}

	public static void setChecker(SerialPort1 sp1,
			AvailabilityChecker checker) {
		sp1.checker = checker;
	}

	public static void setAborted(boolean aborted) {
		SerialPort1.aborted = aborted;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static long getCompleteTimeout() {
		return SerialPort1.completeTimeout;
	}

	public static AvailabilityChecker getChecker(SerialPort1 sp1) {
		return sp1.checker;
	}

	public static void setReceived(SerialPort1 sp1, boolean received) {
		sp1.received = received;
	}
	
	/**
	 * Swaps in Setup's current streams and clears Setup's changed flag, so each change is applied
	 * only once. Callers run it only when refresh is enabled and Setup reports a change, and they
	 * do so before checkDevice, so the device check sees the new streams.
	 */
	private void reinitStreams() {
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();
		setup.setStreamsChanged(false);
		if (debug) Log.d("Prowess SDK 1.1.9SerialPort1", "IO streams Serial Port re initialized");
	}

	public static void cancelSession(SerialPort1 sp1) {
		sp1.cancelSessionTimer();
	}
	
	/**
	 * Returns 0 when the peripheral is active, the library is valid, and the mode is FULL_VERSION,
	 * DEMO_MODE or DEVICE_LIST with a verified device. An inactive peripheral is checked first and
	 * gives SP1_INACTIVE_PERIPHERAL; any other mode, or an invalid library, gives
	 * SP1_ILLEGAL_LIBRARY.
	 */
	private synchronized int checkDevice() {
		if (!setup.isPeripheralActive()) {
			return SP1_INACTIVE_PERIPHERAL;
		}
		if (setup.isLibraryValid()) {
			// Setup takes the current streams before the mode is read; the checks below branch on
			// that mode.
			setup.setStreams(outputStream, inputStream);
			if (setup.getMode() == Setup.Mode.DEVICE_LIST) {
				if (setup.isDeviceVerified()) {
					return SP1_SUCCESS;
				} else {
					// An unverified device in DEVICE_LIST mode is verified on the spot with the
					// current streams; only a result of 10 is accepted, and anything else gives
					// SP1_INVALID_DEVICE_ID.
					if (setup.verifyDevice(null, outputStream, inputStream) == 10) {
						return SP1_SUCCESS;
					} else {
						return SP1_INVALID_DEVICE_ID;
					}
				}
			} else {
				if (setup.getMode() == Setup.Mode.FULL_VERSION) {
					return SP1_SUCCESS;
				} else {
					if (setup.getMode() == Setup.Mode.DEMO_MODE) {
						return SP1_SUCCESS;
					} else {
						return SP1_ILLEGAL_LIBRARY;
					}
				}
			}
		} else {
			return SP1_ILLEGAL_LIBRARY;
		}
	}
	
	private TimerTask createSessionTask(){
		return new SerialPort1InterruptTask(this);
	}

	/**
	 * Starts a new AvailabilityChecker and then schedules the session task to run once after
	 * this.timeout ms, so callers must set this.timeout before calling; every read does. Any
	 * exception sets returnCode to SP1_FAILED.
	 */
	private void startSessionTimer() {
		try {
			if (debug)
				Log.d("Prowess SDK 1.1.9SerialPort1", "Start Timer.........");
			// A Java Thread can be started only once, so each session needs a new checker object.
			checker = new AvailabilityChecker();
			checker.start();
			sessionTimer = new Timer();
			sessionTask = createSessionTask();
			sessionTimer.schedule(sessionTask, this.timeout);

		} catch (Exception e) {
			returnCode = -1;
		}
	}

	/**
	 * Cancels the session timer, drops the timer, task and checker references, and sets available,
	 * which also meets the wait loop's break test. Exceptions set returnCode to SP1_FAILED.
	 */
	private void cancelSessionTimer() {
		try {
			if (debug)
				Log.d("Prowess SDK 1.1.9SerialPort1", "Cancel Timer.........");
			sessionTimer.cancel();
			sessionTask = null;
			sessionTimer = null;
			checker = null;
			available = true;

		} catch (Exception e) {
			returnCode = -1;
		}
	}

	private TimerTask createCompleteTask() {
		return new SerialPort1TimeoutTask(this);
	}

	/**
	 * A repeated call finds completeTimer null, and the exception that follows is swallowed, so
	 * exit paths call this without first checking whether the timer is still running.
	 */
	private void cancelCompleteTimer() {
		try {
			completeTimer.cancel();
			completeTask = null;
			completeTimer = null;
			if (debug) {
				Log.v("Prowess SDK 1.1.9SerialPort1", " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads expectedLength bytes without sending anything. Checks run in order: license, stream
	 * refresh, device, streams, timeout. After the switch to 5, it waits for input, collects bytes
	 * until expectedLength is reached or aborted is set, then switches back to 1. It returns an
	 * expectedLength array, zero-padded when aborted, or null with returnCode holding the reason.
	 */
	public byte[] bReadBinaryData(long timeout, int expectedLength) {
		if (!setup.isLicensed()) {
			returnCode = SP1_DEMO_VERSION;
			return null;
		}
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int devCheckStatus = checkDevice();
		if (devCheckStatus != 0) {
			returnCode = devCheckStatus;
			return null;
		}
		if (inputStream == null || outputStream == null) {
			returnCode = SP1_FAILED;// -1;
			return null;
		}
		// A timeout of 0 or below fails before the peripheral is switched, so there is nothing to
		// switch back.
		if (timeout < 1) {
			returnCode = SP1_PARAM_ERROR;// -7;
			return null;
		} else {
		
			// Every exchange runs on port 5 and then switches back to port 1. An activatePeripheral result
			// of 10 is the only one treated as success, and a failed switch in either direction
			// reports SP1_INACTIVE_PERIPHERAL.
			if (setup.getReaderType() == 5 || setup.activatePeripheral(5, outputStream, inputStream) == 10) {
				try {
					this.timeout = timeout;
					this.received = false;
					this.available = false;
					outputStream.flush();
					SystemClock.sleep(50L);
					// Preset so that an exception thrown before a result is stored reports
					// SP1_FAILED; the catch keeps only SP1_TIME_OUT as it is.
					returnCode = SP1_FAILED;
					startSessionTimer();
					startCompleteTimer(timeout, " bReadBinaryData ");
					// Each pass sleeps 50 ms. received is tested before available, so if both are
					// set on the same pass, the call ends as a timeout instead of reading.
					while (true) {
						if (debug)
							Log.e("Prowess SDK 1.1.9SerialPort1", "I am wating for input - Rcv : "
									+ received + ", Avi : " + available);
						if (received) {
							cancelSessionTimer();
							cancelCompleteTimer();
							returnCode = SP1_TIME_OUT;
							// Even on timeout the peripheral is switched back to 1; if that switch
							// fails, SP1_INACTIVE_PERIPHERAL replaces SP1_TIME_OUT.
							if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
								returnCode = SP1_INACTIVE_PERIPHERAL;
								return null;
							}
							else {
								
								return null;
							}
						} else {
							SystemClock.sleep(50L);
						}
						if (available) {
							cancelSessionTimer();
							break;
						}
					}

					if (received) {
						cancelSessionTimer();
						cancelCompleteTimer();
						returnCode = SP1_TIME_OUT;// -6;
						if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
							returnCode = SP1_INACTIVE_PERIPHERAL;
							return null;
						}
						else {
							return null;
						}
					}
					// With expectedLength 0 the collecting loop never runs and an empty array is
					// returned as success; a negative length throws here and the catch reports
					// SP1_FAILED.
					byte buffer[] = new byte[expectedLength];
					InputStream bis = inputStream;
					
					int remaining = expectedLength;
					int readTotal = 0;
					ByteBuffer byteBuff = new ByteBuffer();
					// Each read asks for at most remaining bytes, so the total never passes
					// expectedLength; for example, with 10 expected, reads of 4 and then 6 take
					// remaining from 10 to 6 to 0. Nothing here ends the loop on time alone: it
					// stops only when remaining reaches 0 or aborted is set.
					while (remaining > 0) {
						int currLen = bis.available();
						if (debug)
							Log.d("Prowess SDK 1.1.9SerialPort1", "> Reading...... " + currLen);
						// aborted is checked before reading, so bytes already collected are kept
						// and only the rest is given up.
						if (aborted) {
							cancelCompleteTimer();
							returnCode = SP1_PARTIAL_DATA_RECEIVED;
							if (debug)
								Log.d("Prowess SDK 1.1.9SerialPort1", "> Incomplete data received " + readTotal);
							break;
						}
						if (currLen != 0) {
							byte[] currData = new byte[remaining];
							int readLen = bis.read(currData);
							readTotal += readLen;
							byteBuff.appendBytes(currData, readLen);					
							// Only a positive count reduces remaining, so a -1 end-of-stream
							// result leaves it unchanged and polling goes on.
							if (readLen > 0) {
								remaining -= readLen;
							}
							SystemClock.sleep(30L);
							if (debug)
								Log.i("Prowess SDK 1.1.9SerialPort1", ">>> Expected  : "
										+ expectedLength + ", Read Now : "
										+ readLen);
							if (debug)
								Log.d("Prowess SDK 1.1.9SerialPort1", ">>> ReadSoFar : " + readTotal
										+ ", Read Again.......? " + remaining);
						} else {
							SystemClock.sleep(30L);
							if (debug)
								Log.d("Prowess SDK 1.1.9SerialPort1", "> " + "Continuing as NO DATA Available " + currLen);
							continue;
						}
					}
					
					// Cancelled on normal completion so that the complete task cannot run after
					// the data is in.
					cancelCompleteTimer();
					byte[] tempBuffer = byteBuff.getBuffer();
					int readCopied = tempBuffer.length;
					// The copy is capped at the buffer size; shorter data leaves the tail zero.
					// For example, if aborted after 6 of 10 bytes, indexes 6 to 9 stay 0 and the
					// code is SP1_PARTIAL_DATA_RECEIVED.
					if(readCopied > buffer.length) readCopied = buffer.length;
					System.arraycopy(tempBuffer, 0, buffer, 0, readCopied);
					if (debug)
						Log.d("Prowess SDK 1.1.9SerialPort1", "> Total Response : "
								+ HexString.bufferToHex(buffer, 0, readCopied));
					if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
						// A successful switch back keeps SP1_PARTIAL_DATA_RECEIVED if it was set;
						// otherwise the result becomes SP1_SUCCESS.
						returnCode = returnCode != SP1_PARTIAL_DATA_RECEIVED ? SP1_SUCCESS : returnCode;
					} else {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}

					return buffer;
				} catch (Exception e) {
					if (debug)
						Log.d("Prowess SDK 1.1.9SerialPort1", " bReadBinary SP1 Exception generated");
					e.printStackTrace();
					cancelCompleteTimer();
					// SP1_TIME_OUT survives the exception and any other code becomes SP1_FAILED;
					// the switch back to 1 is still attempted, and its failure overrides both.
					returnCode = returnCode != SP1_TIME_OUT ? SP1_FAILED
							: returnCode;// -1: returnCode
					if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
						return null;
					} else {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}
				}
			} else {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return null;
			}
		}
	}

	/**
	 * Same sequence as bReadBinaryData, except that a null or empty toSend is rejected, toSend is
	 * written right after the switch to 5, the wait loop sleeps 100 ms per pass, and input is read
	 * through a BufferedInputStream.
	 */
	public byte[] bSendReceiveBinaryData(long timeout, byte[] toSend, int expectedLength) {
		if (!setup.isLicensed()) {
			returnCode = SP1_DEMO_VERSION;
			return null;
		}
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int devCheckStatus = checkDevice();
		if (devCheckStatus != 0) {
			returnCode = devCheckStatus;
			return null;
		}
		if (inputStream == null || outputStream == null) {
			returnCode = SP1_FAILED;// -1;
			return null;
		}
		if (timeout < 1) {
			returnCode = SP1_PARAM_ERROR;// -7;
			return null;
		} else {
			if (toSend == null || toSend.length == 0) {
				returnCode = SP1_PARAM_ERROR;// -7;
				return null;
			}
			if (setup.getReaderType() == 5 || setup.activatePeripheral(5, outputStream, inputStream) == 10) {
				try {
					this.timeout = timeout;
					this.received = false;
					this.available = false;
					outputStream.flush();
					// The command is written before either timer starts, so the session wait and
					// the complete timeout both cover the peripheral's reply.
					outputStream.write(toSend);
					SystemClock.sleep(50L);
					startSessionTimer();
					startCompleteTimer(timeout, " bReadBinaryData ");
					while (true) {
						if (debug)
							Log.e("Prowess SDK 1.1.9SerialPort1", "I am wating for input - Rcv : "
									+ received + ", Avi : " + available);
						if (received) {
							cancelSessionTimer();
							cancelCompleteTimer();
							returnCode = SP1_TIME_OUT;
							if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
								returnCode = SP1_INACTIVE_PERIPHERAL;
							}
							return null;
						} else {
							SystemClock.sleep(100L);
						}
						if (available) {
							cancelSessionTimer();
							break;
						}
					}

					if (received) {
						cancelSessionTimer();
						cancelCompleteTimer();
						returnCode = SP1_TIME_OUT;// -6;
						if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
							returnCode = SP1_INACTIVE_PERIPHERAL;
						}
						return null;
					}
					byte buffer[] = new byte[expectedLength];
					BufferedInputStream bis = new BufferedInputStream(
							inputStream);
					
					int remaining = expectedLength;
					int readTotal = 0;
					ByteBuffer byteBuff = new ByteBuffer();
					while (remaining > 0) {
						int currLen = bis.available();
						if (debug)
							Log.d("Prowess SDK 1.1.9SerialPort1", "> Reading...... " + currLen);
						if (aborted) {
							cancelCompleteTimer();
							returnCode = SP1_PARTIAL_DATA_RECEIVED;
							if (debug)
								Log.d("Prowess SDK 1.1.9SerialPort1", "> Incomplete data received " + readTotal);
							break;
						}
						if (currLen != 0) {
							byte[] currData = new byte[remaining];
							int readLen = bis.read(currData);
							readTotal += readLen;
							byteBuff.appendBytes(currData, readLen);					
							if (readLen > 0) {
								remaining -= readLen;
							}
							SystemClock.sleep(30L);
							if (debug)
								Log.i("Prowess SDK 1.1.9SerialPort1", ">>> Expected  : "
										+ expectedLength + ", Read Now : "
										+ readLen);
							if (debug)
								Log.d("Prowess SDK 1.1.9SerialPort1", ">>> ReadSoFar : " + readTotal
										+ ", Read Again.......? " + remaining);
						} else {
							SystemClock.sleep(30L);
							if (debug)
								Log.d("Prowess SDK 1.1.9SerialPort1", "> " + "Continuing as NO DATA Available " + currLen);
							continue;
						}
					}
					
					cancelCompleteTimer();
					byte[] tempBuffer = byteBuff.getBuffer();
					int readCopied = tempBuffer.length;
					if(readCopied > buffer.length) readCopied = buffer.length;
					System.arraycopy(tempBuffer, 0, buffer, 0, readCopied);
					if (debug)
						Log.d("Prowess SDK 1.1.9SerialPort1", "> Total Response : "
								+ HexString.bufferToHex(buffer, 0, readCopied));
					if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
						returnCode = returnCode != SP1_PARTIAL_DATA_RECEIVED ? SP1_SUCCESS : returnCode;
					} else {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}

					return buffer;
				} catch (Exception e) {
					if (debug)
						Log.d("Prowess SDK 1.1.9SerialPort1", " bReadBinary SP1 Exception generated");
					e.printStackTrace();
					returnCode = returnCode != SP1_TIME_OUT ? SP1_FAILED
							: returnCode;// -1: returnCode
					if (setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10) {
						return null;
					} else {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}
				}
			} else {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return null;
			}
		}
	}

	/**
	 * Returns the status left by the last operation; a pending stream refresh is applied here too,
	 * so the next call uses Setup's current streams.
	 */
	public int iGetReturnCode() {
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		return returnCode;
	}

	/**
	 * Waits for input under the session timer only, with no complete timer and no aborted check.
	 * It then reads once into a 100-byte array, turns that array into text through HexString, and
	 * returns it trimmed with SP1_SUCCESS once the switch back to 1 succeeds.
	 */
	public String stScanBarCode(long timeout) {
		if (!setup.isLicensed()) {
			returnCode = SP1_DEMO_VERSION;
			return null;
		}
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int devCheckStatus = checkDevice();
		if (devCheckStatus != 0) {
			returnCode = devCheckStatus;
			return null;
		}
		if (inputStream == null || outputStream == null) {
			returnCode = SP1_FAILED;// -1;
			return null;
		}
		if (timeout < 1) {
			returnCode = SP1_PARAM_ERROR;// -7;
			return null;
		} else {
	
			if (setup.getReaderType() == 5 || setup.activatePeripheral(5, outputStream, inputStream) == 10) {
				this.timeout = timeout;
				this.received = false;
				this.available = false;
				byte b[] = new byte[100];
				try {
					outputStream.flush();
					SystemClock.sleep(50L);
					startSessionTimer();
					while (true) {
						if (debug) {
							Log.e("Prowess SDK 1.1.9SerialPort1", "I am wating for input - Rcv : "
									+ received + ", Avi : " + available);
						}
						if (received) {
							cancelSessionTimer();
							returnCode = SP1_TIME_OUT;// -6;
							if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
								returnCode = SP1_INACTIVE_PERIPHERAL;
							} 
							return null;
						} else {
							SystemClock.sleep(100L);
						}

						if (available) {
							cancelSessionTimer();
							break;
						}
					}
					if (received) {
						cancelSessionTimer();
						returnCode = SP1_TIME_OUT;// -6;
						if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
							returnCode = SP1_INACTIVE_PERIPHERAL;
						} 
						return null;
					}
					ByteBuffer byteBuff = new ByteBuffer();
					int readLen;
					// Only one read follows, of at most 100 bytes, so this pause gives more of the
					// scan time to arrive; bytes that arrive later are left unread.
					SystemClock.sleep(500L);
					readLen = inputStream.read(b);
					if(debug) Log.d("New Data", " Current read data length: " + readLen);
					String barCodeData = HexString.hexToString(HexString.bufferToHex(b));
					
					if(!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)){
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}
					else {
						returnCode = SP1_SUCCESS;
						return barCodeData.trim();
					}
					
				} catch (Exception e) {
					if (debug)
						Log.d("Prowess SDK 1.1.9SerialPort1", "SP1 stScanBarcode Exception generated");
					
					e.printStackTrace();
					if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					} 
					// The switch back to 1 is tried first and its failure wins; only after it
					// succeeds is the code folded to SP1_FAILED, keeping SP1_TIME_OUT.
					returnCode = returnCode != SP1_TIME_OUT ? SP1_FAILED
							: returnCode; // -1 : returnCode
					return null;
				}
			} else {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return null;
			}
		}
	}
	
	/**
	 * Sends hex-encoded data to the port.
	 * 
	 * @param cmd
	 */
	public void vSendData(String cmd) {
		if (!setup.isLicensed()) {
			returnCode = SP1_DEMO_VERSION;
			return;
		}
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int devCheckStatus = checkDevice();
		if (devCheckStatus != 0) {
			returnCode = devCheckStatus;
			return;
		}
		if (inputStream == null || outputStream == null) {
			returnCode = SP1_FAILED;// -1;
			return;
		}
		// A null or empty cmd is rejected before the peripheral is switched; a string that
		// hexToBuffer cannot parse fails after the switch, so that path switches back before
		// returning SP1_PARAM_ERROR.
		if (cmd != null && cmd.length() != 0) {
			if (setup.getReaderType() == 5 || setup.activatePeripheral(5, outputStream, inputStream) == 10) {
				byte b[] = null;
				try {
					b = HexString.hexToBuffer(cmd);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					returnCode = SP1_PARAM_ERROR;// -7;
					if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
					} 
					return;
				}

				try {
					outputStream.flush();
					outputStream.write(b);
					// Send-only: nothing is read back, and SP1_SUCCESS is set only when the switch
					// back to 1 also succeeds.
					if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return;
					} else {
						returnCode = SP1_SUCCESS;
					}
					if (debug)
						Log.d("Prowess SDK 1.1.9SerialPort1", "Send Data  cmd" + HexString.bufferToHex(b));
					return;
				} catch (IOException e) {
					e.printStackTrace();
					if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return;
					}
					returnCode = SP1_FAILED;// -1;
				}
			} else {
				returnCode = SP1_INACTIVE_PERIPHERAL;
			}
		} else {
			returnCode = SP1_PARAM_ERROR;// -7;
		}
	}

	/**
	 * Sends raw bytes to the port.
	 * 
	 * @param cmd
	 */
	public void vSendData(byte[] cmd) {
		if (!setup.isLicensed()) {
			returnCode = SP1_DEMO_VERSION;
			return;
		}
		if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
			reinitStreams();
		}
		int devCheckStatus = checkDevice();
		if (devCheckStatus != 0) {
			returnCode = devCheckStatus;
			return;
		}
		if (inputStream == null || outputStream == null) {
			returnCode = SP1_FAILED;// -1;
			return;
		}
		// Checked before the switch to 5, so an empty command leaves the peripheral untouched.
		if (cmd == null || cmd.length == 0) {
			returnCode = SP1_PARAM_ERROR;// -7;
			return;
		}

		if (setup.getReaderType() == 5 || setup.activatePeripheral(5, outputStream, inputStream) == 10) {

			try {
				outputStream.flush();
				// The bytes are written as given, with no hex decoding; the switch back to 1
				// decides between SP1_SUCCESS and SP1_INACTIVE_PERIPHERAL, and an IOException ends
				// in SP1_FAILED.
				outputStream.write(cmd);
				if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;
				} else {
					returnCode = SP1_SUCCESS;
				}
				if (debug)
					Log.d("Prowess SDK 1.1.9SerialPort1", "Send Data  cmd" + HexString.bufferToHex(cmd));
				return;
			} catch (IOException e) {
				e.printStackTrace();
				if (!(setup.getReaderType() == 1 || setup.activatePeripheral(1, outputStream, inputStream) == 10)) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;
				}
				returnCode = SP1_FAILED;// -1;
			}
		} else {
			returnCode = SP1_INACTIVE_PERIPHERAL;
		}
	}

	/** Polls the input stream until data arrives, then flags it as available. */
	public class AvailabilityChecker extends Thread {

		AvailabilityChecker() {
		}

		/**
		 * Samples inputStream.available() and then sleeps 200 ms, repeating until the count is
		 * nonzero, and then sets available. Any exception instead sets available, received and
		 * SP1_TIME_OUT, and because the wait loop tests received first, the caller returns null as
		 * a timeout.
		 */
		@Override
		public void run() {
			int l = 0;

			try {

				if (isDebug())
					Log.e("Prowess SDK 1.1.9SerialPort1", "Checking the availability.......!");
				// Only bytes on the stream or an exception end this loop; cancelling the session
				// timer does not stop it.
				while (true) {
					// The count is taken while holding the stream object's monitor, which excludes
					// only code that synchronizes on the same stream.
					synchronized (inputStream) {
						l = inputStream.available();
					}
					SystemClock.sleep(200L);
					if (!(l == 0)) {
						break;
					}
				}
				available = true;
				if (isDebug())
					Log.d("Prowess SDK 1.1.9SerialPort1", "Something is Available.......: " + l);
			} catch (Exception e) {
				if (isDebug())
					Log.e("Prowess SDK 1.1.9SerialPort1", "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				available = true;
				setReceived(SerialPort1.this, true);
				setReturnCode(SerialPort1.this, SP1_TIME_OUT);
				e.printStackTrace();
			}
			// The thread was created without a Runnable target, so Thread.run does nothing here.
			super.run();
		}

	}
}
