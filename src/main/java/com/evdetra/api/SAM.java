/*
 * Drives a smart-card reader through a pair of byte streams kept in SAM and a shared Setup object.
 * Each public call first checks licensing, mode and the peripheral through Setup. It then builds a
 * frame of start byte, sequence byte, length byte, payload and XOR checksum, and passes it to
 * transceive. transceive drains stale input with a background FlushThread, writes the frame, and
 * polls for the reply until data arrives or the timedOut flag is raised. Results come back either
 * as an int code or as bytes, with the code left in returnCode for iGetReturnCode. The sequence
 * byte alternates on every frame, so frames must be built in send order.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.SamInterruptTask;
import unnamed.SamTimeoutTask;

public class SAM
{
    /**
     * General result codes; READ_TIME_OUT matches the -1 that the private command methods return
     * after transceive flags a timeout with the internal code 6.
     */
    public static final int SUCCESS = 0;
    public static final int READ_TIME_OUT = -1;
    public static final int PARAM_ERROR = -2;
    public static final int FAILURE = -3;

  /*****************************************************/

    public static final int ILLEGAL_LIBRARY = -50;
    public static final int DEMO_VERSION = -51;
    public static final int INACTIVE_PERIPHERAL = -52;
    public static final int INVALID_DEVICE_ID = -53;

    /**
     * statusFromByte yields -(2000 + index) for the 28 table entries, so it can produce any value
     * from -2000 to -2027, the range these constants occupy.
     */
    public static final int UNKNOWN_DRIVER = -2001;
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;

    // sam card driver specific error codes
    public static final int UNKNOWN_READER_CMD = -2004;
    public static final int INCORRECT_ARGUMENTS = -2003;
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
    public static final int BYTE_READING_ERR = -2008;
    public static final int CARD_POWERED_DOWN = -2009;
    public static final int CMD_INCORRECT_PARAM = -2010;
    public static final int INCORRECT_TCK_BYTE = -2011;
    public static final int CARD_RESET_ERROR = -2012;
    public static final int PROTOCOL_ERROR = -2013;
    public static final int CARD_MALFUNCTION = -2014;
    public static final int PARITY_ERROR = -2015;
    public static final int CARD_ABORTED = -2016;
    public static final int READER_ABORTED = -2017;
    public static final int RESYNCH_SUCCESS = -2018;
    public static final int PROTOCOL_PARAM_ERR = -2019;
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    public static final int INVALID_PROCEDUREBYTE = -2022;
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    public static final int CARD_RESP_ERROR = -2024;
    public static final int CARD_REMOVED = -2025;
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    public static final int NOT_INSERTED = -2027;

    /**
     * Card-presence results that only readCardStatus returns, by way of iGetCardStatus.
     */
    public static final int INSERTED_BUT_NOT_POWERED = -11;
    public static final int INSERTED_AND_POWERED = -12;


    /**
     * Reply status bytes, searched by position in statusFromByte; the order of entries fixes which
     * error constant each byte maps to.
     */
    private static final byte[] statusBytes =
            {
                    0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
                    0x10, 0x12, 0x13, 0x15, 0x1B, 0x1D,
                    (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3,
                    (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7,
                    (byte) 0xA8, (byte) 0xB0,
                    (byte) 0xE4, (byte) 0xE5, (byte) 0xE7,
                    (byte) 0xF7, (byte) 0xF8, (byte) 0xFB
            };

    // First byte of every command frame
    private byte pcbStart = 0x42;
    /**
     * Second frame byte; buildFrame flips it between 0x00 and 0x40 after every frame, and
     * checkPcbReset can force it back to 0x00.
     */
    private byte pcbSeq = 0x00;

    /**
     * Read once from Setup.debug when the class loads, so later changes to Setup.debug do not
     * reach this flag.
     */
    private static volatile boolean debugEnabled = Setup.debug;
    /**
     * Result of the last command, shared by all methods and readable through iGetReturnCode;
     * transceive zeroes it at the start of every exchange.
     */
    private int returnCode;


    private Setup config;
    private InputStream cardInput;
    private OutputStream cardOutput;

    /**
     * Timer and task guarding one reply wait; created in startTimeout and dropped in
     * cancelTimeout.
     */
    private Timer timeoutTimer;
    private TimerTask timeoutTask;
    private FlushThread flushThread;

    /**
     * Timer and task scheduled flushDelay ms after each flush starts, alongside flushThread.
     */
    private Timer flushTimer;
    private TimerTask flushTask;
    /**
     * transceive polls this flag in its wait loop; within this class it only becomes true through
     * setTimedOut.
     */
    private volatile boolean timedOut = false;

    private long responseTimeout = 5000;
    private long flushDelay = 300;
    /**
     * Ends both the FlushThread loop and the wait loop in flushJunkData.
     */
    private volatile boolean flushStopped = false;

    /**
     * Linear search of statusBytes: a byte found at index i gives -(2000 + i), so the entry at
     * index 3 gives -2003. Bytes not in the table give FAILURE.
     */
    private int statusFromByte(byte b) {

        for (int i = 0; i < statusBytes.length; i++) {
            if (statusBytes[i] == b) {
                return -1 * (2000 + i);
            }
        }

        return FAILURE;
    }

    /**
     * Any null argument aborts construction, so later code can assume config is set. The streams
     * can still be replaced by reinitStreams.
     */
    public SAM(Setup config, OutputStream cout, InputStream cin) throws Exception {
        if (config == null || cout == null || cin == null) {
            throw new Exception("Null Parameters");
        }
        this.cardInput = cin;
        this.cardOutput = cout;
        this.config = config;
    }

    ///---------------------------- IO Methods -----------------------------------

    public class FlushThread extends Thread
    {
        /**
         * Polls the input stream and discards whatever bytes are waiting until flushStopped is
         * set. Reads of available() lock cardInput, the same object transceive locks while it
         * waits for a reply.
         */
        private FlushThread() {}

        @Override
        public void run()
        {
            try{

                while(true) {
                    int bytesAvailable= 0;
                    synchronized (cardInput) {
                        bytesAvailable = cardInput.available();
                    }
                    // The 50 ms pause lets a burst of stale bytes finish arriving before the next
                    // check.
                    SystemClock.sleep(50);

                    if(bytesAvailable != 0 || flushStopped ) {
                        SystemClock.sleep(25);
                        if (flushStopped) {
                            break; // break if flush is stopped
                        }
                        // Reads exactly the count seen by available(), discarding it; bytes
                        // arriving after the check are taken on a later pass.
                        if(bytesAvailable > 0) {
                            if (!flushStopped) {
                                byte[] junkBuf = new byte[bytesAvailable];
                                SAM.this.cardInput.read(junkBuf);
                            }
                        }
                        SystemClock.sleep(50);
                    }
                } //end while()
            }
            catch(Exception e){
                // The loop only leaves by break or exception. Setting flushStopped here also
                // releases the wait loop in flushJunkData.
                if (debugEnabled)
                    Log.e("Prowess SDK 1.1.9Sam", "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                setFlushStopped(SAM.this,true);
                e.printStackTrace();
            }
            super.run();
        }
    }	// End of Thread Function

    /**
     * Builds a frame of inpLen + 4 bytes: [pcbStart, pcbSeq, length byte, payload..., checksum].
     * For a 3-byte input that is 7 bytes, with the checksum at index 6 covering indices 0 to 5. A
     * 256-byte input is cut to its first 255 bytes. sendApdu keeps its commands at most 255 bytes
     * before they reach here.
     */
    private byte[] buildFrame(byte[] input)
    {
        int cmdLen = input.length;

        if (cmdLen == 256)
            cmdLen = cmdLen-1;
        int inpLen = cmdLen & 0xff;

        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "makeCmdFmtPri Gbp i/p Size of Command : "+ inpLen + ", ipLen: " + input.length + ", crLen: "+ cmdLen);

        byte[] apdubuffer = new byte[inpLen+4];
        apdubuffer[0] = pcbStart;
        apdubuffer[1] = pcbSeq;
        // The length byte is the first byte of the hex text of cmdLen, parsed by
        // HexString.hexToBuffer.
        apdubuffer[2] = HexString.hexToBuffer(Integer.toHexString(cmdLen))[0];

        int i=0;
        for(;i<inpLen;i++){
            apdubuffer[i+3] = input[i];
        }

        //append checksum
        apdubuffer = appendChecksum(apdubuffer,inpLen+3);

        //update seq
        pcbSeq = pcbSeq==0x00 ? (byte)0x40 :(byte)0x00;

        byte[] temp = new byte[inpLen+4];
        System.arraycopy(apdubuffer, 0, temp,0,inpLen+4);

        return temp;
    }

    /**
     * XORs bytes 0 to len-1 and stores the result at index len, changing the buffer it was given.
     * For 0x42, 0x00, 0x01, 0x17 the stored byte is 0x54.
     */
    private static byte[] appendChecksum(byte[] apduBuf, int len)
    {
        byte LRCCheck = 0x0;
        int index;

        for(index=0;index<len;index++){
            LRCCheck ^= apduBuf[index];
        }

        apduBuf[len]=LRCCheck;
        return apduBuf;
    }

    /**
     * Sends command byte 0x12, followed by vslt as a second byte unless vslt is zero. On success
     * it returns the reply payload and sets returnCode to its length. On failure it returns null
     * with returnCode set to a status or error code.
     */
    private byte[] powerUp(OutputStream cout, InputStream cin, byte vslt)
    {
        String cmdStr;
        if(vslt == 0x00)
            cmdStr = "12";
        else
            cmdStr = "12" + String.format("%02X", vslt);

        byte[] cmd = HexString.hexToBuffer(cmdStr);
        byte[] resp = new byte[300];

        // Pending PCB resets from Setup must be applied before buildFrame reads pcbStart and
        // pcbSeq.
        checkPcbReset();
        byte[] frame = buildFrame(cmd);

        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "PowerUp Command:\n" + HexString.bufferToHex(frame));

        startTimeout();

        int bytesRead = transceive(frame, (byte) 2, cout, cin, resp);

        cancelTimeout();

        if(bytesRead <= 0){
            // Code 6 from transceive means the reply wait timed out; it is mapped to READ_TIME_OUT
            // (-1).
            if (returnCode == 6)
                returnCode = -1;
            else
                returnCode = FAILURE;

            return null;
        }
        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "PowerUp Respose is: " + resp.length + "\n" + HexString.bufferToHex(resp, 0, bytesRead));

        int responseCode = statusFromByte((byte)(resp[3] & 0xFF));

        byte[] data;

        // A zero status at index 3 means the payload runs from index 4 and the last byte is
        // dropped. With 10 bytes read that gives 5 bytes, indices 4 to 8.
        if(resp[3] == 0x00)
        {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "> Power UP 00 Received");
            data = new byte[bytesRead-5];
            System.arraycopy(resp, 4, data, 0, bytesRead - 5);
        }
        else if((resp[3] != 0x00) && (bytesRead == 5))
        {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "> Power UP 00 NOT Received Only one byte Recd");
            returnCode = responseCode;
            return null;
        }
        else if(resp[3] == 0x00)
        {
            returnCode = FAILURE;
            return null;
        }
        else
        {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "> Power UP 00 NOT Received More than one byte Recd");
            // For a longer reply with a non-zero byte at index 3, the data keeps that byte and
            // drops only the last. With 10 bytes read that gives 6 bytes, indices 3 to 8.
            data = new byte[bytesRead-4];
            System.arraycopy(resp, 3, data, 0, bytesRead - 4);
        }

        returnCode = data.length;
        return data;
    }

    /**
     * Prefixes the APDU with command byte 0x15, so an APDU of up to 254 bytes fits the 255-byte
     * limit. Replies are parsed the same way as in powerUp.
     */
    private byte[] sendApdu(OutputStream cout, InputStream cin, byte[] apdu)
    {
        byte[] cmd = HexString.hexToBuffer("15" + HexString.bufferToHex(apdu));
        if (cmd.length > 255) {
            returnCode = MSG_LEN_EXCEEDS;
            return null;
        }
        byte[] resp = new byte[300];

        checkPcbReset();
        byte[] frame = buildFrame(cmd);

        // Pause of 100 ms before the exchange; it also runs before the flush that transceive
        // performs.
        SystemClock.sleep(100);

        int bytesRead = 0;

        try{
            startTimeout();
            bytesRead = transceive(frame, (byte) 5, cout, cin, resp);
        	cancelTimeout();
        }
        catch(Exception e){

            if (returnCode == 6) {
                returnCode = -1;
                return null;
            }
        }			
        if(bytesRead <= 0){
            // A negative count is a timeout or a caught failure and becomes -1; a count of zero
            // becomes FAILURE.
            returnCode = bytesRead < 0 ? -1 : FAILURE;
            return null;
        }

        byte[] data;

        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "Respose is: " + resp.length +", " + HexString.bufferToHex(resp, 0, bytesRead));

        int responseCode = statusFromByte((byte)(resp[3]));

        if(resp[3] == 0x00)
        {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "> APDU 00 Received");
            data = new byte[bytesRead-5];
            System.arraycopy(resp, 4, data, 0, bytesRead - 5);
            returnCode = data.length;
            return data;
        }
        else if((resp[3] != 0x00) && (bytesRead == 5))
        {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "> APDU 00 NOT Received Only one byte Recd");
            returnCode = responseCode;
            return null;
        }
        else if(resp[3] != 0x00)
        {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "> APDU 00 NOT Received More than one byte Recd");
            data = new byte[bytesRead-4];
            System.arraycopy(resp, 3, data, 0, bytesRead - 4);
            returnCode = data.length;
            return data;
        }

        returnCode = FAILURE;
        return null;
    }

    /**
     * Writes a frame to the device and reads the response.
     * @param snBuf - frame that is to be sent to the sam card
     * @param readLen - if 0, nothing is read
     * @return number of bytes read, -1 on timeout (return code set to 6)
     */
    private int transceive(byte[] snBuf, byte readLen, OutputStream cout, InputStream cin, byte[] response)
    {
        // Both flags are cleared so that state from an earlier exchange cannot end this wait at
        // once.
        timedOut = false;
        returnCode = 0x0;

        int totalRead = 0;

        if(cin == null || cout == null)
            return totalRead;

        try {
            flushJunkData();
            cout.flush();
            SystemClock.sleep(50);
            cout.write(snBuf);
            SystemClock.sleep(100);
            if (debugEnabled)
                Log.e("Prowess SDK 1.1.9Sam", "Sent Data  : " + HexString.bufferToHex(snBuf));

            // Now read for the response
            int bytesAvailable=0;
            int bytesRead=0;

            synchronized(cin){
                while(true) {
                    if(timedOut) {
                        if (debugEnabled)
                            Log.e("Prowess SDK 1.1.9Sam", ">>>Timeout Occourred");
                        // 6 marks a response timeout
                        returnCode = 6;
                        return -1;
                    }

                    bytesAvailable = cin.available();
                    if(bytesAvailable > 0){

                        if(readLen>0) {

                            // The 400 ms delay gives the rest of the reply time to arrive, because
                            // only one read is made.
                            SystemClock.sleep(400);
                            bytesRead = cin.read(response);
                            totalRead = totalRead + bytesRead;

                        }
                        break;
                    }
                }
                if (debugEnabled)
                    if (totalRead > 0)
                        Log.e("Prowess SDK 1.1.9Sam", "Response is: " + response.length +", " + HexString.bufferToHex(response, 0, totalRead));
            }
        } catch (Exception e) {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "Send Exception generated");
            // An exception after a timeout mark returns PARAM_ERROR. Other exceptions fall through
            // and return whatever count was reached, often 0.
            if (returnCode == 6)
                return PARAM_ERROR;
        }

        return totalRead;
    }

    //------------- READ AND STATUS METHODS --------------------------------

    private int readCardStatus(OutputStream cout, InputStream cin)
    {
        byte[] cmd = HexString.hexToBuffer("17");
        byte[] response = new byte[100];

        if ((cin == null) || (cout == null)) {
            return PARAM_ERROR;
        }

        checkPcbReset();
        byte[] frame = buildFrame(cmd);

        startTimeout();

        int rspLength = transceive(frame, (byte) 5, cout, cin, response);

        cancelTimeout();

        if (rspLength <= 0) {

            if (returnCode == 6)
                return -1;
            else
                return FAILURE;
        }
        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "Respose is: " + response.length +"\n" + HexString.bufferToHex(response));

        if (rspLength > 5) {
            // The response is not really success or failure but card provides us with a status code, let's just send that
            if (response[4] == 0x00) {
                return NOT_INSERTED;
            } else if (response[4] == 0x04) {
                return INSERTED_BUT_NOT_POWERED;
            } else if (response[4] == 0x06 || response[4] == 0x07) {
                return INSERTED_AND_POWERED;
            } else if (response[4] == (byte) 0xA2) {
                return CARD_MALFUNCTION;
            } else if (response[4] == (byte) 0xF8) {
                return CARD_CONSUMING_MORE_POWER;
            } else {
                return CARD_MALFUNCTION;
            }

        } else {
            return FAILURE;
        }
    }

    /**
     * Sends command byte 0x11 and maps the status at index 3: zero gives SUCCESS, any other byte
     * goes through statusFromByte. iPowerDown is its only caller.
     */
    private int sendStatusCommand(OutputStream cout, InputStream cin) {

        byte[] cmd = HexString.hexToBuffer("11");
        byte[] response = new byte[100];

        if (cin == null || cout == null)
            return FAILURE;

        checkPcbReset();
        byte[] frame = buildFrame(cmd);

        if (cin == null || cout == null)
            return FAILURE;

        startTimeout();

        int rspLength = transceive(frame, (byte) 2, cout, cin, response);

        cancelTimeout();

        if (rspLength <= 0) {

            if (returnCode == 6)
                return -1;
            else
                return FAILURE;
        }

        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "Respose is: " + response.length +"\n" + HexString.bufferToHex(response));

        // response is always a 100-byte buffer, so index 3 is read even when the reply was
        // shorter.
        if (response.length > 3) {

            if (response[3] == 0x00)
                return SUCCESS;
            else if (response[3] != 0x00)
                return statusFromByte((byte)(response[3] & 0xFF));
            else
                return FAILURE;
        } else {
            return FAILURE;
        }
    }

    // --------------- RESET ------------------------------------------------

    private void resetPcbs()
    {
        pcbSeq = 0x00;
        pcbStart = 0x42;
    }

    private void togglePcb()
    {
        pcbSeq = pcbSeq == 0x00? (byte)0x40 : (byte)0x00;
    }

    /**
     * Applies a reset requested through Setup before the next frame is built, and then a toggle if
     * one is also requested, leaving pcbSeq at 0x40. Both flags are cleared, so the reset happens
     * once per request. A pending toggle with no pending reset is left waiting.
     */
    private void checkPcbReset()
    {
        if (config.isPcbResetPending()) {

            resetPcbs();

            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "The PCBs are Reset....!");

            if (config.isPcbTogglePending()) {
                togglePcb();
                config.setPcbTogglePending(false);
                if (debugEnabled)
                    Log.d("Prowess SDK 1.1.9Sam", "The PCBs are Toggled....!");
            }

            config.setPcbResetPending(false);
        }
    }

    /**
     * Takes the streams now held by Setup and clears its change flag, so the swap happens once per
     * change.
     */
    private void reinitStreams() {
        this.cardInput = config.getInputStream();
        this.cardOutput = config.getOutputStream();
        config.setStreamsChanged(false);
        if (debugEnabled)
            Log.d("Prowess SDK 1.1.9Sam", "IO streams SmartCard re initialized");
    }

    /**
     * Synchronized so that concurrent callers do not interleave the stream hand-over and device
     * verification. In DEVICE_LIST mode a verified device returns at once. Otherwise verifyDevice
     * must return 0x0a. FULL_VERSION and DEMO_MODE pass without checks; any other mode is
     * ILLEGAL_LIBRARY.
     */
    private synchronized int checkDevice() {

        if (!config.isLibraryValid())
            return ILLEGAL_LIBRARY;

        if (!config.isPeripheralActive())
            return INACTIVE_PERIPHERAL;

        // Setup receives the current streams before any verification that uses them.
        config.setStreams(cardOutput, cardInput);

        if (config.getMode() == Setup.Mode.DEVICE_LIST) {

            if (config.isDeviceVerified())
                return SUCCESS;

            int deviceID = config.verifyDevice(null, cardOutput, cardInput);

            if (deviceID == 0x0a)
                return SUCCESS;
            else
                return INVALID_DEVICE_ID;
        } else if (config.getMode() == Setup.Mode.FULL_VERSION) {
            return SUCCESS;
        } else if (config.getMode() == Setup.Mode.DEMO_MODE) {
            return SUCCESS;
        }
        else
            return ILLEGAL_LIBRARY;
    }


    /**
     * Only an activatePeripheral result of exactly 0x0a counts as success.
     */
    private int probeCard() {

        int rspLength = config.activatePeripheral(0x08, cardOutput, cardInput);

        if (rspLength == 0x0a)
            return SUCCESS;
        else
            return FAILURE;
    }

    /*****************************************************/
    // Function to return the return code of the last command
    /*****************************************************/

    public int iGetReturnCode() {
        // Holds whatever the last command stored: a payload length after a successful powerUp or
        // sendApdu, otherwise an error code.
        return returnCode;
    }

    /*****************************************************/

    private TimerTask createTimeoutTask() {
        return new SamInterruptTask(this);
    }

    /**
     * Starts a new FlushThread and, flushDelay ms (300) later, runs the task from
     * createTimeoutTask. A failure while starting sets returnCode to FAILURE.
     */
    private void startFlush()
    {
        try {

            flushThread = new FlushThread();
            flushThread.start();
            flushTimer = new Timer();
            flushTask = createTimeoutTask();
            flushTimer.schedule(flushTask, flushDelay);

        }
        catch (Exception t)
        {
            returnCode = FAILURE;
        }
    }

    /**
     * Interrupts and drops the thread, cancels the flush timer and sets flushStopped. Any
     * exception, such as a call made after the references were already cleared, sets returnCode to
     * FAILURE.
     */
    private void stopFlush()
    {
        try {
            flushThread.interrupt();
            flushThread = null;
            flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            flushThread = null;
            flushStopped = true;
        }
        catch (Exception t)
        {
            returnCode = FAILURE;
        }

    }

    /**
     * Blocks the caller in 50 ms steps until flushStopped is true. That happens in FlushThread's
     * exception handler, stopFlush or setFlushStopped. It then tears the flush down and waits
     * another 300 ms before transceive writes.
     */
    private void flushJunkData()
    {
        try {

            if (debugEnabled)
                Log.i("Prowess SDK 1.1.9Sam", "FlushJunkData");

            flushStopped = false;
            startFlush();

            while (true) {

                SystemClock.sleep(50);
                if (flushStopped)
                    break;
            }

            stopFlush();
            stopFlush();

            SystemClock.sleep(300);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************************************************/


    private TimerTask createFlushTask() {
        return new SamTimeoutTask(this);
    }

    /**
     * Schedules the timeout task 10 s after the call, not after responseTimeout. Callers pair each
     * call with cancelTimeout once transceive returns. A scheduling failure sets returnCode to 10.
     */
    private void startTimeout()
    {
        try {
            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "Start the Timeout Timer");

            timeoutTimer = new Timer();
            timeoutTask = createFlushTask();
            timeoutTimer.schedule(timeoutTask, 10000L);
        }
        catch (Exception t)
        {
            returnCode = 10;
        }
    }

    /**
     * Cancelling a timer that already fired is harmless. A call with no running timer throws on
     * the null reference and sets returnCode to 10.
     */
    private void cancelTimeout()
    {
        try {

            if (debugEnabled)
                Log.d("Prowess SDK 1.1.9Sam", "Cancel the Timeout Timer");

            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
        }
        catch (Exception t)
        {
            returnCode = 10;
        }

    }

    /**
     * These static accessors let code outside the class change the flags and return code of a
     * given SAM instance.
     */
    public static void setFlushThread(SAM sam, FlushThread flushThread) {
        sam.flushThread = flushThread;
    }

    public static void setTimedOut(SAM sam, boolean timedOut) {
        sam.timedOut = timedOut;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static FlushThread getFlushThread(SAM sam) {
        return sam.flushThread;
    }

    public static void setFlushStopped(SAM sam, boolean flushStopped) {
        sam.flushStopped = flushStopped;
    }

    public static void setReturnCode(SAM sam, int returnCode) {
        sam.returnCode = returnCode;
    }

    /*****************************************************/
    // Exposed individual Functions
    /*****************************************************/

    public byte [] bPowerUpCommand(byte vslt)
    {
        if (config.isStreamRefreshEnabled() && config.hasStreamsChanged())
            reinitStreams();

        int errCode = checkDevice();

        if (errCode != SAM.SUCCESS) {
            returnCode = errCode;
            return null;
        }

        if ((config.getReaderType() != (byte) 0x08) &&
                (probeCard() != SAM.SUCCESS)) {
            returnCode = INACTIVE_PERIPHERAL;
            return null;
        }

        if (cardInput == null || cardOutput == null) {
            returnCode = FAILURE;
            return null;
        }

        return powerUp(cardOutput,cardInput, vslt);
    }

    /**
     * Returns null with DEMO_VERSION before any stream or device check when Setup reports no
     * licence. The argument is parsed as hex text into the APDU bytes that sendApdu frames. Text
     * that makes the parse throw NumberFormatException gives PARAM_ERROR.
     */
    public byte[] bSendReceiveApduCmd(String cardAbsenceMsg) {

        if (!config.isLicensed()) {
            returnCode = DEMO_VERSION;
            return null;
        }

        if (config.isStreamRefreshEnabled() && config.hasStreamsChanged())
            reinitStreams();

        int errCode = checkDevice();

        if (errCode != SAM.SUCCESS) {
            returnCode = errCode;
            return null;
        }

        if ((config.getReaderType() != (byte) 0x08) && (probeCard() != SAM.SUCCESS)) {
            returnCode = INACTIVE_PERIPHERAL;
            return null;
        }

        if (cardInput == null || cardOutput == null) {
            returnCode = FAILURE;
            return null;
        }

        byte[] cmd;

        try {
            cmd = HexString.hexToBuffer(cardAbsenceMsg);
        } catch (NumberFormatException e) {
            if (debugEnabled)
                e.printStackTrace();
            returnCode = PARAM_ERROR;
            return null;
        }

        return sendApdu(cardOutput, cardInput, cmd);
    }

    /**
     * Uses the same guards as bPowerUpCommand but returns its codes directly rather than through
     * returnCode. On success it returns one of the card-presence constants.
     */
    public int iGetCardStatus() {

        if (config.isStreamRefreshEnabled() && config.hasStreamsChanged())
            reinitStreams();

        int errCode = checkDevice();

        if (errCode != SAM.SUCCESS) {
            return errCode;
        }

        if (!config.isPeripheralActive()) {
            return INACTIVE_PERIPHERAL;
        }

        if ((config.getReaderType() != (byte) 0x08) &&
                (probeCard() != SAM.SUCCESS)) {
            return INACTIVE_PERIPHERAL;
        }

        if (cardInput == null || cardOutput == null) {
            return FAILURE;
        }

        return readCardStatus(cardOutput, cardInput);
    }

    /**
     * Stream nulls are checked before checkDevice here, so missing streams give FAILURE without
     * verifying the device. On success it returns the result of sendStatusCommand.
     */
    public int iPowerDown() {

        if (config.isStreamRefreshEnabled() && config.hasStreamsChanged())
            reinitStreams();

        if (cardInput == null) {
            return FAILURE;
        }

        if (cardOutput == null) {
            return FAILURE;
        }

        int errCode = checkDevice();

        if (errCode != SAM.SUCCESS) {
            return errCode;
        }

        if (!config.isPeripheralActive()) {
            return INACTIVE_PERIPHERAL;
        }

        if ((config.getReaderType() != (byte) 0x08) &&
                (probeCard() != SAM.SUCCESS)) {
            return INACTIVE_PERIPHERAL;
        }

        return sendStatusCommand(cardOutput, cardInput);
    }

}

// End of Class
