/*
 * Drives a smart-card reader over a stream pair. Card commands become checksummed reader frames,
 * and replies become data lengths or negative status codes. Each public iSC method first passes a
 * gate: Setup licence and reader checks, an optional stream refresh, checkLicense, and
 * connectReader unless an earlier connect still stands. Only then does a builder run. APDU
 * builders go through sendApdu and transmitApdu, while the power, status and mode commands frame
 * reader commands directly. transceive drains stale input, writes the frame and waits until data
 * arrives or timedOut is set. All calls share per-instance sequence bytes, reader flags,
 * selectPending, lastError and the flush and timeout flags.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.SmartCardInterruptTask;
import unnamed.TimeoutTask;

/**
 * Results share one int space. A positive result from a data method is a byte count, SC_SUCCESS is
 * 0, and negative values are the constants below. iSCGetCardStatus reports even normal card states
 * as negative codes, so callers must compare against the constants rather than test the sign
 * alone.
 */
public class SmartCard {

    // SmartCard reader status values.
    public static final int SC_PrimarySCReader = -32;    // -32 Primary Smart Card Reader selected.
    /**
     * These two selectors are the only values iSelectSCReader accepts; any other int passed there
     * yields PARAM_ERROR without changing the current reader flags.
     */
    public static final int SC_SecondarySCReader = -33;    // -33 Secondary Smart Card Reader selected.

    public static final int SC_SUCCESS = 0;    // 0 Success of all API's.
    /**
     * SC_FAILURE (-3) is the catch-all for null streams, short replies and failed transfers in the
     * reader-command paths. The APDU builders use PARAM_ERROR (-2) for null streams and bad
     * arguments instead.
     */
    public static final int SC_FAILURE = -3;    // Failure of all API's.

    /**
     * Returned by each hex-data builder when the decoded data exceeds 249 bytes, and by
     * transmitApdu when the command with its one-byte prefix exceeds 255 bytes.
     */
    public static final int SC_Lc_Length_EXCEEDED = -13;    // Command data longer than 249 bytes.
    /**
     * getCardStatus maps byte 4 of its reply onto these three codes. They are negative although
     * two of them report normal card states.
     */
    public static final int SC_NOT_INSERTED = -2027;    // -2027 Smart Card not inserted.
    public static final int SC_INSERTED_BUT_NOT_POWERED = -11;    // -11 Smart Card already inserted but power is off.
    public static final int SC_INSERTED_AND_POWERED = -12;    // -12 Smart Card is inserted and power is on.

    // Smart Card file selection values for functions SelectFile, Activate File and Deactivate File.
    public static final int SC_MASTER_FILE = 1;            // 1 Master File(MF).
    /**
     * SC_CURRENT_FILE is the same int as SC_MASTER_FILE, so it lands in the master-file case of
     * every file switch and sends the same P1.
     */
    public static final int SC_CURRENT_FILE = SC_MASTER_FILE;

    /**
     * Selectors 1 to 4 choose P1 in selectFile, activateFile, deactivateFile and deleteFile. The
     * master file and a DF id both get 0x00, a DF name gets 0x04 and an EF id gets 0x02, with P2
     * fixed at 0x04. Any other selector gives PARAM_ERROR.
     */
    public static final int SC_DEDICATED_FILE_NAME = 2;            // 2 Dedicated File(DF) specified by name.
    public static final int SC_DEDICATED_FILE_ID = 3;            // 3 DF specified by file ID.
    public static final int SC_ELEMENTARY_FILE_ID = 4;            // 4 Elementary File(EF) specified by file ID.

    // The Smartcard reader status errors
    public static final int NOT_IN_SMARTCARD_MODE = -5;

    /**
     * PARAM_ERROR (-2) is also what transceive returns when it catches an exception after a
     * timeout marker. transmitApdu and sendWithGetResponse return it when neither reader is
     * selected after applyReaderSelection.
     */
    public static final int PARAM_ERROR = -2;

    // The define values of Smartcard status values for SmartCard function's
// that are returned in SmartCard reader.
    public static final int SC_ILLEGAL_LIBRARY = -50;
    /**
     * SC_DEMO_VERSION comes from setup.isLicensed() returning false. SC_INACTIVE_PERIPHERAL comes
     * from a disabled reader or a failed connectReader. SC_INVALID_DEVICE_ID and
     * SC_ILLEGAL_LIBRARY come only from checkLicense.
     */
    public static final int SC_DEMO_VERSION = -51;
    public static final int SC_INACTIVE_PERIPHERAL = -52;
    public static final int SC_INVALID_DEVICE_ID = -53;

    /**
     * Only these two modes pass iSetOperatingMode. ISO sends reader command 17 with 0047 appended,
     * and EMV sends it with 0045 appended.
     */
    public static final int SC_ISO_MODE = 21;
    public static final int SC_EMV_MODE = 22;

    /**
     * READ_TIME_OUT is what callers see when a reply wait ran out. Inside transceive the timeout
     * is first marked in lastError as SC_ERR_TIME_OUT (6), which the caller then translates to
     * this value.
     */
    public final static int READ_TIME_OUT = -1; // Receive Time Out

    // Status error codes
    public static final int UNKNOWN_DRIVER = -2001;

    /**
     * Together with UNKNOWN_DRIVER above, the -2001 to -2026 codes equal -(2000 + i) for
     * statusCodeTable index i. Their numbering must therefore keep tracking the table's order.
     */
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;

    public static final int INCORRECT_ARGUMENTS = -2003;

    public static final int UNKNOWN_READER_CMD = -2004;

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

    // Reader status bytes (byte 3 of the response message);
    // the byte at index i maps to the error code -(2000 + i)
    private static final byte[] statusCodeTable =
            {
                    (byte) 0x00,
                    (byte) 0x01,
                    (byte) 0x02,
                    (byte) 0x03,
                    (byte) 0x04,
                    (byte) 0x05,
                    (byte) 0x10,
                    (byte) 0x12,
                    (byte) 0x13,
                    (byte) 0x15,
                    (byte) 0x1B,
                    (byte) 0x1D,

                    (byte) 0xA0,
                    (byte) 0xA1,
                    (byte) 0xA2,
                    (byte) 0xA3,
                    (byte) 0xA4,
                    (byte) 0xA5,
                    (byte) 0xA6,
                    (byte) 0xA7,
                    (byte) 0xA8,
                    (byte) 0xB0,
                    (byte) 0xE4,
                    (byte) 0xE5,
                    (byte) 0xE7,

                    (byte) 0xF7,
                    (byte) 0xF8,
                    (byte) 0xFB

            };
    // Class variables
    private volatile static boolean logEnabled = Setup.debug;
    /**
     * Static, so one Timer slot is shared by every SmartCard instance. startTimeoutTimer replaces
     * it, and cancelTimeoutTimer cancels whichever Timer was stored last.
     */
    private static Timer timeoutTimer;
    private final static String[] errorNames =
            {
                    "SUCCESSFUL_COMMAND",
                    "UNKNOWN_DRIVER",
                    "IMPOSSIBLE_OP_DRIVER",
                    "INCORRECT_ARGUMENTS",
                    "UNKNOWN_READER_COMMAND",
                    "RESP_BUFFER_OVERFLOW",
                    "WRONG_RES_UPON_RESET",
                    "MSG_LENGTH_EXCEEDS",
                    "BYTE_READING_ERROR",
                    "CARD_POWERED_DOWN",
                    "CMD_INCORRECT_PARAM",
                    "INCORRECT_TCK_BYTE",
                    "CARD_RESET_ERROR",
                    "PROTOCOL_ERROR",
                    "CARD_MALFUNCTION",
                    "PARITY_ERROR",
                    "CARD_ABORTED",
                    "READER_ABORTED",
                    "RESYNCH_SUCCESS",
                    "PROTOCOL_PARAM_ERROR",
                    "ALREADY_CARD_POWERED_DOWN",
                    "PCLINK_CMD_NOT_SUPPORTED",
                    "INVALID_PROCEDUREBYTE",
                    "MORE_DATA_SENT_OR_RECV",
                    "CARD_RESPONSE_ERROR",
                    "CARD_REMOVED",
                    "CARD_CONSUMING_MORE_POWER",
                    "ERR_BAD_ARGUMENT"
            };

    /**
     * Internal lastError markers that are never returned to callers as they are. 6 marks a reply
     * wait ended by timedOut, and 10 marks an exception while starting or cancelling the timeout
     * Timer.
     */
    private static final int SC_ERR_TIME_OUT = 6;
    private static final int SC_SOCKET_TIME_OUT = 10;

    // Class references
    private InputStream cardIn;
    private OutputStream cardOut;
    private Setup setup;

    // Class variables
    private byte primarySeq = 0;
    /**
     * Each reader has its own first frame byte, fixed at 66 (0x42) and restored to 66 by the reset
     * methods. Each also has its own sequence byte, which alternates between 0 and 64 (0x40) with
     * every frame built for that reader.
     */
    private byte primaryCla = 66;
    private byte secondarySeq = 0;
    private byte secondaryCla = 66;
    private long timeoutMillis = 5000;

