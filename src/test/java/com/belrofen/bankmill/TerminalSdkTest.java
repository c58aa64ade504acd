/*
 * Calls each terminal SDK class directly over a Bluetooth link to the terminal that TerminalHost
 * attaches, checking return codes and bytes rather than app screens. Before each test, connect()
 * attaches a new terminal, opens the link with createConn1 and builds a Setup whose activation
 * from the licence resource returns false. Every SDK object is then built from that Setup and
 * BluetoothComm's static mosOut and misIn, and disconnect() closes the link after each test. The
 * magnetic card, smart card, SAM, serial port, fingerprint capture and NFIQ calls return
 * illegal-library, demo-version or invalid-SDK codes. The contactless reader, the image
 * conversions and the log file give real results.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belrofen.bankmill.bluetoothFPS.BluetoothComm;
import com.evdetra.api.Clscr;
import com.evdetra.api.FPS;
import com.evdetra.api.FpsConfig;
import com.evdetra.api.FpsImageAPI;
import com.evdetra.api.HexString;
import com.evdetra.api.LogFile;
import com.evdetra.api.MagCard;
import com.evdetra.api.SAM;
import com.evdetra.api.SerialPort1;
import com.evdetra.api.SerialPort2;
import com.evdetra.api.Setup;
import com.evdetra.api.SmartCard;
import com.jalravik.nfiqscore.Nfiq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import terminal.Terminal;

/**
 * The terminal SDK's calls as a caller makes them: over the app's Bluetooth link to the stand-in terminal, with a
 * Setup activated from the app's (empty) licence, so the SDK runs in its demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSdkTest {
	/**
	 * This is the terminal attached for the current test; tests place and remove cards on its
	 * contactless reader through it.
	 */
	private Terminal terminal;
	private BluetoothComm link;
	private Setup setup;

	@Before
	public void connect() {
		terminal = TerminalHost.attach(null);
		// The SDK objects below take BluetoothComm.mosOut and misIn, so the link to the attached
		// terminal's address must open first.
		link = new BluetoothComm(TerminalHost.ADDRESS);
		assertTrue(link.createConn1());
		setup = new Setup();
		// Activation fails with the app's licence, and every expected code below is the one that
		// unactivated Setup leads to.
		assertFalse(setup.blActivateLibrary(RuntimeEnvironment.getApplication(), R.raw.licence));
	}

	@After
	public void disconnect() {
		link.closeConn();
	}

	private static String hex(byte[] bytes) {
		return HexString.bufferToHex(bytes);
	}

	@Test
	public void contactlessInitialisesReadsTheCardAndExchangesApdus() throws Exception {
		Clscr clscr = new Clscr(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		assertEquals(Clscr.SUCCESS, clscr.iInitialize());
		// With no card placed, the ATQ is the single byte 00. Once a card is placed, the reply is
		// a fixed prefix followed by the card's four bytes.
		assertEquals("00", hex(clscr.bGetATQ()));
		terminal.contactless.place(HexString.hexToBuffer("04A1B2C3"));
		assertEquals("0120090100042004" + "04A1B2C3", hex(clscr.bGetATQ()));
		// Clscr hands back the reader's answer code (41) and status (00 ok, 01 no card) before the card's answer
		assertEquals("41009000", hex(clscr.bSendRecvAPDU(HexString.hexToBuffer("00A4040007A0000000031010"))));
		assertEquals("41006A82", hex(clscr.bSendRecvAPDU(HexString.hexToBuffer("00A4040007A0000000041010"))));
		// A null APDU makes the call return null and sets PARAM_ERROR as the return code.
		assertNull(clscr.bSendRecvAPDU(null));
		assertEquals(Clscr.PARAM_ERROR, clscr.iGetReturnCode());
		// After the card is removed, the reply is only the answer code and status, with no card
		// answer after them.
		terminal.contactless.place(null);
		assertEquals("4101", hex(clscr.bSendRecvAPDU(HexString.hexToBuffer("00B0000000"))));
		assertEquals(Clscr.SUCCESS, clscr.iPowerdown());
	}

	@Test
	public void magCardReadsEndInTheLicenceCheck() throws Exception {
		MagCard mag = new MagCard(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		// Timeouts of 5000 and of 0 both end in the illegal-library code, and the three track
		// getters then return null and keep that code.
		mag.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_ILLEGAL_LIBRARY, mag.iGetReturnCode());
		mag.vReadMagCardData(0);
		assertEquals(MagCard.MAG_ILLEGAL_LIBRARY, mag.iGetReturnCode());
		assertNull(mag.sGetTrack1Data());
		assertNull(mag.sGetTrack2Data());
		assertNull(mag.sGetTrack3Data());
		assertEquals(MagCard.MAG_ILLEGAL_LIBRARY, mag.iGetReturnCode());
		// A null output stream makes the constructor throw.
		assertThrows(Exception.class, () -> new MagCard(setup, null, BluetoothComm.misIn));
	}

	@Test
	public void smartCardCallsEndInTheLicenceCheck() throws Exception {
		SmartCard card = new SmartCard(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY, card.iSelectSCReader(SmartCard.SC_PrimarySCReader));
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY, card.iSelectSCReader(SmartCard.SC_SecondarySCReader));
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY, card.iSCPowerUpCommand((byte) 0, new byte[256]));
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY, card.iSCPowerUpCommand((byte) 0, new byte[16]));
		// Only the APDU exchange reports demo-version; the reader selection, power and status
		// calls report illegal-library.
		assertEquals(SmartCard.SC_DEMO_VERSION, card.iSendReceiveApduCommand("00A4040000", new byte[256]));
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY, card.iSCGetCardStatus());
		assertEquals(SmartCard.SC_ILLEGAL_LIBRARY, card.iSCPowerDown());
	}

	@Test
	public void samCallsEndInTheLicenceCheck() throws Exception {
		SAM sam = new SAM(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		// Power-up returns null with illegal-library. APDU sends return null with demo-version,
		// even when the text given is not hex.
		assertNull(sam.bPowerUpCommand((byte) 1));
		assertEquals(SAM.ILLEGAL_LIBRARY, sam.iGetReturnCode());
		assertNull(sam.bSendReceiveApduCmd("0084000008"));
		assertEquals(SAM.DEMO_VERSION, sam.iGetReturnCode());
		assertNull(sam.bSendReceiveApduCmd("not hex"));
		assertEquals(SAM.DEMO_VERSION, sam.iGetReturnCode());
		assertEquals(SAM.ILLEGAL_LIBRARY, sam.iGetCardStatus());
		assertEquals(SAM.ILLEGAL_LIBRARY, sam.iPowerDown());
	}

	@Test
	public void serialPortCallsEndInTheLicenceCheck() throws Exception {
		SerialPort1 port1 = new SerialPort1(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		// A send of data, even an empty string, leaves the demo-version code, and the
		// data-returning calls give null.
		port1.vSendData("0102");
		assertEquals(SerialPort1.SP1_DEMO_VERSION, port1.iGetReturnCode());
		port1.vSendData("");
		assertEquals(SerialPort1.SP1_DEMO_VERSION, port1.iGetReturnCode());
		assertNull(port1.bSendReceiveBinaryData(1000, new byte[] { 1, 2 }, 2));
		assertNull(port1.bReadBinaryData(1000, 4));
		assertNull(port1.stScanBarCode(1000));
		assertEquals(SerialPort1.SP1_DEMO_VERSION, port1.iGetReturnCode());
		// The second port takes bytes rather than a string for a send and otherwise answers like
		// the first.
		SerialPort2 port2 = new SerialPort2(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		port2.vSendData(new byte[] { 3, 4 });
		assertEquals(SerialPort2.SP2_DEMO_VERSION, port2.iGetReturnCode());
		assertNull(port2.bSendReceiveBinaryData(1000, new byte[] { 1, 2 }, 2));
		assertNull(port2.bReadBinaryData(0, 4));
		assertNull(port2.stScanBarCode(1000));
		assertEquals(SerialPort2.SP2_DEMO_VERSION, port2.iGetReturnCode());
	}

	/** A raw image as the FPS gives it: the 12-byte header of a 256 x 400 8-bit image, then the pixels. */
	private static byte[] raw(int seed) {
		// The 12-byte header is followed by 256 × 400 = 102400 pixel bytes, so the array is 102412
		// long. copyOf pads it with zeros, which the loop then overwrites.
		byte[] raw = Arrays.copyOf(HexString.hexToBuffer("000A90010001F401F4012C08"), 12 + 256 * 400);
		for (int i = 12; i < raw.length; i++)
			raw[i] = (byte) (i * seed);
		return raw;
	}

	/** A WSQ file of a flat 256 x 400 image of this grey: zero filters, no subband coded. */
	private static byte[] flatWsq(int grey) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream wsq = new DataOutputStream(bytes);
		// DataOutputStream writes each short big-endian. The sequence is the same on every call
		// except the grey byte written below.
		wsq.writeShort(0xFFA0);
		wsq.writeShort(0xFFA4);
		wsq.write(new byte[] { 0, 58, 7, 9 });
		wsq.write(new byte[9 * 6]);
		wsq.writeShort(0xFFA5);
		wsq.writeShort(389);
		wsq.write(new byte[3 + 64 * 6]);
		wsq.writeShort(0xFFA2);
		// Grey is the only varying byte, so decoding must give a flat image of exactly that value.
		wsq.write(new byte[] { 0, 17, 0, (byte) 255, 1, (byte) 0x90, 1, 0, 0, 0, (byte) grey, 0, 0, 1, 2, 0, 0 });
		wsq.writeShort(0xFFA1);
		return bytes.toByteArray();
	}

	@Test
	public void fingerprintImagesConvert() throws Exception {
		FPS fps = new FPS(setup, BluetoothComm.mosOut, BluetoothComm.misIn);
		// A 102412-byte buffer is the size of one raw image, yet the capture returns the
		// demo-version code.
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageUnCompressed(new byte[102412], new FpsConfig()));
		for (int seed : new int[] { 3, 7 }) {
			byte[] raw = raw(seed);
			// BMP conversion must keep every pixel: the 102400 pixel bytes appear unchanged from
			// offset 1078, and bytes 0–1 and 18–25 match fixed values.
			byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
			assertEquals("424D", hex(Arrays.copyOf(bmp, 2)));
			assertEquals("00010000" + "90010000", hex(Arrays.copyOfRange(bmp, 18, 26)));
			assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 102400));
			// The ISO conversion begins with eight fixed bytes and ends with the raw pixels from
			// offset 46 on. The comparison therefore needs a length of 46 + 102400 = 102446.
			byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
			assertEquals("46495200" + "30313000", hex(Arrays.copyOf(fir, 8)));
			assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));
			// WSQ encoding at ratio 1.5 returns null for these images.
			assertNull(FpsImageAPI.bConvertRaw2Wsq(raw, 1.5f, false));
		}
		// Empty or null input gives null rather than an exception.
		assertNull(FpsImageAPI.bConvertRaw2bmp(new byte[0]));
		assertNull(FpsImageAPI.bConvertRaw2ISOFIR(null));
		for (int grey : new int[] { 90, 200 }) {
			// Decoding rebuilds the same 12-byte header as raw() writes, followed by 102400 pixels
			// that all equal grey, for both 90 and 200.
			byte[] decoded = FpsImageAPI.bConvertWsq2Raw(flatWsq(grey));
			assertEquals("000A90010001F401F4012C08", hex(Arrays.copyOf(decoded, 12)));
			byte[] flat = new byte[102400];
			Arrays.fill(flat, (byte) grey);
			assertArrayEquals(flat, Arrays.copyOfRange(decoded, 12, decoded.length));
		}
		// Three arbitrary bytes are not decodable, and decoding them gives null.
		assertNull(FpsImageAPI.bConvertWsq2Raw(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void nfiqLoadsItsLibraryAndEndsInTheLicenceCheck() {
		Nfiq nfiq = new Nfiq(RuntimeEnvironment.getApplication(), setup);
		// A width of 300 and a null image give the same invalid-SDK code as a 256 × 400 image, so
		// here the result doesn't depend on the image at all.
		assertEquals(Nfiq.INVALID_DEVICE_SDK, nfiq.iGetNfiqValue(raw(3), 256, 400));
		assertEquals(Nfiq.INVALID_DEVICE_SDK, nfiq.iGetNfiqValue(raw(3), 300, 400));
		assertEquals(Nfiq.INVALID_DEVICE_SDK, nfiq.iGetNfiqValue(null, 256, 400));
	}

	@Test
	public void logFileWritesWhereItsCodeSays() throws Exception {
		// LogFile is checked by reading Log.txt at the external storage root.
		File log = new File(Environment.getExternalStorageDirectory(), "Log.txt");
		log.mkdirs(); // a directory where the log goes: the file can't open, so nothing is logged
		LogFile.createFileLog();
		LogFile.addLog("not written");
		// File.delete removes a directory only when it is empty. Here it clears the path so that
		// the next createFileLog can make a real file.
		assertTrue(log.delete());
		LogFile.createFileLog();
		LogFile.addLog("card read");
		LogFile.addLog("apdu sent");
		// Each addLog appends its text followed by a newline.
		assertEquals("card read\napdu sent\n", new String(Files.readAllBytes(log.toPath())));
		// Calling createFileLog again truncates the existing file to zero length.
		LogFile.createFileLog();
		assertEquals(0, log.length());
	}
}
