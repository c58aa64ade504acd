/*
 * Wraps a pair of serial streams taken from a Setup object and offers licensed send, receive and
 * barcode-scan calls. None of these calls throws; each one records its outcome in returnCode,
 * which the caller reads afterwards through iGetReturnCode. Every call passes the same gate before
 * any I/O: the license check, an optional stream refresh, checkDevice, null-stream and parameter
 * checks, and then a switch of the peripheral to reader type 6. Reads start an AvailabilityChecker
 * thread, a per-port timeout Timer and a shared complete Timer. The caller's thread then polls the
 * volatile interrupted and dataAvailable flags and drains bytes until the count is met or
 * abortRead is raised. After I/O the reader type is switched back to 1.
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

import unnamed.SerialPortInterruptTask;
import unnamed.SerialPortTimeoutTask;

public class SerialPort2 {
    /**
     * Every code except SP2_SUCCESS is a negative int written as two's-complement hex: SP2_FAILED
     * is -1, SP2_NO_DATA -2, SP2_TIME_OUT -6, SP2_PARAM_ERROR -7 and SP2_PARTIAL_DATA_RECEIVED -8.
     */
    public static final int SP2_SUCCESS = 0x00000000;
    public static final int SP2_FAILED = 0xFFFFFFFF;
    public static final int SP2_NO_DATA = 0xFFFFFFFE;
    public static final int SP2_ILLEGAL_LIBRARY = 0xFFFFFFCE;
    public static final int SP2_DEMO_VERSION = 0xFFFFFFCD;
    public static final int SP2_TIME_OUT = 0xFFFFFFFA;
    public static final int SP2_PARAM_ERROR = 0xFFFFFFF9;
    public static final int SP2_PARTIAL_DATA_RECEIVED = 0xFFFFFFF8;
    public static final int SP2_INACTIVE_PERIPHERAL = 0xFFFFFFCC;
    public static final int SP2_INVALID_DEVICE_ID = 0xFFFFFFCB;
    /**
     * Starts as SP2_FAILED, so iGetReturnCode reports failure if it is called before any operation
     * has run; each public operation overwrites it on every exit path.
     */
    private int returnCode = SP2_FAILED;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour; each read method replaces it with the
     * caller's timeout before startTimeoutTimer schedules the task.
     */
    private long timeout = 60 * 60 * 1000;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * completeTimer, abortRead and completeTimeout are static, so they are shared by every
     * SerialPort2. Starting the complete timer on one port replaces the reference that another
     * port would cancel.
     */
    private Timer timeoutTimer;
    private static Timer completeTimer;
    /**
     * Each create method builds a new task, because a java.util.TimerTask can be scheduled only
     * once; both references are set to null when their timer is cancelled.
     */
    private TimerTask timeoutTask, completeTask;
    /**
     * Holds the duration most recently passed to startCompleteTimer and is exposed through
     * getCompleteTimeout; being static, it reflects whichever port started a complete timer last.
     */
    private static volatile long completeTimeout;
    /**
     * Both flags are volatile because the checker thread and outside callers write them while the
     * calling thread reads them inside a sleep-based polling loop.
     */
    private volatile boolean interrupted = false;
    private volatile boolean dataAvailable = false;
    private static volatile boolean abortRead = false;
    private AvailabilityChecker checker;
    /**
     * Copied from Setup.debug once, when the class is initialised, so a later change to
     * Setup.debug does not reach this field.
     */
    private static volatile boolean debug = Setup.debug;
    private long defaultTimeout = 600;
    Setup setup;
    private volatile boolean active = false;

    /**
     * Rejects any null argument with a plain Exception; the streams stored here can later be
     * replaced by reinitStreams when stream refresh is enabled.
     */
    public SerialPort2(Setup setup, OutputStream outputStream,
		       InputStream inputStream) throws Exception 
    {
	if (setup == null || outputStream == null || inputStream == null) {
	    throw new Exception ("Null Parameters");
	}
	this.inputStream = inputStream;
	this.outputStream = outputStream;
	this.setup = setup;
    }

    /**
     * Pulls fresh streams from setup and then clears the changed flag, so the same change is not
     * applied again on the next call; callers invoke this only when refresh is enabled and a
     * change is pending.
     */
    private void reinitStreams() {
        inputStream = setup.getInputStream();
        outputStream = setup.getOutputStream();
        setup.setStreamsChanged(false);
        if (debug) {
            Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "IO streams Serial Port re initialized");
        }
    }

    private TimerTask createTimeoutTask() {
        return new SerialPortInterruptTask(this);
    }

    private TimerTask createCompleteTask() {
        return new SerialPortTimeoutTask(this);
    }

    /**
     * Public static entry point that lets code outside the instance stop a given port's private
     * timeout timer.
     */
    public static void cancelTimeoutOf(SerialPort2 port) {
        port.cancelTimeout();
    }

    public static void setAbortRead(boolean abortRead) {
        SerialPort2.abortRead = abortRead;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Starts the checker thread before scheduling the timeout task, so polling for data is already
     * running when the countdown begins; the task fires once after `timeout` ms. Any exception
     * leaves returnCode at 0XFFFFFFFF, the same value as SP2_FAILED.
     */
    private void startTimeoutTimer() {
        try {
            if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "Start Timer.........");
            checker = new AvailabilityChecker();
            checker.start();
            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();
            timeoutTimer.schedule(timeoutTask, timeout);
        } catch (Exception e) {
            returnCode = 0XFFFFFFFF;
        }
    }

    /**
     * Setting dataAvailable to true makes the read methods' polling loop exit even if the checker
     * never saw data. The checker reference is dropped, but its thread is not stopped here. If
     * timeoutTimer is already null, the resulting NullPointerException is caught and returnCode
     * becomes SP2_FAILED.
     */
    private void cancelTimeout() {
        try {
            if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "Cancel Timer.........");
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            checker = null;
            dataAvailable = true;
        } catch (Exception e) {
            returnCode = 0XFFFFFFFF;
        }
    }

    /**
     * Clears abortRead before scheduling, so an abort left over from an earlier read does not end
     * this read at once; any exception is swallowed and the read then runs without a complete
     * timer.
     */
    private void startCompleteTimer(long timeout, String text) {
        try {
            abortRead = false;
            completeTimer = new Timer();
            completeTask = createCompleteTask();
            completeTimeout = timeout;
            if (debug) Log.v("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), " ### <<<<< <<<< " + text + " Complete Timer Started " + completeTimeout + " >>>> >>>>>");
            completeTimer.schedule(completeTask, timeout);
        } catch (Exception e) {
        }
    }

    /**
     * Exceptions, including the one thrown when no complete timer exists, are ignored, so extra
     * calls on the exit paths do no harm.
     */
    private void cancelCompleteTimer() {
        try {
            completeTimer.cancel();
            completeTask = null;
            completeTimer = null;
            if (debug) Log.v("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
        } catch (Exception e) {
        }
    }

    public static long getCompleteTimeout() {
        return completeTimeout;
    }

    /**
     * This static setter and the others below give code outside the instance write access to
     * per-port state: returnCode, checker and interrupted.
     */
    public static void setReturnCode(SerialPort2 port, int retCode) {
        port.returnCode = retCode;
    }

    public static void setChecker(SerialPort2 port, AvailabilityChecker checker) {
        port.checker = checker;
    }

    public static AvailabilityChecker getChecker(SerialPort2 port) {
        return port.checker;
    }

    public static void setInterrupted(SerialPort2 port, boolean interrupted) {
        port.interrupted = interrupted;
    }

    /**
     * Checks run in this order: peripheral active, then library valid. After that, setup receives
     * the current streams before any license branch runs. An unknown license mode is reported as
     * SP2_ILLEGAL_LIBRARY. In DEVICE_LIST mode, an unverified device passes only when
     * verifyDevice returns 10.
     */
    private synchronized int checkDevice() {
        if (!setup.isPeripheralActive()) {
            return SP2_INACTIVE_PERIPHERAL;
        }
        if ( !setup.isLibraryValid() ) {
            return SP2_ILLEGAL_LIBRARY;
        }
        setup.setStreams(outputStream, inputStream);
        if (setup.getMode() == Setup.Mode.DEVICE_LIST) {
            if (setup.isDeviceVerified()) {
                return 0;
            } else {
                if ( setup.verifyDevice( null, outputStream, inputStream ) == 10 ) {
                    return 0;
                } else {
                    return SP2_INVALID_DEVICE_ID;
                }
            }
        } else if (setup.getMode() == Setup.Mode.FULL_VERSION) {
            return 0;
        } else if (setup.getMode() == Setup.Mode.DEMO_MODE) {
            return 0;
        } else {
            return SP2_ILLEGAL_LIBRARY;
        }
    }

    /**
     * Reading the code also applies a pending stream refresh, so this call can replace inputStream
     * and outputStream as a side effect.
     */
    public int iGetReturnCode() {
        if (setup.isStreamRefreshEnabled()) {
            if (setup.hasStreamsChanged()) {
                reinitStreams();
            }
        }
        return returnCode;
    }

    /** Waits until the input stream has data, then flags it as available. */
    public class AvailabilityChecker extends Thread {
        AvailabilityChecker() {
        }

        /**
         * Calls available() every 200 ms and holds the stream's monitor only for that call;
         * because the sleep comes after each check, detection can lag the data by up to 200 ms.
         */
        @Override
	public void run() {
            int available;
            try {
                if (isDebug()) Log.e("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "Checking the availability.......!");
                while (true) {
                    synchronized (inputStream) {
                        available = inputStream.available();
                    }
                    SystemClock.sleep(200);
                    // Any non-zero count ends the wait; the bytes themselves are left in the
                    // stream for the caller's read loop to consume.
                    if (available != 0) {
                        break;
                    }
                }
                dataAvailable = true;
                if (isDebug()) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "Something is Available.......: " + available);
            } catch (Exception e) {
                if (isDebug()) Log.e("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                dataAvailable = true;
                interrupted = true;
                returnCode = SP2_TIME_OUT;
                e.printStackTrace();
            }
            // Thread.run with no Runnable target does nothing, so this call has no effect.
            super.run();
        }
    }

    /**
     * Writes buff and then waits for a reply of numbytes bytes. The result is null on any failure;
     * otherwise it is an array of exactly numbytes bytes, filled as far as data arrived.
     */
    public byte[] bSendReceiveBinaryData(long timeout, byte[] buff, 
					 int numbytes) {
	if (!setup.isLicensed()) {
	    returnCode = SP2_DEMO_VERSION;
	    return null;
	} else if(setup.isStreamRefreshEnabled()) {
	    if (setup.hasStreamsChanged()) {
		reinitStreams();
	    }
	}
	int retcode = checkDevice();
	if( retcode != 0 ) {
	    returnCode = retcode;
	    return null;
	}
	if (inputStream == null || outputStream == null) {
	    returnCode = SP2_FAILED;
	    return null;
	}
	if (timeout < 1) {
	    returnCode = SP2_PARAM_ERROR;
	    return null;
	}
	if (buff == null || buff.length == 0) {
	    returnCode = SP2_PARAM_ERROR;
	    return null;
	}
	// Switches the reader type to 6 only when it is not already 6; any activatePeripheral result
	// other than 10 counts as failure.
	if( setup.getReaderType()!=6 && setup.activatePeripheral( 6, outputStream, inputStream) != 10 ) {
	    returnCode = SP2_INACTIVE_PERIPHERAL;
	    return null;
	}
	// Resets the per-call state before the timers start; returnCode is preset to SP2_FAILED so
	// that an exception path reports failure unless the checker has already recorded SP2_TIME_OUT.
	this.timeout = timeout;
	this.interrupted = false;
	this.dataAvailable = false;
	returnCode = SP2_FAILED;
	try {
	    outputStream.flush();
	    outputStream.write(buff);
            // The 50 ms pause after the write comes before the timers start, so it does not count
            // against the timeout.
            SystemClock.sleep(50);
            startTimeoutTimer();
            startCompleteTimer(timeout, " bReadBinaryData ");
            // interrupted is tested before each 100 ms sleep and dataAvailable after it, so a
            // timeout raised during the sleep is caught on the next pass.
            while (true) {
                if (debug) Log.e("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "I am wating for input - Rcv : " + interrupted + ", Avi : " + dataAvailable);
                if (interrupted) {
                    cancelTimeout();
                    cancelCompleteTimer();
                    returnCode = SP2_TIME_OUT;
                    if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                        returnCode = SP2_INACTIVE_PERIPHERAL;
                    }
		    return null;
		}
		SystemClock.sleep(100);
		if (dataAvailable) {
		    break;
		}
            }
            // Data was seen, or cancelTimeout forced the flag, so the timeout is stopped;
            // interrupted is checked again because the timeout may have fired at the same moment.
            cancelTimeout();
            if (interrupted) {
                cancelTimeout();
                cancelCompleteTimer();
                returnCode = SP2_TIME_OUT;
                if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                    returnCode = SP2_INACTIVE_PERIPHERAL;
                }
                return null;
            }
            // numbytes of 0 skips the read loop and returns an empty array; a negative value
            // throws NegativeArraySizeException, which the catch below turns into SP2_FAILED.
            byte[] finalBuffer = new byte[numbytes];
            InputStream bi = inputStream;
            ByteBuffer buffer = new ByteBuffer();
            int totalReadSoFar = 0;
            int totalLength = numbytes;
            // Each pass asks for no more than the bytes still missing. For example, with numbytes
            // 10 and a first read of 4, totalLength drops to 6 and the next temp array holds 6
            // bytes.
            while (totalLength > 0) {
                int sleep = bi.available();
                if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Reading...... " + sleep);
                // abortRead is checked before every read, so a raised abort keeps what has arrived
                // and marks the result partial instead of waiting for the rest.
                if (abortRead) {
                    cancelCompleteTimer();
                    returnCode = SP2_PARTIAL_DATA_RECEIVED;
                    if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Incomplete data received " + totalReadSoFar);
                    break;
                }
                // When available() reports nothing, the loop sleeps 30 ms and polls again; it
                // waits for the remaining bytes until abortRead is raised.
                if (sleep != 0) {
                    byte[] temp = new byte[totalLength];
                    int numRead = bi.read(temp);
                    totalReadSoFar += numRead;
                    buffer.appendBytes(temp, numRead);
                    if (numRead > 0) {
                        totalLength -= numRead;
                    }
                    SystemClock.sleep(30);
                    if (debug) Log.i("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(),">>> Expected  : " + numbytes + ", Read Now : " + numRead);

                    if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(),">>> ReadSoFar : " + totalReadSoFar + ", Read Again.......? " + totalLength);
                } else {
                    SystemClock.sleep(30);
                    if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Continuing as NO DATA Available " + sleep);
                }
            }
            cancelCompleteTimer();
            byte[] buffArr2 = buffer.getBuffer();
            int len = buffArr2.length;
            // Copies no more than numbytes bytes; on a partial read, the tail of finalBuffer stays
            // zero.
            if (len > finalBuffer.length) {
                len = finalBuffer.length;
            }
            System.arraycopy(buffArr2, 0, finalBuffer, 0, len);
            if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(),"> Total Response : " + HexString.bufferToHex(finalBuffer, 0, len));
            // The reader type is switched back to 1 before success is reported; if this fails, the
            // collected data is discarded and null is returned.
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }
            // Keeps SP2_PARTIAL_DATA_RECEIVED, so a caller can tell a short buffer from a complete
            // one.
            if (returnCode != SP2_PARTIAL_DATA_RECEIVED) {
                returnCode = SP2_SUCCESS;
            }
            return finalBuffer;
        } catch (Exception e) {
            if (debug) Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), " bReadBinary SP1 Exception generated");
            e.printStackTrace();
            cancelCompleteTimer();
            // Keeps SP2_TIME_OUT if the checker thread set it before the exception surfaced; any
            // other exception becomes SP2_FAILED, unless the restore to reader type 1 then fails.
            if (returnCode != SP2_TIME_OUT) {
                returnCode = SP2_FAILED;
            }
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
            }
            return null;
        }
    }

    /**
     * Same flow as bSendReceiveBinaryData without a write: it only flushes and then waits for
     * numbytes bytes already heading to the input stream. No buffer argument is validated here.
     */
    public byte[] bReadBinaryData(long timeout, int numbytes) {
        if (!setup.isLicensed()) {
            returnCode = SP2_DEMO_VERSION;
            return null;
        } else if(setup.isStreamRefreshEnabled()) {
            if (setup.hasStreamsChanged()) {
                reinitStreams();
            }
        }
        int retcode = checkDevice();
        if( retcode != 0 ) {
            returnCode = retcode;
            return null;
        }
        if (inputStream == null || outputStream == null) {
            returnCode = SP2_FAILED;
            return null;
        }
        if (timeout < 1) {
            returnCode = SP2_PARAM_ERROR;
            return null;
        }
        if( setup.getReaderType()!=6 && setup.activatePeripheral( 6, outputStream, inputStream) != 10 ) {
            returnCode = SP2_INACTIVE_PERIPHERAL;
            return null;
        }
        this.timeout = timeout;
        this.interrupted = false;
        this.dataAvailable = false;
        returnCode = SP2_FAILED;
        try {
            outputStream.flush();
            SystemClock.sleep(50);
            startTimeoutTimer();
            startCompleteTimer(timeout, " bReadBinaryData ");
            while (true) {
                if (debug) {
                    Log.e("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "I am wating for input - Rcv : " + interrupted + ", Avi : " + dataAvailable);
                }
                // Same polling as the send-receive loop with the branches reversed: it sleeps and
                // checks for data while not interrupted, and otherwise cancels both timers and
                // returns null with SP2_TIME_OUT.
                if (!interrupted) {
                    SystemClock.sleep(100);
                    if (dataAvailable) {
                        break;
                    }
                } else {
                    cancelTimeout();
                    cancelCompleteTimer();
                    returnCode = SP2_TIME_OUT;
                    if (setup.getReaderType() != 1
                            && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                        returnCode = SP2_INACTIVE_PERIPHERAL;
                    }
                    return null;
                }
            }
            cancelTimeout();
            if (interrupted) {
                cancelTimeout();
                cancelCompleteTimer();
                returnCode = SP2_TIME_OUT;
                if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                    returnCode = SP2_INACTIVE_PERIPHERAL;
                }
                return null;
            }
            byte[] finalBuffer = new byte[numbytes];
            InputStream bi = inputStream;
            ByteBuffer buffer = new ByteBuffer();
            int totalReadSoFar = 0;
            int totalLength = numbytes;
            // Identical read loop: at most the missing byte count per read, a 30 ms pause between
            // passes, and an exit on abortRead with SP2_PARTIAL_DATA_RECEIVED.
            while (totalLength > 0) {
                int sleep = bi.available();
                if (debug)
                    Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Reading...... " + sleep);
                if( abortRead ) {
                    cancelCompleteTimer();
                    returnCode = SP2_PARTIAL_DATA_RECEIVED;
                    if( debug )
                        Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Incomplete data received "+totalReadSoFar);
                    break;
                }
                if( sleep != 0) {
                    byte[] temp = new byte[totalLength];
                    int numRead = bi.read(temp);
                    totalReadSoFar += numRead;
                    buffer.appendBytes(temp, numRead);
                    if( numRead > 0 )
                        totalLength -= numRead;
                    SystemClock.sleep(30);
                    if (debug)
                        Log.i("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), ">>> Expected  : " + numbytes + ", Read Now : " + numRead);
                    if (debug)
                        Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), ">>> ReadSoFar : " + totalReadSoFar + ", Read Again.......? " + totalLength);
                }else{
                    SystemClock.sleep(30);
                    if( debug )
                        Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Continuing as NO DATA Available "+sleep);
                }
            }
            cancelCompleteTimer();
            byte[] buffArr2 = buffer.getBuffer();
            int len = buffArr2.length;
            if( len > finalBuffer.length)
                len = finalBuffer.length;
            System.arraycopy(buffArr2, 0, finalBuffer, 0, len);

            if (debug)
                Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "> Total Response : "+HexString.bufferToHex(finalBuffer, 0, len));
            if( setup.getReaderType()!=1 && setup.activatePeripheral( 1, outputStream, inputStream) != 10 ) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }
            if( returnCode != SP2_PARTIAL_DATA_RECEIVED )
                returnCode = SP2_SUCCESS;
            return finalBuffer;
        } catch (Exception e) {
            if (debug)
                Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), " bReadBinary SP1 Exception generated");
            e.printStackTrace();
            if (returnCode != SP2_TIME_OUT)
                returnCode = SP2_FAILED;
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }
        }
        return null;
    }

    /**
     * Waits for scanner input using only the timeout timer; no complete timer is started and
     * abortRead is never checked. After data appears, it reads one chunk of up to 100 bytes and
     * returns it as trimmed text.
     */
    public String stScanBarCode(long timeout) {
        if (!setup.isLicensed()) {
            returnCode = SP2_DEMO_VERSION;
            return null;
        } else if(setup.isStreamRefreshEnabled()) {
            if (setup.hasStreamsChanged()) {
                reinitStreams();
            }
        }
        int retcode = checkDevice();
        if( retcode != 0 ) {
            returnCode = retcode;
            return null;
        }
        if (inputStream == null || outputStream == null) {
            returnCode = SP2_FAILED;
            return null;
        }
        if (timeout < 1) {
            returnCode = SP2_PARAM_ERROR;
            return null;
        }
        if( setup.getReaderType()!=6 && setup.activatePeripheral( 6, outputStream, inputStream) != 10 ) {
            returnCode = SP2_INACTIVE_PERIPHERAL;
            return null;
        }
        this.timeout = timeout;
        this.interrupted = false;
        this.dataAvailable = false;
        // Fixed 100-byte buffer: a longer scan is cut at 100 bytes by the single read below.
        byte[] con = new byte[100];
        try {
            outputStream.flush();
            SystemClock.sleep(50);
            startTimeoutTimer();
            while (true) {
                if (debug) {
                    Log.e("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "I am wating for input - Rcv : " + interrupted + ", Avi : " + dataAvailable);
                }
                if (interrupted) {
                    cancelTimeout();
                    returnCode = SP2_TIME_OUT;
                    if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                        returnCode = SP2_INACTIVE_PERIPHERAL;
                    }
                    return null;
                }
                SystemClock.sleep(100);
                if (dataAvailable) {
                    break;
                }
            }
            cancelTimeout();
            if (interrupted) {
                cancelTimeout();
                returnCode = SP2_TIME_OUT;
                if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                    returnCode = SP2_INACTIVE_PERIPHERAL;
                }
                return null;
            }
            new ByteBuffer();
            // The 500 ms pause gives the scanner time to send the rest of its output before the
            // one read call.
            SystemClock.sleep(500);
            int x = inputStream.read(con);
            if (debug) Log.d("New Data", " Current read data length: " + x);
            // The whole 100-byte array is converted, not just the x bytes read; trim then removes
            // leading and trailing characters up to U+0020.
            String str = HexString.bufferToHex(con);
            String barString = HexString.hexToString(str);
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }
            returnCode = SP2_SUCCESS;
            return barString.trim();
        } catch (Exception e) {
            if (debug)
                Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(), "SP1 stScanBarcode Exception generated");
            e.printStackTrace();
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }
            if (returnCode != SP2_TIME_OUT)
                returnCode = SP2_FAILED;
            return null;
        }
    }

    /**
     * Parses data with HexString.hexToBuffer and writes the bytes without waiting for a reply;
     * success is reported only after the reader type is back at 1.
     */
    public void vSendData(String data) {
        if (!setup.isLicensed()) {
            returnCode = SP2_DEMO_VERSION;
            return;
        } else if(setup.isStreamRefreshEnabled()) {
            if (setup.hasStreamsChanged()) {
                reinitStreams();
            }
        }
        int retcode = checkDevice();
        if( retcode != 0 ) {
            returnCode = retcode;
            return;
        }
        if (inputStream == null || outputStream == null) {
            returnCode = SP2_FAILED;
            return;
        }
        if (data == null || data.length() == 0) {
            returnCode = SP2_PARAM_ERROR;
            return;
        }
        if( setup.getReaderType()!=6 && setup.activatePeripheral( 6, outputStream, inputStream) != 10 ) {
            returnCode = SP2_INACTIVE_PERIPHERAL;
            return;
        }
        byte buffer[] = null;
        try {
            // A NumberFormatException from parsing becomes SP2_PARAM_ERROR, but the reader type is
            // still switched back to 1 first, since it was already switched to 6 above.
            buffer = HexString.hexToBuffer(data);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            returnCode = SP2_PARAM_ERROR;
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
            }
            return;
        }
        try {
            outputStream.flush();
            outputStream.write(buffer);
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return;
            }
            returnCode = SP2_SUCCESS;
            if (debug) {
                Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(),"Send Data  cmd" + HexString.bufferToHex(buffer));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (setup.getReaderType() != 1
                    && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return;
            }
            returnCode = SP2_FAILED;
        }
    }

    /**
     * Byte-array form of vSendData: the same gate and write-then-restore sequence, with no parsing
     * step; a null or empty buffer gives SP2_PARAM_ERROR before the reader type changes.
     */
    public void vSendData(byte[] buffer) {
        if (!setup.isLicensed()) {
            returnCode = SP2_DEMO_VERSION;
            return;
        } else if(setup.isStreamRefreshEnabled()) {
            if (setup.hasStreamsChanged()) {
                reinitStreams();
            }
        }
        int retcode = checkDevice();
        if( retcode != 0 ) {
            returnCode = retcode;
            return;
        }
        if (inputStream == null || outputStream == null) {
            returnCode = SP2_FAILED;
            return;
        }
        if ( buffer == null || buffer.length==0 ) {
            returnCode = SP2_PARAM_ERROR;
            return;
        }
        if( setup.getReaderType()!=6 && setup.activatePeripheral( 6, outputStream, inputStream) != 10 ) {
            returnCode = SP2_INACTIVE_PERIPHERAL;
            return;
        }
        try {
            outputStream.flush();
            outputStream.write(buffer);
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return;
            }
            returnCode = SP2_SUCCESS;
            if (debug) {
                Log.d("Prowess SDK 1.1.9" + SerialPort2.class.getSimpleName(),"Send Data  cmd" + HexString.bufferToHex(buffer));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (setup.getReaderType() != 1 && setup.activatePeripheral(1, outputStream, inputStream) != 10) {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return;
            }
            returnCode = SP2_FAILED;
        }
    }
}