    /**
     * Volatile, so a write through setTimedOut from another thread is seen by the busy-wait in
     * transceive without extra locking.
     */
    private volatile boolean timedOut = false;
    private TimerTask timeoutTask;

    /**
     * Reset to 0 at the start of each transceive. Afterwards it is compared with SC_ERR_TIME_OUT
     * to tell a timeout apart from other failures.
     */
    private int lastError = 0;

    /**
     * These flags choose which reader frames the next command. applyReaderSelection rewrites both
     * from Setup before each frame, while connectReader uses them to pick reader type 3 or 4.
     */
    private boolean usePrimary = true;
    private boolean useSecondary = false;
    /**
     * Stays true until connectReader gets result 10. The constructor and iSelectSCReader set it so
     * the next gated call connects again.
     */
    private boolean selectPending = false;

    /**
     * Delay in milliseconds passed to flushTimer.schedule for the task that startFlushThread
     * creates.
     */
    private long flushDelayMs = 300;

    private JunkFlushThread junkFlushThread;
    private Timer flushTimer;
    private TimerTask flushTask;
    /**
     * Volatile stop signal for the flush cycle. flushJunkData clears it and then spins until the
     * flush thread's exception handler, stopFlushThread or setStopFlush sets it again.
     */
    private volatile boolean stopFlush = false;

/* The SmartCard class converts the SmartCard reader API parameters into
 * reader frames and sends them via the OutputStream.
 *
 * Byte 3 of a reply holds the command or reply error value,
 * the reply data follows it.
 */


    public static void setTimedOut(SmartCard smartCard, boolean b) {
        // Setting true while transceive is waiting makes it store SC_ERR_TIME_OUT in lastError and
        // return READ_TIME_OUT. transceive clears the flag again at its start, so an earlier true
        // is lost.
        smartCard.timedOut = b;
    }

    public static void setLastError(SmartCard smartCard, int i) {
        // Overwrites the marker that transceive's callers compare with SC_ERR_TIME_OUT. transceive
        // resets it to 0 on entry.
        smartCard.lastError = i;
    }

    public static void setStopFlush(SmartCard smartCard, boolean b) {
        // Setting true ends flushJunkData's wait loop and makes a running flush thread leave its
        // loop at its next check.
        smartCard.stopFlush = b;
    }


/**
 * The SmartCard class constructor return the SmartCard instance that is
 * initialized with the provided parameters.
 *
 * @param	setup	- The Setup instance
 * @param	cardOut	- OutputStream to which the commands are sent.
 * @param	cardIn	- InputStream from which the responses are read.
 *
 */

    public SmartCard(Setup setup, OutputStream cardOut, InputStream cardIn)
            throws Exception {

        // Streams may later be replaced by reinitStreams with whatever Setup returns, which is why
        // every later path still null-checks them.
        if (setup == null || cardOut == null || cardIn == null) {
            throw new Exception("Null Parameters");
        }

        this.cardIn = cardIn;
        this.cardOut = cardOut;
        this.setup = setup;

        // The instance starts on the primary reader with selectPending set, so the first gated
        // call always runs connectReader.
        usePrimary = true;
        selectPending = true;
        useSecondary = false;

    }

    // Maps a reader status byte to its error code
    private int mapStatusByte(byte b1) {
        // Linear search of statusCodeTable, where the matching index i gives -(2000 + i). For
        // example, the sixth entry (index 5) yields -2005, RESP_BUFFER_OVERFLOW. A byte missing
        // from the table gives SC_FAILURE and never a -20xx code.
        for (int i = 0; i < statusCodeTable.length; i++) {
            if (statusCodeTable[i] == b1) {
                int result = (2000 + i) * -1;
                return result;
            }
        }
        return SC_FAILURE;
    }


    /*
     * cmd          1 byte     Instruction byte
     * p1           1 byte     Always required for ALL command = P1
     * p2           1 byte     Always required for ALL command = P2
     * Lc           1 byte     Optional
     *                         If the command does NOT include command data or expected data, this value is not used.
     *                         If the command DOES expect data back, enter 00 for this value.
     *                         If the command DOES include command data, enter the exact number of bytes to follow.
     * pData        0-249 byte Optional
     *                         Input data to be sent to the card
     * Le           1 byte     Always required for ALL command = Le
     *	   RETURNS:
     *                  >=0 - Success, total number of response bytes
     *			 -2 -> Parameter Error
     *			 -1 -> Command Timed Out
     */
    private int sendApdu(byte cmd, byte p1, byte p2, byte lc, byte pData[], byte le, OutputStream cardOut, InputStream cardIn, byte response[]) {
        // Builds the APDU as header 00, cmd, p1, p2, followed by optional Lc, data and Le, then
        // passes it as hex to transmitApdu. The returned count is therefore the reply data copied
        // into response, not the APDU length.
        byte[] cmdData;
        int expLc = lc;
        int expLe = le;

        ByteBuffer cmdBuff = new ByteBuffer();
        byte cmdHdr[] = {(byte) 0x00,
                (byte) (cmd & 0xFF),
                (byte) (p1 & 0xFF),
                (byte) (p2 & 0xFF)
        };


        // After masking, both values lie in 0 to 255, so a zero lc picks the header-plus-Le form
        // and any other lc picks the full form with data. For example, readRecord with p1 01, p2
        // 0C and le 00 gives 00 B2 01 0C 00. writeBinary with three data bytes gives 00 D0 p1 p2
        // 03 d1 d2 d3 00.
        expLc &= 0xFF;
        expLe &= 0xFF;


        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }

        if (expLc < 0 && expLe < 0) {
            // Case 1
            cmdBuff.appendBytes(cmdHdr);
        } else if (expLc <= 0 && expLe >= 0) {
            // Case 2
            cmdBuff.appendBytes(cmdHdr);
            cmdBuff.appendByte(le);
        } else if (expLc > 0 && expLe < 0) {
            // Case 3
            cmdBuff.appendBytes(cmdHdr);
            cmdBuff.appendByte(lc);
            // pData must hold at least the bytes Lc announces. Every builder here passes the
            // decoded hex buffer whose length became lc, so the two always agree.
            cmdBuff.appendBytes(pData);
        } else if (expLc > 0 && expLe >= 0) {
            // Case 4
            cmdBuff.appendBytes(cmdHdr);
            cmdBuff.appendByte(lc);
            cmdBuff.appendBytes(pData);
            cmdBuff.appendByte(le);
        } else {
            return PARAM_ERROR;
        }

        cmdData = cmdBuff.getBuffer();
        // transmitApdu takes hex text rather than bytes. The APDU therefore goes through HexString
        // here and is decoded again there, with the reader prefix in front.
        String cmdHex = HexString.bufferToHex(cmdData);

        if (logEnabled) {
            Log.e("Prowess SDK 1.1.9" + "Smartcard", "APDU Command: <" + cmdHex + ">");
        }
        return transmitApdu(cardOut, cardIn, cmdHex, response);

    }

    /**
     * Sends reader command 11 framed for the current reader, bypassing sendApdu and its 15 prefix.
     * The reply's status byte then decides the result.
     */
    private int powerDown(OutputStream cardOut, InputStream cardIn) {
        byte[] response = new byte[100];
        byte[] frame;
        byte[] txBuffer;

        txBuffer = HexString.hexToBuffer("11");

        if (cardIn == null) {
            return SC_FAILURE;
        }
        if (cardOut == null) {
            return SC_FAILURE;
        }

        // applyReaderSelection must run before framing because it can reset sequence bytes and
        // switch readers, and the frame captures whichever sequence byte is current at that
        // moment.
        applyReaderSelection();
        if (usePrimary) {
            frame = buildPrimaryFrame(txBuffer);
        } else if (useSecondary) {
            frame = buildSecondaryFrame(txBuffer);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        if (cardIn == null) {
            return SC_FAILURE;
        }
        if (cardOut == null) {
            return SC_FAILURE;
        }
        // The timer is armed just around transceive, so its 10 s window covers the flush, the
        // write and the wait. transceive catches its own exceptions and always returns, so
        // cancelTimeoutTimer is always reached.
        startTimeoutTimer();
        int bytestread = transceive(frame, (byte) 2, cardOut, cardIn, response);
        cancelTimeoutTimer();

        // Zero means transceive read nothing or caught an exception, and -1 means timedOut was
        // seen. Only the timeout marker in lastError turns a non-positive count into
        // READ_TIME_OUT; anything else becomes SC_FAILURE.
        if (bytestread <= 0) {
            if (lastError == SC_ERR_TIME_OUT) {
                return READ_TIME_OUT;    // Receive Time Out
            } else
                return SC_FAILURE;
        } else {
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Respose is: " + response.length + "\n"
                        + HexString.bufferToHex(response));
            }
            // Only status byte 3 decides the result. Zero there is SC_SUCCESS, and any other value
            // goes through mapStatusByte, so an unknown byte yields SC_FAILURE.
            if (response.length > 3 && response[3] == ((byte) 0x00)) {
                return SC_SUCCESS;    // Successfully executed
            } else if (response[3] != ((byte) 0x00)) {
                return mapStatusByte(response[3]);
            } else {
                return SC_FAILURE;
            }
        }
    }


    /**
     * Instruction B2 with no data, Lc 0 and the caller's Le, so sendApdu builds the four-byte
     * header followed only by Le.
     */
    private int readRecord(
            OutputStream cardOut, InputStream cardIn, byte p1, byte p2, byte le, byte[] response) {
        byte pData[] = new byte[0];

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }

        return (sendApdu(
                (byte) 0xB2,
                (byte) p1,
                (byte) p2,
                (byte) 0x00, pData,
                (byte) le,
                cardOut, cardIn, response));
    }


    /**
     * Instruction D0 with the hex data as body. When the boolean iSCWriteBinary overload was used,
     * p1 arrives already carrying bit 7 and is sent unchanged.
     */
    private int writeBinary(
            OutputStream cardOut, InputStream cardIn, byte p1, byte p2, String stBinaryData, byte[] response) {
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            // A null or empty hex string means no body. lc stays 0, and sendApdu then sends only
            // the header and Le. The other hex-data builders below follow the same rule.
            if (stBinaryData != null && !stBinaryData.equals("")) {
                pData = HexString.hexToBuffer(stBinaryData);

                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length is: " + pData.length);
                }
                // The 249-byte cap is checked on the decoded length before it is cast to a byte,
                // so an oversize length returns before it can wrap into a wrong Lc.
                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The Binary Data Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }

                // For example, hex 0102A0 decodes to 3 bytes, so Lc is 0x03.
                lc = (byte) pData.length;
                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "The Lc Length is: "
                            + (int) lc + " : "
                            + String.format("%d - %02X", lc, lc));
                }
            } else {
                lc = (byte) 0x00;
            }
            // Le is fixed at 0x00 for writes, which gives the full header, Lc, data, 00 form.
            return (sendApdu(
                    (byte) 0xD0,
                    (byte) p1,
                    (byte) p2,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response));
        } catch (NumberFormatException e) {
            // Any NumberFormatException raised inside the try, including one from hex decoding, is
            // reported as PARAM_ERROR instead of propagating to the public caller.
            return PARAM_ERROR;
        }
    }


    // POWERUP
    private int powerUpCommand(OutputStream cardOut, InputStream cardIn, byte standard, byte[] atrString) {
        // Sends reader command 12, optionally followed by one standard byte, straight through
        // transceive. The reply bytes after the status byte are copied into atrString.
        if (cardIn == null) {
            return SC_FAILURE;
        }
        if (cardOut == null) {
            return SC_FAILURE;
        }
        // A shorter buffer returns PARAM_ERROR before any frame is built, so the reader's sequence
        // byte is not flipped.
        if (atrString.length < 256) {
            return PARAM_ERROR;
        }


        byte[] response = new byte[300];
        byte[] frame;
        byte[] txBuffer;

        String stAtrTemp;

        // The Power up Command, followed by the standard byte unless it is 0
        if (standard == 0x00) {
            // A zero standard sends the one-byte command. Otherwise the byte is formatted as two
            // hex digits, so standard 0x03 gives 1203 and a two-byte command.
            stAtrTemp = "12";
        } else {
            stAtrTemp = "12" + String.format("%02X", standard);
        }
        txBuffer = HexString.hexToBuffer(stAtrTemp);

        if (cardIn == null) {
            return SC_FAILURE;
        }
        if (cardOut == null) {
            return SC_FAILURE;
        }

        applyReaderSelection();
        if (usePrimary) {
            frame = buildPrimaryFrame(txBuffer);
        } else if (useSecondary) {
            frame = buildSecondaryFrame(txBuffer);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        if (logEnabled) {
            Log.d("Prowess SDK 1.1.9" + "Smartcard", "PowerUp Command:\n" + HexString.bufferToHex(frame));
        }

        if (cardIn == null) {
            return SC_FAILURE;
        }
        if (cardOut == null) {
            return SC_FAILURE;
        }


        startTimeoutTimer();
        int readVal = transceive(frame, (byte) 2, cardOut, cardIn, response);
        cancelTimeoutTimer();

        if (readVal <= 0) {
            if (lastError == SC_ERR_TIME_OUT) {
                return READ_TIME_OUT;    // Receive Time Out
            } else
                return SC_FAILURE;
        } else {

            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "PowerUp Respose is: " + response.length + "\n" + HexString.bufferToHex(response, 0, readVal));
            }

            // The mapped code is computed up front but returned only in the five-byte-reply
            // branch.
            int status = mapStatusByte(response[3]);


            // With status 0, the three header bytes, the status byte and the final byte are
            // dropped. A 20-byte reply therefore yields 15 ATR bytes and returns 15.
            if (response[3] == 0) {
                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Power UP 00 Received");
                }
                int newLen = readVal - 5;
                System.arraycopy(response, 4, atrString, 0, newLen);
                return newLen;
            } else if (response[3] != 0x00 && readVal == 5) {
                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Power UP 00 NOT Received Only one byte Recd");
                }
                System.arraycopy(response, 3, atrString, 0, readVal - 4);
                return status;
            } else if (response[3] != 0x00) {
                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Power UP 00 NOT Received More than one byte Recd");
                }
                int newLen = readVal - 4;
                System.arraycopy(response, 3, atrString, 0, newLen);
                return newLen;
            } else {
                return SC_FAILURE;
            }
        }
    }


    /**
     * Instruction E0 with P1 and P2 fixed at zero. The hex string is the whole command body,
     * limited to 249 decoded bytes.
     */
    private int createFile(OutputStream cardOut, InputStream cardIn, String stFileDetails, byte[] response) {
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stFileDetails != null && !stFileDetails.equals("")) {
                pData = HexString.hexToBuffer(stFileDetails);
                // lc is cast before the 249 check here, but an oversize length returns before lc
                // is used.
                lc = (byte) pData.length;
                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stFileDetails Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }
            return (sendApdu(
                    (byte) 0xE0,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response));
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Instruction E4. The int selects P1 as in selectFile, and the hex string is the file
     * reference sent as data.
     */
    private int deleteFile(OutputStream cardOut, InputStream cardIn, int stFileName, String stFileName1, byte[] response) {
        int status = 0;
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stFileName1 != null && !stFileName1.equals("")) {
                pData = HexString.hexToBuffer(stFileName1);
                lc = (byte) pData.length;
                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The fileNameBytes Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }

            // SC_MASTER_FILE and SC_DEDICATED_FILE_ID produce identical commands with P1 00; only
            // the DF-name (04) and EF-id (02) cases differ. The master-file case stores its result
            // in status and returns it after the switch, which gives the same value as a direct
            // return.
            switch (stFileName) {
                case SC_MASTER_FILE: {
                    status = (sendApdu(
                            (byte) 0xE4,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                    break;
                }
                case SC_DEDICATED_FILE_NAME: {
                    return (sendApdu(
                            (byte) 0xE4,
                            (byte) 0x04,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_DEDICATED_FILE_ID: {
                    return (sendApdu(
                            (byte) 0xE4,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_ELEMENTARY_FILE_ID: {
                    return (sendApdu(
                            (byte) 0xE4,
                            (byte) 0x02,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                // An unknown selector returns PARAM_ERROR before anything is sent, but only after
                // the hex has been decoded and length-checked.
                default: {
                    return PARAM_ERROR;
                }
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
        return status;
    }

    /**
     * Instruction B0 with no data and the caller's Le. The boolean parameter named pData is a flag
     * for P1, not data.
     */
    private int readBinary(OutputStream cardOut, InputStream cardIn, boolean pData,
                           byte p1, byte p2, byte le, byte[] response) {
        byte pData1[] = new byte[0];
        byte p1Act = p1;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        // Subtracting 0x80 and truncating to a byte flips bit 7, so p1 0x05 becomes 0x85 and 0x85
        // becomes 0x05.
        if (pData) {
            p1Act = (byte) (p1 - 0x80);
        }
        return (sendApdu(
                (byte) 0xB0,
                (byte) p1Act,
                (byte) p2,
                (byte) 0x00,
                pData1,
                (byte) le,
                cardOut, cardIn, response));
    }

    // Update Binary
    private int updateBinary(OutputStream cardOut, InputStream cardIn, boolean stSFI, byte p1, byte p2, String stBinaryData, byte[] response) {
        // Instruction D6 with hex data. When stSFI is true, P1 has bit 7 flipped by the same
        // subtraction as in readBinary.
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stBinaryData != null && !stBinaryData.equals("")) {
                pData = HexString.hexToBuffer(stBinaryData);
                lc = (byte) pData.length;
                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;

                }
            } else {
                lc = (byte) 0x00;
            }
            return sendApdu(
                    (byte) 0xD6,
                    (stSFI) ? (byte) (p1 - 0x80) : (byte) p1,
                    (byte) p2,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    // Erase Binary
    private int eraseBinary(OutputStream cardOut, InputStream cardIn, boolean stSFI, byte p1, byte p2, String stBinaryData, byte[] response) {
        // Instruction 0E, with the same hex handling, 249-byte cap and bit-7 flip as updateBinary.
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stBinaryData != null && !stBinaryData.equals("")) {
                pData = HexString.hexToBuffer(stBinaryData);
                lc = (byte) pData.length;
                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }
            return sendApdu(
                    (byte) 0x0E,
                    (stSFI) ? (byte) (p1 - 0x80) : (byte) p1,
                    (byte) p2,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }


    /**
     * Sends one frame and reads at most one chunk of reply. It returns the bytes read, or
     * READ_TIME_OUT when timedOut is seen while waiting. It returns PARAM_ERROR when an exception
     * follows a timeout marker, and 0 for null streams, other exceptions or a non-positive flag.
     */
    private int transceive(byte frame[], byte flag, OutputStream cardOut, InputStream cardIn, byte response[]) {

        int bytesread = 0;

        // Both markers are cleared first so a timeout or error from an earlier call cannot leak
        // into this one.
        timedOut = false;
        lastError = 0;

        if (cardIn == null) {
            return 0;
        } else if (cardOut == null) {
            return (0);
        }

        try {
            // Stale bytes are drained before writing so the read below sees only the reply to this
            // frame. The call blocks until the flush cycle reports done through stopFlush.
            flushJunkData();// junk data is being flushed
            cardOut.flush();
            cardOut.write(frame);
            // A fixed 25 ms pause follows the write. The loop below then polls available() with no
            // sleep between checks, ending only on data or timedOut.
            SystemClock.sleep(25);

            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Sent Data:" + HexString.bufferToHex(frame));
            }

            // Locking cardIn keeps the flush thread's available() check from running while this
            // block polls and reads.
            synchronized (cardIn) {
                do {
                    if (timedOut) {
                        if (logEnabled) {
                            Log.d("Prowess SDK 1.1.9" + "Smartcard", "Timeout Occourred");
                        }
                        lastError = SC_ERR_TIME_OUT;
                        return READ_TIME_OUT; // Receive Time Out
                    }
                } while (cardIn.available() <= 0);

                // Every caller passes 2, 5 or 7, so the read always runs. read returns whatever is
                // buffered up to the array length, possibly less than a full reply, and the 50 ms
                // pause lets more of the reply arrive first.
                if (flag > 0) {
                    SystemClock.sleep(50);
                    bytesread = cardIn.read(response);
                } else {
                    bytesread = 0;
                }
                return bytesread;
            }

        } catch (Exception e) {
            // Exceptions are swallowed here. Only an existing timeout marker changes the result
            // from 0 to PARAM_ERROR.
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Send Exception generated");
            }
            if (lastError == SC_ERR_TIME_OUT) {
                return PARAM_ERROR;
            }
        }
        return 0;
    }

    // Thread that flushes the junk data from the input stream
    public class JunkFlushThread extends Thread {
        /**
         * Inner class, so each thread reads the outer instance's cardIn and stopFlush, and only
         * SmartCard can create one. Its loop polls available() about every 10 ms, reads and
         * discards whatever is pending, and leaves when stopFlush is seen or an exception ends it.
         */
        private JunkFlushThread() {
        }

        @Override
        public void run() {

            try {
                while (true) {

                    int inByte = 0;

                    // available() is read under the cardIn lock, but the read below is not, so the
                    // counted bytes are taken after the lock is released.
                    synchronized (cardIn) {
                        inByte = cardIn.available();
                    }

                    SystemClock.sleep(10);
                    // With nothing pending and no stop request, the loop just polls again.
                    // Otherwise it waits 15 ms and leaves if a stop was asked for.
                    if (inByte != 0 || stopFlush) {

                        SystemClock.sleep(15);
                        if (stopFlush) {
                            break;
                        }
                    } else {
                        continue;
                    }
                    if (inByte > 0 && !stopFlush) {


                        // A buffer of exactly the counted size is read and dropped. Bytes arriving
                        // later are picked up on a later pass.
                        byte[] data = new byte[inByte];
                        cardIn.read(data);

                    }

                    SystemClock.sleep(15);
                }
            } catch (Exception e) {
                // Any exception ends the loop and sets stopFlush, which releases flushJunkData's
                // wait loop. The log text treats this as the expected way flushing ends.
                if (isLogEnabled()) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                }
                stopFlush = true;

                e.printStackTrace();
            }
            // This thread was created without a Runnable, so Thread.run here does nothing.
            super.run();
        }

    }

    /**
     * Static access to the flush thread field, which startFlushThread sets and stopFlushThread
     * clears.
     */
    public static void setJunkFlushThread(
            SmartCard smartCard, JunkFlushThread junkFlushThread) {
        smartCard.junkFlushThread = junkFlushThread;
    }

    public static JunkFlushThread getJunkFlushThread(
            SmartCard smartCard) {
        return smartCard.junkFlushThread;

    }

    /**
     * Reports the class-wide debug switch, read once from Setup.debug when the class loads. It
     * gates only the debug logs; the length-limit errors are logged regardless.
     */
    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Frame layout is class byte, sequence byte, length byte, payload and an XOR checksum, so an
     * n-byte payload becomes n + 4 bytes. For example, a 16-byte payload gives length byte 0x10
     * and a 20-byte frame with the checksum at index 19.
     */
    private byte[] buildPrimaryFrame(byte txBuf[]) {
        byte frame[];
        int lenTxBuffer = txBuf.length;
        int copyLen;

        // A 256-byte payload is cut to 255 so its length fits one byte; its last byte is not
        // copied into the frame.
        if (lenTxBuffer == 256) {
            lenTxBuffer--;
        }
        copyLen = lenTxBuffer & 0xFF;

        if (logEnabled) {
            Log.d("Prowess SDK 1.1.9" + "Smartcard", "makeCmdFmtPri Gbp i/p Size of Command : " + copyLen + ", ipLen: " + txBuf.length + ", crLen: " + lenTxBuffer);
        }

        frame = new byte[copyLen + 4];

        frame[0] = primaryCla;
        frame[1] = primarySeq;
        // The length byte comes from the hex text of the count, so 16 gives "10" and the byte
        // 0x10.
        frame[2] = HexString.hexToBuffer(Integer.toHexString(lenTxBuffer))[0];

        for (int i = 0; i < copyLen; i++) {
            frame[3 + i] = txBuf[i];
        }
        // The checksum covers every byte before it, including the class, sequence and length
        // bytes.
        frame = appendChecksum(frame, copyLen + 3);

        // The sequence byte flips after each frame is built, so consecutive frames on one reader
        // alternate between 0 and 64 whether or not a frame is sent or answered.
        if (primarySeq == 0) {
            primarySeq = (byte) 64;
        } else {
            primarySeq = 0;
        }
        // The returned array is a fresh copy with the same length as frame.
        byte buff[] = new byte[copyLen + 4];
        System.arraycopy(frame, 0, buff, 0, buff.length);
        return buff;
    }

    /**
     * XORs frame[0] through frame[index - 1] and stores the result at frame[index], in place. For
     * example, bytes 42 00 01 11 give a checksum of 52.
     */
    private static byte[] appendChecksum(byte frame[], int index) {
        byte checkSum = (byte) 0;
        for (int i = 0; i < index; i++) {
            checkSum = (byte) (checkSum ^ frame[i]);
        }

        frame[index] = checkSum;

        return frame;
    }


    // Functions

    /**
     * @param iFileName IFile Type
     */
    public int iSCActivateFile(int iFileName, String stFileName, byte[] response) {
        // Gate shared by the iSC data methods: demo licence, then the enable flag for reader type
        // 3 or 4, then the optional stream refresh and checkLicense. Each check returns at once,
        // so an earlier failing check hides the later ones.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        // Streams are refreshed before checkLicense because checkLicense passes cardOut and cardIn
        // to setup.setStreams.
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        // For reader types 3 and 4, connectReader is skipped once a connect has cleared
        // selectPending. Any other reader type, or a pending select, calls connectReader on every
        // call, and any failed connect returns SC_INACTIVE_PERIPHERAL.
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {

            // Checked after connecting because reinitStreams may have installed null streams taken
            // from Setup.
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return activateFile(cardOut, cardIn, iFileName, stFileName, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param p1   The P1 to be sent in byte
     * @param p2   The P2 to be sent in byte
     * @param data Data in the form of hex string
     */
    public int iSCAppendRecord(byte p1, byte p2, String data,
                               byte[] response) {
        // Same gate as iSCActivateFile, then appendRecord with instruction E2 and the caller's P1
        // and P2.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return appendRecord(cardOut, cardIn, p1, p2, data, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param data Data in the form of hex string to create the file
     */
    public int iSCCreateFile(String data, byte[] response) {
        // Same gate as iSCActivateFile, then createFile, where the whole hex string becomes the
        // command body.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return createFile(cardOut, cardIn, data, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param iFileName IFile Type
     */
    public int iSCDeactivateFile(int iFileName, String stFileName, byte[] response) {
        // Same gate as iSCActivateFile, then deactivateFile with instruction 04 and the same file
        // selectors as selection.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return deactivateFile(cardOut, cardIn, iFileName, stFileName, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param iFileName Ifile Name
     * @param tmp       String to be sent as HEX string
     */
    public int iSCDeleteFile(int iFileName, String tmp, byte[] response) {
        // Same gate as iSCActivateFile, then deleteFile, where tmp is the hex file reference.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return deleteFile(cardOut, cardIn, iFileName, tmp, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param sfi  Whether P1 carries an SFI
     * @param p1   The P1 to be sent in byte
     * @param p2   The P2 to be sent in byte
     * @param data Data in the form of hex string which needs to be erased
     */
    public int iSCEraseBinary(boolean sfi, byte p1, byte p2, String data,
                              byte[] response) {
        // Same gate as iSCActivateFile, then eraseBinary, where sfi flips bit 7 of p1.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return eraseBinary(cardOut, cardIn, sfi, p1, p2, data, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * Unlike the data methods, this skips the isLicensed demo check, so card status also answers
     * in demo mode. The result is one of getCardStatus's codes.
     */
    public int iSCGetCardStatus() {
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return getCardStatus(cardOut, cardIn);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * Also skips the demo check, and tests the streams before checkLicense rather than after
     * connecting.
     */
    public int iSCPowerDown() {
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        if (cardIn == null || cardOut == null) {

            return SC_FAILURE;
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {

            // Success is SC_SUCCESS (0), not a byte count.
            return powerDown(cardOut, cardIn);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param standard  Standard byte appended to the power up command, 0 for none
     * @param atrString Buffer receiving the response data
     */
    public int iSCPowerUpCommand(byte standard, byte[] atrString) {
        // Runs the stream refresh and checkLicense before the reader checks and has no demo check.
        // A non-negative result is the number of bytes written into atrString.
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return powerUpCommand(cardOut, cardIn, standard, atrString);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param sfi Whether P1 carries an SFI
     * @param p1  The P1 to be sent in byte
     * @param p2  The P2 to be sent in byte
     * @param le  Response length in byte
     */
    public int iSCReadBinary(boolean sfi, byte p1, byte p2, byte le, byte[] response) {

        // Same gate as iSCActivateFile, then readBinary. The result is the data length copied into
        // response, which must hold at least 256 bytes or transmitApdu returns PARAM_ERROR.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return readBinary(cardOut, cardIn, sfi, p1, p2, le, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param p1 The P1 to be sent in byte
     * @param p2 The P2 to be sent in byte
     * @param le Response length in byte
     */
    public int iSCReadRecord(byte p1, byte p2, byte le, byte[] response) {
        // Same gate as iSCActivateFile, then readRecord. response needs at least 256 bytes for
        // transmitApdu to accept it.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return readRecord(cardOut, cardIn, p1, p2, le, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param iFileName IFile Type
     */
    public int iSCSelectFile(int iFileName, String stFileName, byte[] response) {
        // Same gate as iSCActivateFile, then selectFile. stFileName may be null or empty to send
        // no data.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return selectFile(cardOut, cardIn, iFileName, stFileName, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param sfi  Whether P1 carries an SFI
     * @param p1   The P1 to be sent in byte
     * @param p2   The P2 to be sent in byte
     * @param data Data in the form of hex string which needs to be updated
     */
    public int iSCUpdateBinary(boolean sfi, byte p1, byte p2, String data,
                               byte[] response) {
        // Same gate as iSCActivateFile, then updateBinary with instruction D6 and the optional
        // bit-7 flip of p1.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return updateBinary(cardOut, cardIn, sfi, p1, p2, data, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param p1   The P1 to be sent in byte
     * @param p2   The P2 to be sent in byte
     * @param data Data in the form of hex string which needs to be updated
     */
    public int iSCUpdateRecord(byte p1, byte p2, String data,
                               byte[] response) {
        // Same gate as iSCActivateFile, then updateRecord with instruction DC and the caller's P1
        // and P2.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return updateRecord(cardOut, cardIn, p1, p2, data, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param p1               The P1 to be sent in byte
     * @param p2               The P2 to be sent in byte
     * @param stWriteBuff data
     */
    public int iSCWriteBinary(byte p1, byte p2, String stWriteBuff, byte[] response) {
        // Same gate as iSCActivateFile, then writeBinary. p1 is sent exactly as given.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return writeBinary(cardOut, cardIn, p1, p2, stWriteBuff, response);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * When stSFI is true, bit 7 of p1 is set with OR, so 0x03 becomes 0x83. Unlike the subtraction
     * in readBinary, a p1 that already has bit 7 keeps it.
     */
    public int iSCWriteBinary(boolean stSFI, byte p1, byte p2, String stWriteBuff, byte[] response) {
        return iSCWriteBinary((stSFI) ? (byte) (0x80 | p1) : p1, p2, stWriteBuff, response);
    }

    /**
     * @param p1      The P1 to be sent in byte
     * @param p2      The P2 to be sent in byte
     * @param pData   Data in the form of hex string
     * @param recvBuf response
     */
    public int iSCWriteRecord(byte p1, byte p2, String pData, byte[] recvBuf) {
        // Same gate as iSCActivateFile, then writeRecord with instruction D2.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return writeRecord(cardOut, cardIn, p1, p2, pData, recvBuf);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param iReaderType Reader to be Selected
     */
    public int iSelectSCReader(int iReaderType) {
        // Only records the choice and sets selectPending, so the next gated call connects to the
        // chosen reader type; nothing is sent here. There is no demo check, and a disabled reader
        // leaves the current flags untouched.
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }

        // applyReaderSelection later prefers the primary reader whenever Setup has it enabled. A
        // secondary choice here sets connectReader's reader type, but framing may still use the
        // primary reader.
        switch (iReaderType) {
            case SC_SecondarySCReader: // Secondary Smartcard
            {
                if (!setup.isSecondaryReaderActive()) {
                    return SC_INACTIVE_PERIPHERAL;
                }
                usePrimary = false;
                useSecondary = true;
            }
            break;
            case SC_PrimarySCReader: // Primary Smartcard
            {
                if (!setup.isPrimaryReaderEnabled()) {
                    return SC_INACTIVE_PERIPHERAL;
                }
                usePrimary = true;
                useSecondary = false;
            }
            break;
            default:
                return PARAM_ERROR;
        }
        // Set only after a valid, enabled choice, so a rejected selection leaves an existing
        // connection standing.
        selectPending = true;
        return SC_SUCCESS;
    }

    /**
     * @param pCommand APDU command to be sent in hex string format
     * @param pResp    response
     */
    public int iSendReceiveApduCommand(String pCommand, byte[] pResp) {
        // Passes the caller's hex APDU straight to transmitApdu, so it gets the 15 prefix, the
        // 255-byte limit and the Get Response follow-up. pResp needs at least 256 bytes.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();
        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            return transmitApdu(cardOut, cardIn, pCommand, pResp);
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * @param mode The mode to set. 21 = ISO; 22 = EMV
     */
    public int iSetOperatingMode(int mode) {
        // Switches the reader between the two operating modes with a reader command, then checks
        // the echoed mode byte.
        if (!setup.isLicensed()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getReaderType() == 3 && !setup.isPrimaryReaderEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.getReaderType() == 4 && !setup.isSecondaryReaderActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isStreamRefreshEnabled() && setup.hasStreamsChanged()) {
            reinitStreams();
        }
        int retval = checkLicense();

        if (retval != SC_SUCCESS) {
            return retval;
        }
        if ((!selectPending
                && (setup.getReaderType() == 3 || setup.getReaderType() == 4))
                || connectReader() == SC_SUCCESS) {
            if (cardIn == null || cardOut == null) {
                return SC_FAILURE;
            }
            // The mode is checked only after the gate, so an invalid mode can still trigger a
            // connect before PARAM_ERROR is returned.
            if (mode != SC_ISO_MODE && mode != SC_EMV_MODE) {
                return PARAM_ERROR;
            }
            // Build the command, starting with the Smart Card command

            String cmd = "17";

            // ISO gives the reader command 170047 and EMV gives 170045.
            if (mode == SC_ISO_MODE) {
                cmd += "0047";
            } else if (mode == SC_EMV_MODE) {
                cmd += "0045";
            }
            byte[] bResp = new byte[270];

            // sendWithGetResponse frames this reader command without the 15 APDU prefix and copies
            // the reply data into bResp from index 0.
            int status = sendWithGetResponse(cardOut, cardIn, cmd, bResp);


            // Zero data bytes, or any negative code, ends here with that value.
            if (status < 1) {
                return status;
            }

            // Check the mode of the response
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Resp: " + HexString.bufferToHex(bResp, 0, 1));
            }
            String text;
            text = HexString.bufferToHex(bResp, 0, 1);
            // Only the first data byte is checked, and either 47 or 45 counts as success whichever
            // mode was requested.
            if (text.equals("47") || text.equals("45")) {
                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "Resp:.......... " + text);
                }
                return SC_SUCCESS;
            }
            {
                return SC_FAILURE;
            }
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * Replaces both streams with Setup's current ones and clears the change flag, so the refresh
     * runs once per change. Null streams from Setup are caught by the later null checks.
     */
    private void reinitStreams() {
        cardIn = setup.getInputStream();
        cardOut = setup.getOutputStream();
        setup.setStreamsChanged(false);

        if (logEnabled) {
            Log.d("Prowess SDK 1.1.9" + "Smartcard", "IO streams SmartCard re initialized");
        }

    }

    /**
     * Primary wins when Setup enables it, otherwise secondary if active, otherwise neither. With
     * neither, callers return NOT_IN_SMARTCARD_MODE or PARAM_ERROR. Pending reset flags in Setup
     * are consumed and cleared here, so each reset happens once.
     */
    private void applyReaderSelection() {
        if (setup.isPrimaryReaderEnabled()) {
            usePrimary = true;
            useSecondary = false;

            if (setup.isPrimaryResetPending()) {
                resetPrimary();
                setup.setPrimaryResetPending(false);
            }
        } else if (setup.isSecondaryReaderActive()) {
            usePrimary = false;
            useSecondary = true;

            if (setup.isSecondaryResetPending()) {
                resetSecondary();
                setup.setSecondaryResetPending(false);
            }
        } else {
            usePrimary = false;
            useSecondary = false;
        }

        // A PCB reset zeroes both sequence bytes. An extra toggle then sets both to 64, so the
        // next frame on either reader carries 64 instead of 0.
        if (setup.isPcbResetPending()) {
            resetPcbs();
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "The PCBs are Reset....!");
            }

            if (setup.isPcbTogglePending()) {
                togglePrimarySeq();
                toggleSecondarySeq();
                setup.setPcbTogglePending(false);
                if (logEnabled) {
                    Log.d("Prowess SDK 1.1.9" + "Smartcard", "The PCBs are Toggled....!");
                }
            }

            setup.setPcbResetPending(false);
        }
    }

    /**
     * Only an activatePeripheral result of 10 counts as connected. Any other result leaves selectPending
     * unchanged.
     */
    private int connectReader() {
        // Reader type 3 is primary and 4 is secondary, the same codes the gates compare with
        // setup.getReaderType(). With neither flag set, no activation is tried.
        int readerType;

        if (usePrimary) {
            readerType = 3;
        } else if (useSecondary) {
            readerType = 4;
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }

        int connectResult;

        connectResult = setup.activatePeripheral(readerType, cardOut, cardIn);
        if (connectResult == 10) {
            selectPending = false;
            return SC_SUCCESS;
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * setStreams runs on every call while the library is valid. In DEVICE_LIST mode, either
     * prior verification or a verifyDevice result of 10 is needed. FULL_VERSION and DEMO_MODE both
     * pass here; the demo limit comes from the isLicensed checks in the callers.
     */
    private synchronized int checkLicense() {
        // The else branch and the final return both give SC_ILLEGAL_LIBRARY. The final return
        // covers a valid library whose mode is none of the three handled.
        if (setup.isLibraryValid()) {
            setup.setStreams(cardOut, cardIn);
            if (setup.getMode() == Setup.Mode.DEVICE_LIST) {
                if (setup.isDeviceVerified()) {

                    return SC_SUCCESS;
                } else {
                    // Device verification uses the same streams with null as its first argument,
                    // and only result 10 passes. A verified device skips this call on later
                    // checks.
                    int edynamoRetval = setup.verifyDevice(null, cardOut, cardIn);
                    if (edynamoRetval == 10) {

                        return SC_SUCCESS;
                    }

                    return SC_INVALID_DEVICE_ID;
                }
            } else if (setup.getMode() == Setup.Mode.FULL_VERSION) {

                return SC_SUCCESS;
            } else if (setup.getMode() == Setup.Mode.DEMO_MODE) {

                return SC_SUCCESS;
            }

        } else {

            return SC_ILLEGAL_LIBRARY;
        }
        return SC_ILLEGAL_LIBRARY;
    }

    /**
     * Hands this instance to the task. startFlushThread schedules it flushDelayMs after the flush
     * thread starts.
     */
    private TimerTask createFlushTask() {
        //The flush interrupt task object is created and returned
        return new SmartCardInterruptTask(this);
    }


    /**
     * Starts a fresh flush thread and a fresh Timer on every flush. A failure to start is recorded
     * as SC_FAILURE in lastError rather than thrown.
     */
    private void startFlushThread() {
        try {

            junkFlushThread = new JunkFlushThread();
            junkFlushThread.start();

            flushTimer = new Timer();
            flushTask = createFlushTask();// Interrupt Task created
            flushTimer.schedule(flushTask, flushDelayMs);// Schedules the flushTask
        } catch (Exception e) {
            lastError = SC_FAILURE;
        }
    }


    /**
     * interrupt() is sent to the thread, Timer.cancel drops the pending task, and stopFlush is set
     * so the thread's loop exits at its next check. Any exception is recorded as SC_FAILURE in
     * lastError.
     */
    private void stopFlushThread() {
        try {
            junkFlushThread.interrupt();
            junkFlushThread = null;
            flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            junkFlushThread = null;

            stopFlush = true;
        } catch (Exception e) {
            lastError = SC_FAILURE;
        }
    }

    /**
     * Runs one flush cycle per transceive: clear stopFlush, start the thread and timer, then sleep
     * in 15 ms steps until stopFlush is set. The loop has no time limit of its own, so it relies
     * on the flush thread's exception handler, stopFlushThread or setStopFlush to end it.
     */
    private void flushJunkData() {
        try {
            if (logEnabled) {
                Log.i("Prowess SDK 1.1.9" + "Smartcard", "FlushJunkData");
            }
            stopFlush = false;
            startFlushThread();
            do {
                SystemClock.sleep(15);
            } while (!stopFlush);
            stopFlushThread();
            stopFlushThread();
            // A final 70 ms pause before transceive writes its frame.
            SystemClock.sleep(70);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Restores both readers' class bytes to 66 and sequence bytes to 0, the same as resetPrimary
     * and resetSecondary together.
     */
    private void resetPcbs() {
        primarySeq = 0;
        primaryCla = 66;
        secondarySeq = 0;
        secondaryCla = 66;
    }

    /**
     * Flips between 0 and 64, matching the alternation that buildPrimaryFrame applies after each
     * frame.
     */
    private void togglePrimarySeq() {
        primarySeq = (primarySeq == 0) ? (byte) 64 : 0;
    }

    private void toggleSecondarySeq() {
        secondarySeq = (secondarySeq == 0) ? (byte) 64 : 0;
    }

    private TimerTask createTimeoutTask() {
        //The timeout task object is created and returned

        return new TimeoutTask(this);
    }

    /**
     * Arms a new Timer to run a TimeoutTask after 10,000 ms. A failure to schedule leaves
     * lastError at SC_SOCKET_TIME_OUT, but transceive clears lastError on entry.
     */
    private void startTimeoutTimer() {
        try {
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Start the Timeout Timer");
            }

            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();

            timeoutTimer.schedule(timeoutTask, 10000L);
        } catch (Exception e) {
            lastError = SC_SOCKET_TIME_OUT;
        }
    }

    /**
     * Timer.cancel drops the task if it has not run yet, so a reply within 10 s never reaches the
     * timeout. Exceptions here set lastError to SC_SOCKET_TIME_OUT after transceive has already
     * returned.
     */
    private void cancelTimeoutTimer() {
        try {
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Cancel the Timeout Timer");
            }

            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
        } catch (Exception e) {
            lastError = SC_SOCKET_TIME_OUT;
        }

        return;
    }

    /**
     * Package-private; applyReaderSelection calls it when Setup flags a primary reset, restarting
     * that reader's alternation at 0.
     */
    void resetPrimary() {
        primaryCla = 66;
        primarySeq = 0;
    }

    void resetSecondary() {
        secondaryCla = 66;
        secondarySeq = 0;
    }

    /**
     * Sends reader command 17 with no arguments and reads the card state from byte 4 of the reply,
     * the first byte after the status byte.
     */
    private int getCardStatus(OutputStream cardOut, InputStream cardIn) {
        byte[] frame;
        byte[] txBuffer;
        byte[] response;
        int bytesread = 0;

        response = new byte[100];

        txBuffer = HexString.hexToBuffer("17");
        if (cardIn == null || cardOut == null) {
            return PARAM_ERROR;
        }

        applyReaderSelection();
        if (usePrimary) {
            frame = buildPrimaryFrame(txBuffer);
        } else if (useSecondary) {
            frame = buildSecondaryFrame(txBuffer);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        startTimeoutTimer();
        bytesread = transceive(frame, (byte) 5, cardOut, cardIn, response);
        cancelTimeoutTimer();

        if (bytesread <= 0) {
            if (lastError == SC_ERR_TIME_OUT) {
                return READ_TIME_OUT;    // Receive Time Out
            } else
                return SC_FAILURE;
        } else {
            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Respose is: " + response.length + "\n" + HexString.bufferToHex(response));
            }
            // Byte 4 maps 00 to not inserted, 04 to inserted without power, and 06 or 07 to
            // powered. F8 maps to CARD_CONSUMING_MORE_POWER, and A2 or any other value to
            // CARD_MALFUNCTION. The status byte at index 3 is not checked.
            if (response.length > 4) {
                if (response[4] == (byte) 0x00) {
                    return SC_NOT_INSERTED;
                }
                if (response[4] == (byte) 0x04) {
                    return SC_INSERTED_BUT_NOT_POWERED;
                }
                if (response[4] == (byte) 0x06 || response[4] == (byte) 0x07) {
                    return SC_INSERTED_AND_POWERED;
                }
                if (response[4] == (byte) 0xA2) {
                    return CARD_MALFUNCTION;
                }
                if (response[4] == (byte) 0xF8) {
                    return CARD_CONSUMING_MORE_POWER;
                }
                return CARD_MALFUNCTION;
            } else {
                return SC_FAILURE;    // Attempted communication failure
            }
        }
    }


    // SELECT FILE
    private int selectFile(OutputStream cardOut, InputStream cardIn, int pData, String pData1, byte[] response) {
        // Instruction A4 with P2 04. The selector int picks P1, and the optional hex file
        // reference becomes the body.
        int status = 0;
        byte pData2[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            // For example, selector SC_DEDICATED_FILE_ID with hex 1234 gives the APDU 00 A4 00 04
            // 02 12 34 00.
            if (pData1 != null && !pData1.equals("")) {
                pData2 = HexString.hexToBuffer(pData1);
                lc = (byte) pData2.length;
                if (pData2.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The fileNameBytes Length <" + pData2.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }

            switch (pData) {
                case SC_MASTER_FILE: {
                    status = (sendApdu(
                            (byte) 0xA4,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData2,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                    break;
                }
                case SC_DEDICATED_FILE_NAME: {
                    return (sendApdu(
                            (byte) 0xA4,
                            (byte) 0x04,
                            (byte) 0x04,
                            (byte) lc,
                            pData2,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_DEDICATED_FILE_ID: {
                    return (sendApdu(
                            (byte) 0xA4,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData2,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_ELEMENTARY_FILE_ID: {
                    return (sendApdu(
                            (byte) 0xA4,
                            (byte) 0x02,
                            (byte) 0x04,
                            (byte) lc,
                            pData2,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                default: {
                    status = PARAM_ERROR;
                    break;
                }
            }

        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
        return status;
    }

    /**
     * Like transmitApdu, but the hex is sent as a raw reader command with no 15 prefix, response
     * must hold at least 260 bytes, and there is a 200 ms wait before sending. The Get Response
     * follow-up goes through transmitApdu, so that request is an APDU.
     */
    private int sendWithGetResponse(OutputStream cardOut, InputStream cardIn, String pData, byte[] response) {

        byte[] frame;
        byte[] txBuffer;
        byte[] tempResp = new byte[300];
        int bytesread = 0;


        txBuffer = HexString.hexToBuffer(pData);

        if (logEnabled) {
            String s = "b " + usePrimary;
            Log.d("Prowess SDK 1.1.9" + "Smartcard", s);
        }

        {
            String s = "b " + HexString.bufferToHex(txBuffer);
            if (logEnabled) {

                Log.d("Prowess SDK 1.1.9" + "Smartcard", s);
            }
        }

        applyReaderSelection();

        if (usePrimary) {
            frame = buildPrimaryFrame(txBuffer);
        } else if (useSecondary) {
            frame = buildSecondaryFrame(txBuffer);
        } else {
            return PARAM_ERROR;
        }

        if (logEnabled) {
            String s = "b " + HexString.bufferToHex(frame);
            Log.d("Prowess SDK 1.1.9" + "Smartcard", s);
        }


        // Check if we have a handle to the Streams
        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        if (response.length < 260) {
            return PARAM_ERROR;
        }

        if (logEnabled) {
            Log.d("Prowess SDK 1.1.9" + "Smartcard", "d " + frame);
        }

        // A fixed 200 ms pause before the timer is armed, on top of the flush and write delays
        // inside transceive.
        SystemClock.sleep(200);


        try {
            startTimeoutTimer();
            bytesread = transceive(frame, (byte) 7, cardOut, cardIn, tempResp);
            cancelTimeoutTimer();
        } catch (Exception e) {
            if (lastError == SC_ERR_TIME_OUT) {
                return READ_TIME_OUT;    // Receive Time Out
            }
        }

        // Any negative transceive result, including PARAM_ERROR after a timeout, becomes
        // READ_TIME_OUT. A 0 from other failures falls through to the short-reply check below.
        if (bytesread < 0) {
            return READ_TIME_OUT;    // Receive Time Out
        } else {

            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Respose is: " + tempResp.length + "\n" + HexString.bufferToHex(tempResp, 0, bytesread));
            }
            int status = mapStatusByte(tempResp[3]);
            // A reply under five bytes cannot hold the header, the status byte and the trailing
            // byte, so it is SC_FAILURE.
            if (bytesread < 5) {
                return SC_FAILURE;
            }
            // With status 0, the data is bytes 4 through bytesread - 2, so a 9-byte reply gives 4
            // data bytes.
            if (tempResp[3] == (byte) 0x00) {
                int newLen = bytesread - 5;
                System.arraycopy(tempResp, 4, response, 0, newLen);
                return newLen;
            } else if (tempResp[3] == (byte) 0xE7 && tempResp[4] == (byte) 0x61) {
                String str;

                SystemClock.sleep(200);

                try {
                    str = HexString.bufferToHex(tempResp, 5, 1);
                    if (logEnabled) {
                        Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Ruccursing Get Respose Command : 00C00000<" + str + ">");
                    }
                } catch (Exception e1) {
                    // If hex conversion of that byte throws, FF is used as the Le instead.
                    str = "FF";
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "> Idea didnt work");
                    e1.printStackTrace();
                }

                byte newResp[] = new byte[300];
                String command = "00C00000" + str;
                int retval = transmitApdu(cardOut, cardIn, command, newResp);
                // Only a positive count is copied. Zero or a negative code is returned unchanged,
                // with response left as it was.
                if (retval > 0) {
                    System.arraycopy(newResp, 0, response, 0, retval);
                    if (logEnabled) {
                        Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Ruccursed Get Respose is : " + HexString.bufferToHex(response, 0, retval));
                    }
                } else {
                    if (logEnabled) {
                        Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Ruccursed Failed : " + retval);

                    }
                }
                return retval;
            } else if (tempResp[3] != (byte) 0x00) {
                System.arraycopy(tempResp, 4, response, 0, bytesread - 5);
                return status;
            } else {
                return SC_FAILURE;
            }
        }
    }

    /**
     * Same layout and rules as buildPrimaryFrame, but with the secondary reader's class and
     * sequence bytes, so each reader keeps its own alternation.
     */
    private byte[] buildSecondaryFrame(byte[] txBuf) {
        byte frame[];
        int lenTxBuffer = txBuf.length;
        int copyLen;

        if (lenTxBuffer == 256) {
            lenTxBuffer--;
        }
        copyLen = lenTxBuffer & 0xFF;

        if (logEnabled) {
            Log.d("Prowess SDK 1.1.9" + "Smartcard", "makeCmdFmtSec Gbp i/p Size of Command : "
                    + copyLen + ", ipLen: " + txBuf.length + ", crLen: " + lenTxBuffer);
        }

        frame = new byte[copyLen + 4];

        frame[0] = secondaryCla;
        frame[1] = secondarySeq;
        frame[2] = HexString.hexToBuffer(Integer.toHexString(lenTxBuffer))[0];

        for (int i = 0; i < copyLen; i++) {
            frame[3 + i] = txBuf[i];
        }
        frame = appendChecksum(frame, copyLen + 3);

        if (secondarySeq == (byte) 0x00) {
            secondarySeq = 64;
        } else {
            secondarySeq = 0;
        }
        byte buff[] = new byte[copyLen + 4];

        System.arraycopy(frame, 0, buff, 0, buff.length);

        return buff;
    }

    // Write Record
    private int writeRecord(OutputStream cardOut, InputStream cardIn, byte p1, byte p2, String stBinaryData, byte[] response) {
        // Instruction D2, with the same hex handling and 249-byte cap as writeBinary, sent with P1
        // and P2 unchanged.
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stBinaryData != null && !stBinaryData.equals("")) {
                pData = HexString.hexToBuffer(stBinaryData);
                lc = (byte) pData.length;

                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }
            return (sendApdu(
                    (byte) 0xD2,
                    (byte) p1,
                    (byte) p2,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response));
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    // Update Record
    private int updateRecord(OutputStream cardOut, InputStream cardIn, byte p1, byte p2, String stBinaryData, byte[] response) {
        // Instruction DC, with the same hex handling and 249-byte cap as writeBinary.
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stBinaryData != null && !stBinaryData.equals("")) {
                pData = HexString.hexToBuffer(stBinaryData);
                lc = (byte) pData.length;

                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }
            return (sendApdu(
                    (byte) 0xDC,
                    (byte) p1,
                    (byte) p2,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response));
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }


    // Activate File
    private int activateFile(OutputStream cardOut, InputStream cardIn, int iFileName, String stFileName, byte[] response) {
        // Instruction 44, using the same selector-to-P1 table as selectFile. An unknown selector
        // returns PARAM_ERROR through status without sending anything.
        int status = 0;
        byte pData1[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stFileName != null && !stFileName.equals("")) {
                pData1 = HexString.hexToBuffer(stFileName);
                lc = (byte) pData1.length;
                if (pData1.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The fileNameBytes Length <" + pData1.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }

            switch (iFileName) {
                case SC_MASTER_FILE: {
                    status = (sendApdu(
                            (byte) 0x44,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData1,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                    break;
                }
                case SC_DEDICATED_FILE_NAME: {
                    return (sendApdu(
                            (byte) 0x44,
                            (byte) 0x04,
                            (byte) 0x04,
                            (byte) lc,
                            pData1,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_DEDICATED_FILE_ID: {
                    return (sendApdu(
                            (byte) 0x44,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData1,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_ELEMENTARY_FILE_ID: {
                    return (sendApdu(
                            (byte) 0x44,
                            (byte) 0x02,
                            (byte) 0x04,
                            (byte) lc,
                            pData1,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                default: {
                    status = PARAM_ERROR;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
        return status;
    }

    /**
     * Prefixes 15 to the hex APDU and frames it for the current reader. It returns the count of
     * reply data bytes copied into response, a mapped error code, or the result of a Get Response
     * follow-up.
     */
    private int transmitApdu(OutputStream cardOut, InputStream cardIn, String pData1, byte[] response) {
        byte[] frame;
        byte[] txBuffer;
        byte[] tempResp = new byte[300];
        int bytesread = 0;


        txBuffer = HexString.hexToBuffer("15" + pData1);
        // The limit applies to the prefixed command. An APDU with 249 data bytes is 255 bytes
        // long, and the prefix makes it 256, which is rejected here, so 248 data bytes is the most
        // that passes both checks.
        if (txBuffer.length > 255) {
            Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length <" + txBuffer.length + "> Exceeded 249(0xF9)+6 bytes ");
            return SC_Lc_Length_EXCEEDED;
        }

        applyReaderSelection();
        if (usePrimary) {
            frame = buildPrimaryFrame(txBuffer);
        } else if (useSecondary) {
            frame = buildSecondaryFrame(txBuffer);
        } else {
            return PARAM_ERROR;
        }


        // Check if we have a handle to the Streams
        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        // response must hold at least 256 bytes, even though only the reply data is copied into
        // it.
        if (response.length < 256) {
            return PARAM_ERROR;
        }


        SystemClock.sleep(20);


        try {
            startTimeoutTimer();
            bytesread = transceive(frame, (byte) 7, cardOut, cardIn, tempResp);
            cancelTimeoutTimer();
        } catch (Exception e) {
            if (lastError == SC_ERR_TIME_OUT) {
                return READ_TIME_OUT;    // Receive Time Out
            }
        }

        // Any negative transceive result becomes READ_TIME_OUT. A 0 falls through to the five-byte
        // minimum below and becomes SC_FAILURE.
        if (bytesread < 0) {
            return READ_TIME_OUT;    // Receive Time Out
        } else {

            if (logEnabled) {
                Log.d("Prowess SDK 1.1.9" + "Smartcard", "Respose is: " + tempResp.length + "\n" + HexString.bufferToHex(tempResp, 0, bytesread));
            }
            int status = mapStatusByte(tempResp[3]);
            if (bytesread < 5) {
                return SC_FAILURE;
            }

            if (tempResp[3] != (byte) 0x00) {
                // Same Get Response follow-up as in sendWithGetResponse. It calls this method
                // again, so a follow-up reply that again carries E7 61 chains another request.
                if (tempResp[3] == (byte) 0xE7 && tempResp[4] == (byte) 0x61) {
                    String str;

                    SystemClock.sleep(200);

                    try {
                        str = HexString.bufferToHex(tempResp, 5, 1);
                        if (logEnabled) {
                            Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Ruccursing Get Respose Command : 00C00000<" + str + ">");
                        }
                    } catch (Exception e1) {
                        str = "FF";
                        Log.e("Prowess SDK 1.1.9" + "Smartcard", "> Idea didnt work");
                        e1.printStackTrace();
                    }

                    byte newResp[] = new byte[300];
                    String command = "00C00000" + str;
                    int retval = transmitApdu(cardOut, cardIn, command, newResp);
                    if (retval > 0) {
                        System.arraycopy(newResp, 0, response, 0, retval);
                        if (logEnabled) {
                            Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Ruccursed Get Respose is : " + HexString.bufferToHex(response, 0, retval));
                        }
                    } else {
                        if (logEnabled) {
                            Log.d("Prowess SDK 1.1.9" + "Smartcard", "> Ruccursed Failed : " + retval);

                        }
                    }
                    return retval;
                } else if (tempResp[3] == (byte) 0xE7) {
                    int newLen = bytesread - 5;
                    System.arraycopy(tempResp, 4, response, 0, newLen);
                    return newLen;
                } else if (tempResp[3] != (byte) 0x00) {
                    System.arraycopy(tempResp, 4, response, 0, bytesread - 5);
                    return status;
                } else {
                    return SC_FAILURE;
                }
            } else {
                // With status 0, the data is everything between the status byte and the final
                // byte, so a 12-byte reply returns 7.
                int newLen = bytesread - 5;
                System.arraycopy(tempResp, 4, response, 0, newLen);
                return newLen;
            }
        }
    }

    // APPEND RECORD
    private int appendRecord(OutputStream cardOut, InputStream cardIn, byte p1, byte p2, String data, byte[] response) {
        // Instruction E2, with the same hex handling and 249-byte cap as writeBinary, using the
        // caller's P1 and P2.
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (data != null && !data.equals("")) {
                pData = HexString.hexToBuffer(data);
                lc = (byte) pData.length;

                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The stBinaryData Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }
            return (sendApdu(
                    (byte) 0xE2,
                    (byte) p1,
                    (byte) p2,
                    (byte) lc,
                    pData,
                    (byte) 0x00,
                    cardOut, cardIn, response));
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }


    /**
     * Instruction 04, using the selector table of selectFile.
     */
    private int deactivateFile(OutputStream cardOut, InputStream cardIn, int iFileName, String stFileName, byte[] response) {
        int status = 0;
        byte pData[] = new byte[0];
        byte lc;

        if (cardIn == null) {
            return PARAM_ERROR;
        }
        if (cardOut == null) {
            return PARAM_ERROR;
        }
        try {

            if (stFileName != null && !stFileName.equals("")) {
                pData = HexString.hexToBuffer(stFileName);
                lc = (byte) pData.length;
                if (pData.length > 249) {
                    Log.e("Prowess SDK 1.1.9" + "Smartcard", "The fileNameBytes Length <" + pData.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            } else {
                lc = (byte) 0x00;
            }
            // The master-file and DF-id cases send the same P1 00. The default case sets status to
            // PARAM_ERROR, which is returned after the switch without anything being sent.
            switch (iFileName) {
                case SC_MASTER_FILE: {
                    status = (sendApdu(
                            (byte) 0x04,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                    break;
                }
                case SC_DEDICATED_FILE_NAME: {
                    return (sendApdu(
                            (byte) 0x04,
                            (byte) 0x04,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_DEDICATED_FILE_ID: {
                    return (sendApdu(
                            (byte) 0x04,
                            (byte) 0x00,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                case SC_ELEMENTARY_FILE_ID: {
                    return (sendApdu(
                            (byte) 0x04,
                            (byte) 0x02,
                            (byte) 0x04,
                            (byte) lc,
                            pData,
                            (byte) 0x00,
                            cardOut, cardIn, response));
                }
                default: {
                    status = PARAM_ERROR;
                }
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
        return status;
    }

}
