/*
 * Drives a fingerprint reader over one input and one output byte stream. It builds command frames,
 * sends them, waits for a short acknowledgement, then reads reply frames, answering each with an
 * acknowledge or negative-acknowledge frame, and parses templates, image bytes, finger position
 * and quality out of them. Every public entry point follows the same order: refresh streams from
 * Setup if they changed, run checkDevice, activate the peripheral unless the reader type is
 * already 2, then hand off to a private capture or verify helper. Before each command,
 * flushJunkData drains stale input with a FlushThread and a timer task. Results are left in fields
 * such as returnCode, fpTemplate, templateData, imageBuffer, fingerQuality and fingerPosition,
 * which the getters read afterwards. sequenceNumber, fpTemplate and the two command arrays are
 * static, so all instances share them.
 */
package com.evdetra.api;

import static java.lang.System.arraycopy;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.FpsInterruptTask;

@SuppressWarnings({ "unused" })
public class FPS 
{
	private static final String TAG = "Prowess SDK 1.1.9FPS";

	// Status 
	public static final int SUCCESS = -5;
	// Every status here is negative, including SUCCESS at -5, so callers cannot treat "negative"
	// as "failed". The verify helpers report a match as a positive number instead, and the image
	// captures report success as a positive byte count.
	public static final int TIME_OUT = -2;
	public static final int PARAMETER_ERROR	= -3;
	public static final int FAILURE = -1;
	public static final int INVALID_OPERATION =-8;
	public static final int VERIFYMATCH_INVALID_RESPONSE =-7;
	
	//Error codes
	public static final int FPS_ILLEGAL_LIBRARY = -50;
	// checkDevice and the public entry points return these codes, and also copy them into
	// returnCode, when licensing, device identity or peripheral activation fails.
	public static final int FPS_DEMO_VERSION = -51;
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	public static final int FPS_INVALID_DEVICE_ID = -53;
	public static final int ENROLL_FAILED = -13;
	
	// Finger Messages
	public static final int NO_FINGER = 0;
	// MOVE_FINGER_UP = 1 is declared last but fills the gap between NO_FINGER and
	// MOVE_FINGER_DOWN, so the values run from 0 to 8 without a hole.
	public static final int MOVE_FINGER_DOWN = 2;
	public static final int MOVE_FINGER_LEFT = 3;
	public static final int MOVE_FINGER_RIGHT = 4;
	public static final int PRESS_FINGER_HARDER = 5;
	public static final int LATENT = 6;
	public static final int REMOVE_FINGER = 7;
	public static final int FINGER_OK = 8;
	public static final int MOVE_FINGER_UP = 1;

	// These three are created together by startFlusher and cleared by stopFlusher. They are
	// non-null only while flushJunkData is running.
	private FlushThread readerThread;
	private Timer timer;
	private TimerTask timerTask;

	private InputStream inputStream;
	private OutputStream outputStream;
	// Holds the status of the most recent operation for iGetReturnCode. Helpers overwrite it at
	// many points, so read it straight after the call you care about.
	private int returnCode = 0;
	// The frame sequence byte, starting at 1. checkAck raises it after each accepted
	// acknowledgement, and verifyMatchPackets raises it after each fragment it sends with
	// sendCommand. Because it is a byte, it wraps from 127 to -128. Because it is static, all
	// instances advance the same counter.
	private static byte sequenceNumber = 0x01;
	// Counts negative acknowledgements sent for the current frame. Each receive loop resets it to
	// zero. After three failed checksum checks the frame is acknowledged anyway.
	private static int retryCount;
	// processPacket sets this from bytes 1 and 2 of the first reply payload. The receive loops
	// derive packetCount from it as totalSize / 1024 + 1.
	private int totalSize = 0x02;
	// The reply from the latest send*Packets call, returned to the capture and verify helpers.
	private byte[] response;
	// packetCount and packetIndex are progress counters, rewritten as each reply frame is
	// processed.
	private static int packetCount;
	private static int packetIndex;

	// The raw reply frame that receiveImageData parses after its loop ends: the first frame longer
	// than 25 bytes, or the latest short frame if no long frame was kept.
	private byte[] responseData = null;
	// The template that processPacket cuts out of the first reply payload. sendImagePackets sets
	// it to an empty array before each image command, so bGetMinutiaeData reports failure unless
	// that capture's reply filled it again.
	private static byte[] fpTemplate;
	// The payload of the most recent continuation frame in receiveImagePackets. In Template_Mode,
	// bGetMinutiaeData returns this minus its first 12 bytes.
	private byte[] templateData  = null;
	private static boolean compressedFlag;
	// Incremented once per receiveImageData call; nothing in this class resets it.
	private int captureCount =0;
	// Image bytes assembled by receiveImageData and handed out by bGetImageData. It is null until
	// the first image capture, and it is reset to an empty buffer on several failure paths.
	private ByteBuffer imageBuffer = null;
	private byte rawQuality = 0;
	// A percentage from 0 to 100 when the receive loops derive it from a status frame, or the
	// signed template byte 26 when processPacket sets it. iGetCurrentFingerQuality returns
	// whichever value came last.
	private volatile int fingerQuality = 0;
	// Set to true by vSetAsyncInstance and cleared to false at the end of each receive loop,
	// whether it succeeds or fails. iGetCurrentFingerPosition reports a position only while this
	// is true.
	volatile boolean asyncInstance=false;
	// Byte 10 of the latest reply frame whose byte 7 is 0x01.
	private volatile byte fingerPosition;
	// Tells bGetMinutiaeData where the last capture's result lives. Each public capture entry
	// point resets it to INVALID_MODE, and the capture helper sets the real mode just before
	// sending.
	private CaptureMode captureMode = CaptureMode.INVALID_MODE;
	// Delay in milliseconds before the timer task created by createFlushTask runs, once per flush.
	private long timerDelay = 200L;
	// Ends the FlushThread loop and ends the busy wait in flushJunkData. It is volatile because
	// the thread, the timer task and the caller all touch it.
	private volatile boolean stopFlag = false;
	// Read from Setup.debug once, when the class is initialised. Later changes to Setup.debug do
	// not switch logging on or off.
	private static volatile boolean logEnabled = Setup.debug;
	private static volatile boolean debugFlag;
	Setup setup;
	// When true, WSQ image data has its first 10 bytes replaced by a fixed header built from a hex
	// constant in receiveImageData. It is static, and each public WSQ entry point sets it before
	// capturing.
	private static boolean wsqFlag;
	
	// Selects the command bytes in buildImageCommand and where bGetMinutiaeData reads its result.
	// Template_Mode reads templateData; the three image modes read fpTemplate.
	enum CaptureMode
	{
		INVALID_MODE,
		Template_Mode,
		Compresed_Mode,
		Uncompressed_Mode,
		Wsq_Mode
	}

	// Drains and discards pending input until the stop flag is set
	public class FlushThread extends Thread 
	{
		private FlushThread()
		{
		}

		/**
		 * Polls available() roughly every 125 ms and reads and discards whatever is pending. The
		 * stream lock is the same one readFrame, readBytes and readResponse take, so draining
		 * never splits a frame another reader holds. The loop ends when stopFlag is seen. On any
		 * exception it sets stopFlag itself, which releases the wait in flushJunkData.
		 */
		@Override
		public void run() 
		{
			while (true) 
			{
				try
				{
					int input;
					synchronized(inputStream)
					{
						input = inputStream.available();
					}
					SystemClock.sleep(50L);

					// With nothing pending and no stop requested, the loop polls again. With
					// nothing pending but a stop requested, it falls through to the break below.
					if (input == 0 && !stopFlag) continue ;
					SystemClock.sleep(25L);
					if (stopFlag) break; 
					if (input > 0 && !stopFlag) 
					{
						// The bytes are read into a throwaway array. A single read may return
						// fewer than input bytes; the rest is picked up on a later poll.
						byte[] data1 = new byte[input];
						synchronized(inputStream)
						{
							inputStream.read(data1);
						}
					}

					SystemClock.sleep(50L);
				}
				catch (Exception e) 
				{
					setStopFlag(FPS.this, true);
					e.printStackTrace();
					break;
				}
			}
			super.run();
		}
	}

	// Stores the streams and the Setup. Any stream or setup argument that is null makes this
	// throw. The streams may later be replaced by initStreams when Setup reports that they
	// changed.
	public FPS(Setup setup, OutputStream output, InputStream input)throws Exception
	{
		if (setup == null || output == null || input == null)
		{
			throw new Exception("Null Parameters");
		}
		else
		{
			this.inputStream = input;
			this.outputStream = output;
			this.setup = setup;				
		}
	}

	// Runs the same template capture as bFpsCaptureTemplate and drops the 12-byte header from the
	// reply. For example, a 300-byte reply yields 288 bytes. A failed capture, or a reply shorter
	// than 12 bytes, gives null, and returnCode keeps the capture's status.
	public byte[] bFpsCaptureMinutiae(FpsConfig fpsConfig)
	{
		byte[] captureMin = this.bFpsCaptureTemplate(fpsConfig);
		int fpTemplateLen;
		if (captureMin == null || captureMin.length < 12)
		{
			return null;
		}
		else
		{
			fpTemplateLen = captureMin.length - 12;
		}
		byte[] minutiae = new byte[fpTemplateLen];
		System.arraycopy(captureMin, 12, minutiae,0,fpTemplateLen);			
		return minutiae;
	}

	// Throws any Throwable without declaring it. The cast to T is erased, so checked exceptions
	// such as IOException pass through unchanged. Callers write "throw rethrowUnchecked(x)" so the
	// compiler treats the statement as ending the method, although the call itself never returns.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		throw (T) t;
	}

	// Reads the 16-bit value in b[m] and b[m+1]. With L true, b[m] is the high byte; with L false
	// it is the low byte. The two bytes are formatted as hex and parsed in base 16, so the result
	// is 0..65535. For example, bytes 0xC8, 0x00 with L false give "00C8", which is 200.
	private static int readLength(byte[] b, int m, boolean L)
	{
		byte[] b1 = new byte[2];
		if(L){b1[0] = b[m]; b1[1] = b[m+1];} 
		else {b1[0] = b[m+1]; b1[1] = b[m];}
		String strHex = HexString.bufferToHex(b1);
		int len = Integer.parseInt(strHex, 16);
		return len;		    
	}

	// Builds one match request from a probe and 1 to 19 stored templates, sends it as one frame or
	// as 1024-byte fragments, and decodes the reply. Return values: a positive match value, 0 for
	// no match, -1 when the reader rejects a fragment or sends no reply, -2 for bad input, an
	// unexpected reply or any exception, and -4 when the reply carries the timeout marker. A null
	// probe also ends in -2.
	private int verifyMatchPackets(byte[] byFinger, byte[][] byTemplatesToMatch, int NoOfFps, OutputStream os, InputStream is)
	{
		int result = 0;
		try
		{
			flushJunkData();
			int fplen = byFinger.length;		
			
			if(byFinger == null)
			{
				return -2;
			}
			// Only 1..19 stored templates are accepted, which keeps the request inside the buffer
			// sized below.
			if(NoOfFps <= 0 || NoOfFps >= 20)
			{
				return -2;
			}
			byte[] emptyBuffer = new byte[13500];
			byte[] dataToSend = null;
			// The buffer allows 650 bytes per entry, counting the probe. With 3 templates that is
			// 650 * 4 = 2600 bytes. Each stored template is limited to 592 data bytes below.
			byte[] temp = new byte[650 * (NoOfFps + 1)];
			
			if(temp == null)
			{
				return -2;
			}
			
			int j=0;
			
			// Message header: '#', a two-byte length that is patched once the body is complete,
			// 0x05 0x00, then '?', which also separates each block that follows.
			temp[j++] = '#';
			temp[j++] = 0x00; //Command Length 
			temp[j++] = 0x00;
			temp[j++] = 0x05; //Command Code
			temp[j++] = 0x00;
			temp[j++] = '?'; //Separator
			
			// Each block's size counts its 8 header bytes (2 length bytes plus 6 fixed bytes)
			// ahead of the 2-byte data length and the data itself.
			int indexBlockSize = fplen + 8;
			
			// intToBytes with false puts the low byte first. For example, a 192-byte probe gives a
			// block size of 200, written as 0xC8, 0x00.
			byte[] arrayBlockSizeLen = intToBytes(indexBlockSize, false);
			temp[j++] = arrayBlockSizeLen[0];
			temp[j++] = arrayBlockSizeLen[1];
			
			temp[j++] = (byte) 0x40;
			temp[j++] = (byte) 0x02;
			temp[j++] = 0x00;
			temp[j++] = 0x00;
			temp[j++] = 0x00;
			temp[j++] = (byte) 0x6e;
			
			byte [] arrySize = intToBytes(fplen, false);
			
			temp[j++] = arrySize[0];
			temp[j++] = arrySize[1];
			
			for (int m=0; m < fplen; m++)
				temp[j++] = byFinger[m];
			
			//Inner Loop to copy Templates
			for(int i=0; i < NoOfFps;i++)
			{
				// Stored templates get the same block layout as the probe, but with a different
				// fixed marker (0x00, -1, 0x01, 0x6E in place of 0x00, 0x00, 0x00, 0x6E). A null
				// entry throws here and ends in -2.
				byte[] data1 = byTemplatesToMatch[i];
				temp[j++] = '?';
				
				int nDataWithIndexBlockSize = data1.length + 0x08;
				
				// 600 minus the 8 header bytes allows at most 592 data bytes per stored template.
				// A larger one makes the whole request return -2 before anything is sent.
				if(nDataWithIndexBlockSize > 600)
				{
					return -2;
				}
				
				byte[] arrayLen = intToBytes(nDataWithIndexBlockSize, false);
				temp[j++] = arrayLen[0];
				temp[j++] = arrayLen[1];
				
				temp[j++] = (byte) 0x40;
				temp[j++] = (byte) 0x02;
				temp[j++] = 0x00;
				temp[j++] = -1;
				temp[j++] = 0x01;
				temp[j++] = 0x6e;

				byte [] tempLen = intToBytes(data1.length, false);
				temp[j++] = tempLen[0];
				temp[j++] = tempLen[1];

				for (int r=0; r < data1.length; r++){
					temp[j++] = data1[r];
				}
			}
			// Command length excludes the first three bytes
			int LenMinusStartCmdSpr = j - 3;
			
			// j - 3 is written low byte first into the placeholder at indexes 1 and 2.
			byte[] arrayLen = intToBytes(LenMinusStartCmdSpr, false);
			temp[1] = arrayLen[0];
			temp[2] = arrayLen[1];

			if(logEnabled) Log.e(TAG, "=============================");
			if(logEnabled) Log.e(TAG, "The real Verify Match Command length : " + j);
		
			int tempLength = j;
			
			// The command is sent in frames of at most 1024 bytes
			int extraBytes = tempLength % 1024;
			// For example, j = 2500 gives extraBytes = 452 and totalPackets = 3: bytes 0–1023,
			// 1024–2047 and 2048–2499. A message of exactly 1024 bytes is not split and goes as a
			// single frame below.
			int totalPackets = tempLength/1024;
			if(extraBytes != 0)
				totalPackets += 1;
			int k;
			byte[] responseBuffer = null;
			if(tempLength > 1024)
			{ 
				if(logEnabled) Log.d(TAG, "More than One Packet");
				if(logEnabled) Log.d(TAG, "Total Packets: " + totalPackets + ", : ");
				if(logEnabled) Log.e(TAG, ">>>>>>>=============================");
				// Every fragment gets the same wrapping: sequence byte, raw bytes, a checksum over
				// the raw bytes only, then stuffing, 0x02 plus a type byte in front, and 0x1B 0x03
				// at the end. The type byte is 0x41 for the first fragment, 0x01 for middle ones
				// and 0x21 for the last.
				for(int n =0;n<totalPackets;n++)
				{
					dataToSend=new byte[10500]; 
					if(n==0){
						if(logEnabled) Log.d(TAG, "Expecting First Packet n=0 :"+n);
						if (logEnabled) Log.e(TAG, "=============================");
						System.arraycopy(temp, 0, dataToSend, 3, 1024);
						byte[] tempBuff = new byte[1024];
						System.arraycopy(temp, 0, tempBuff, 0, 1024);
						// The checksum covers only the 1024 raw bytes, not the sequence byte,
						// matching buildFrame.
						byte[] crcBuffer = computeCrc(tempBuff);
						dataToSend = new byte[tempBuff.length + 3];
						dataToSend[0] = sequenceNumber;
						System.arraycopy(tempBuff, 0, dataToSend, 1, tempBuff.length);
						dataToSend[dataToSend.length - 2] = crcBuffer[0];
						dataToSend[dataToSend.length - 1] = crcBuffer[1];
						// Stuffing runs after the checksum is appended, so checksum bytes equal to
						// 0x11, 0x13 or 0x1B are escaped too. The 0x1B 0x03 trailer is added
						// afterwards, so it stays unescaped and readFrame can detect it.
						byte[] data = stuffBytes(dataToSend); 
						byte[] stuffedArray1 = new byte[data.length + 4];
						System.arraycopy(data, 0, stuffedArray1, 2, data.length);
						stuffedArray1[0] = 0x02;							
						stuffedArray1[1] = 0x41; 
						stuffedArray1[stuffedArray1.length - 2] = (byte) 0x1B;
						stuffedArray1[stuffedArray1.length - 1] = (byte) 0x03;
						dataToSend = stuffedArray1;
						
						if(logEnabled) Log.d(TAG, "First data packet :" + "\n" + HexString.bufferToHex(dataToSend));
						// Input is drained before every fragment. Each drain costs at least the
						// 500 ms settle time in flushJunkData.
						flushJunkData();
						// With zero bytes to receive, sendCommand only writes. The acknowledgement
						// is read separately below.
						sendCommand("FPS Mode", dataToSend, (byte) 0x00, os, is);
						if(logEnabled) Log.i(TAG, "Data is Sent.....");		
						// checkAck is not used for non-final fragments, so the sequence byte is
						// advanced here by hand.
						sequenceNumber++;
						SystemClock.sleep(1500);
						// Waits 1.5 s and then reads exactly three bytes. Only a second byte of
						// -30, the value checkAck also accepts, lets the next fragment go;
						// anything else returns -1 and the remaining fragments are never sent.
						byte[] frameResponse = readBytes(3, is);
						if(frameResponse[1] == -30)
							continue;
						else
							return -1;
					}
					else if(n == totalPackets-1)
					{
						if(logEnabled) Log.d(TAG, "Expecting Last Packet n=noofPackets "+n);
						if (logEnabled) Log.e(TAG, ">>>>>>>=============================");
						if(extraBytes == 0)
						{
							if(logEnabled) Log.i(TAG, "Current offsets> j: "+j);
							// The last fragment starts at n * 1024 and runs to j. In the 2500-byte
							// example, n = 2, so k = 2048 and the fragment is 452 bytes; when j is
							// an exact multiple of 1024 it is a full 1024 bytes.
							k = n*1024;
							int packetLength1 = j - k;	
							if(logEnabled) Log.i(TAG, "Current offsets>  packetLength: "+packetLength1);
							System.arraycopy(temp, k, dataToSend, 3, packetLength1);
							byte[] tempBuff = new byte[packetLength1];
							System.arraycopy(temp, k, tempBuff, 0, packetLength1);
							byte[] crcBuffer = computeCrc(tempBuff);
							dataToSend = new byte[tempBuff.length + 3];
							dataToSend[0] = sequenceNumber;
							System.arraycopy(tempBuff, 0, dataToSend, 1, tempBuff.length);
							dataToSend[dataToSend.length - 2] = crcBuffer[0];
							dataToSend[dataToSend.length - 1] = crcBuffer[1];
							byte[] data = stuffBytes(dataToSend); 
							byte[] stuffedArray1 = new byte[data.length + 4];
							System.arraycopy(data, 0, stuffedArray1, 2, data.length);
							stuffedArray1[0] = 0x02;							
							stuffedArray1[1] = 0x21; 
							stuffedArray1[stuffedArray1.length - 2] = (byte) 0x1B;
							stuffedArray1[stuffedArray1.length - 1] = (byte) 0x03;
							dataToSend = stuffedArray1;
						}
						else
						{
							if(logEnabled) Log.i(TAG, "Current offsets> j: "+j);
							k= (n)*1024;
							int packetLength1 = j - k;	
							if(logEnabled) Log.i(TAG, "Current offsets>  packetLength: "+packetLength1);
							System.arraycopy(temp, k, dataToSend, 3, packetLength1);
							byte[] tempBuff = new byte[packetLength1];
							System.arraycopy(temp, k, tempBuff, 0, packetLength1);
							byte[] crcBuffer = computeCrc(tempBuff);
							dataToSend = new byte[tempBuff.length + 3];
							dataToSend[0] = sequenceNumber;
							System.arraycopy(tempBuff, 0, dataToSend, 1, tempBuff.length);
							dataToSend[dataToSend.length - 2] = crcBuffer[0];
							dataToSend[dataToSend.length - 1] = crcBuffer[1];
							byte[] data = stuffBytes(dataToSend); 
							byte[] stuffedArray1 = new byte[data.length + 4];
							System.arraycopy(data, 0, stuffedArray1, 2, data.length);
							stuffedArray1[0] = 0x02;							
							stuffedArray1[1] = 0x21; 
							stuffedArray1[stuffedArray1.length - 2] = (byte) 0x1B;
							stuffedArray1[stuffedArray1.length - 1] = (byte) 0x03;
							dataToSend = stuffedArray1;
						}
						if(logEnabled) Log.d(TAG, "Last data packet :" + "\n" + HexString.bufferToHex(dataToSend));
						flushJunkData();
						// The final fragment goes through sendPackets, which runs checkAck
						// (advancing the sequence) and then receives the reply frames. A rejected
						// acknowledgement yields null, and this method returns -1.
						responseBuffer = sendPackets(new byte[][] { dataToSend }, sequenceNumber, os, is);
						if (responseBuffer == null)
							return -1;
						// The whole raw frame is unstuffed, including its 0x02 and type bytes. The
						// trailing 0x1B 0x03 pair disappears, because unstuffBytes drops an escape
						// followed by an unknown byte.
						responseBuffer=unstuffBytes(responseBuffer);
						if(logEnabled) Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(responseBuffer));
					}
					else
					{
						if(logEnabled) Log.d(TAG, "Expecting Intermediate Packets n= "+n);
						if (logEnabled) Log.e(TAG, ">>>>>>>=============================");
						// A middle fragment always holds exactly 1024 bytes, taken from offset n *
						// 1024.
						k = n*1024;
						byte[] tempBuff = new byte[1024];
						System.arraycopy(temp, k, tempBuff, 0, 1024);
						byte[] crcBuffer = computeCrc(tempBuff);
						dataToSend = new byte[tempBuff.length + 3];
						dataToSend[0] = sequenceNumber;
						System.arraycopy(tempBuff, 0, dataToSend, 1, tempBuff.length);
						dataToSend[dataToSend.length - 2] = crcBuffer[0];
						dataToSend[dataToSend.length - 1] = crcBuffer[1];
						byte[] data = stuffBytes(dataToSend); 
						byte[] stuffedArray1 = new byte[data.length + 4];
						System.arraycopy(data, 0, stuffedArray1, 2, data.length);
						stuffedArray1[0] = 0x02;
						stuffedArray1[1] = 0x01;
						stuffedArray1[stuffedArray1.length - 2] = (byte) 0x1B;
						stuffedArray1[stuffedArray1.length - 1] = (byte) 0x03;
						dataToSend = stuffedArray1;
						if(logEnabled) Log.d(TAG, "Intermidiate data packet :" + "\n" + HexString.bufferToHex(dataToSend));
						flushJunkData();
						sendCommand("FPS Mode", dataToSend, (byte) 0x00, os, is);
						sequenceNumber++;
						SystemClock.sleep(1500);
						byte[] frameResponse = readBytes(3, is);
						if(frameResponse[1] == -30)
							continue;
						else
							return -1;
					}
				}
			}
			else
			{
				if(logEnabled) Log.d(TAG, "Only One Packet");
				if(logEnabled) Log.e(TAG, ">>>>>>>=============================");
				// A message of up to 1024 bytes goes as one frame of type 0x61, the same type
				// buildFrame and buildVerifyCommand use for single-frame commands.
				System.arraycopy(temp, 0, emptyBuffer, 3, j);
				byte[] tempBuff = new byte[j];
				System.arraycopy(temp, 0, tempBuff, 0, j);
				byte[] crcBuffer = computeCrc(tempBuff);
				dataToSend = new byte[tempBuff.length + 3];
				dataToSend[0] = sequenceNumber;
				System.arraycopy(tempBuff, 0, dataToSend, 1, tempBuff.length);
				dataToSend[dataToSend.length - 2] = crcBuffer[0];
				dataToSend[dataToSend.length - 1] = crcBuffer[1];
				
				byte[] data = stuffBytes(dataToSend); 
				byte[] stuffedArray1 = new byte[data.length + 4];
				System.arraycopy(data, 0, stuffedArray1, 2, data.length);
				stuffedArray1[0] = 0x02;							
				stuffedArray1[1] = 0x61; 
				stuffedArray1[stuffedArray1.length - 2] = (byte) 0x1B;
				stuffedArray1[stuffedArray1.length - 1] = (byte) 0x03;
				dataToSend = stuffedArray1;
				if(logEnabled) Log.d(TAG, "First data packet :" + "\n" + HexString.bufferToHex(dataToSend));
				flushJunkData();
				responseBuffer = sendPackets(new byte[][] { dataToSend }, sequenceNumber, os, is);
				if (responseBuffer == null)
					return -1;
				responseBuffer=unstuffBytes(responseBuffer);
				if(logEnabled) Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(responseBuffer));
			}
			// The status byte is checked at index 5 when byte 2 is 0x1B, and at index 4 otherwise.
			// A status of 0x05 ends decoding here: -4 if byte 6 or 7 is -6, else the initial
			// result of 0.
			if ((responseBuffer[2] == 0x1B && responseBuffer[5] == 0x05) || (responseBuffer[2] != 0x1B && responseBuffer[4] == 0x05)){
				if (responseBuffer[6] == -6 || responseBuffer[7] == -6){
					result = -4;
					if(logEnabled) Log.e(TAG, "Resbuff FA Timeout happened Verify Match : " + result);
				}
				return result;
			}			
			// A match needs byte 3 = 0x23, byte 4 = 0x03, byte 7 = 1 and byte 8 other than -1. The
			// result is then byte 8 plus one; for example, byte 8 = 2 returns 3. This keeps any
			// match positive, and so distinct from the 0 that means no match.
			if(responseBuffer[3] == 0x23)
			{
				if(responseBuffer[4] == 0x03)
				{
					if (responseBuffer[7] == 1 && responseBuffer[8] != -1)
					{
						result = responseBuffer[8] + 1;
						if(logEnabled) Log.d(TAG, "Resbuff Verify Match : " + result + ", resbuf: " + responseBuffer[8]);
					}
					else{
						if(logEnabled) Log.d(TAG, "In else Verify DID NOT Match : " + result);
					}
				}
				if(logEnabled) Log.e(TAG, "Result of Verify Match : " + result);
				return result;
			}
			else
			{
				// Any other reply layout counts as an invalid operation, -2.
				result = -2;			
				return result;
			}			
		}
		catch(Exception e)
		{
			if(logEnabled) Log.d(TAG, ">>> Exception in Verify Match : " + e);	
			if(logEnabled) e.printStackTrace();
			result = -2;			
			return result;
		}
	}

	// Sends the probe and the stored templates exactly as given, with no 12-byte header removed,
	// unlike verifyMinutiae. A positive match value is returned as it is, with returnCode set to
	// SUCCESS. The other results are mapped: 0 to VERIFYMATCH_INVALID_RESPONSE, -1 and -2 to
	// FAILURE (with -2 recording INVALID_OPERATION in returnCode), and -4 to TIME_OUT.
	private int verifyMatch(byte[] byFinger, byte[][] byTemplatesToMatch, OutputStream os, InputStream is) 
	{
		
		// A null template array throws NullPointerException here, and it is not caught by this
		// method.
		int NoOfFps = byTemplatesToMatch.length;
		byte[][] TemplateToMatch = new byte[NoOfFps][];		
		for(int i =0; i< NoOfFps;i++)
		{
			TemplateToMatch[i] = copyTemplate(byTemplatesToMatch[i]);
		}		
		byte[] dataToSend = copyTemplate(byFinger);
		int result = verifyMatchPackets(dataToSend, TemplateToMatch, NoOfFps,os, is);
		
		if (result > 0) 
		{ 
			returnCode = SUCCESS;
			if(logEnabled) Log.d(TAG, "Verify Match Success ");
			return result;
		}
		if (result == 0) 
		{
			returnCode = VERIFYMATCH_INVALID_RESPONSE ;
			if(logEnabled) Log.d(TAG, "Verify Match Failed ");
			return VERIFYMATCH_INVALID_RESPONSE;
		}
		if (result == -1) {
			returnCode = FAILURE;
			if(logEnabled) Log.d(TAG, "Invalid Response for Verify Match Operation ");
			return FAILURE;
		}
		if (result == -2) {
			returnCode = INVALID_OPERATION;
			if(logEnabled) Log.d(TAG, "Verify Match Invalid Operation");
			return FAILURE;
		}
		if (result == -4) {
			returnCode = TIME_OUT;
			if(logEnabled) Log.d(TAG, "Verify Match Operation timeout.....!");
			return TIME_OUT;
		}
		return FAILURE;
	}
	
	// Removes the 12-byte header from each stored record with extractTemplate, then captures a
	// live template and removes its header too. A malformed stored record becomes null, and the
	// match then ends in FAILURE. If the live capture fails, the capture's own code from
	// returnCode is returned: -3 for bad settings, TIME_OUT, or -1.
	private int verifyTemplates(byte[][] b, OutputStream os, InputStream is,	FpsConfig fpsConfig) 
	{		
		int NoOfFps = b.length;
		byte[][] TemplateToMatch = new byte[NoOfFps][];
		
		for(int i =0; i< NoOfFps;i++)
		{
			TemplateToMatch[i] = extractTemplate(b[i]);
		}
		
		byte[] dataBuffer = captureFingerTemplate(os, is, fpsConfig);
		if(dataBuffer == null)
		{
			if(logEnabled) Log.e(TAG, "Comparision Template Capture Failed");
			return returnCode;			
		}
		
		byte[] dataToSend = extractTemplate(dataBuffer);
		int result = verifyMatchPackets(dataToSend, TemplateToMatch, NoOfFps,os, is);
		
		if (result > 0) 
		{
			returnCode = SUCCESS;
			if(logEnabled) Log.d(TAG, "Verify Match Success ");
			return result;
		}
		if (result == 0) 
		{
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(logEnabled) Log.d(TAG, "Verify Match Failed ");
			return VERIFYMATCH_INVALID_RESPONSE;
		}
		if (result == -1) 
		{
			returnCode = FAILURE;
			if(logEnabled) Log.d(TAG, "Invalid Response for Verify Match Operation ");
			return FAILURE;
		}
		if (result == -2) 
		{
			returnCode = INVALID_OPERATION ;
			if(logEnabled) Log.d(TAG, "Verify Match Invalid Operation");
			return FAILURE;
		}
		if (result == -4) 
		{
			returnCode = TIME_OUT;
			if(logEnabled) Log.d(TAG, "Verify Match Operation timeout.....!");
			return TIME_OUT;
		}
		
		return FAILURE;
	}

	// Returns a new task bound to this instance. startFlusher schedules it once, timerDelay ms
	// after the flush thread starts.
	private TimerTask createFlushTask() {
		return new FpsInterruptTask(this);
	}

	// Acknowledges a received frame by echoing its sequence byte in a 0x02, 0x62 frame built by
	// buildCommand. I/O errors are rethrown unchecked, and they reach the receive loops' exception
	// handlers.
	private void sendControl(byte index, OutputStream os, InputStream is) {
		try {
			byte[] b = buildCommand(index);
			os.flush();
			os.write(b);
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	// Waits ms milliseconds. An exception from the wait is logged and recorded as returnCode -1;
	// it is not passed on.
	private void sleepMs(int ms) {
		try {
			SystemClock.sleep(ms);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1;
		}
	}

	// Static accessors so code outside the instance, such as the task created by createFlushTask,
	// can reach the flush thread and raise the stop flag.
	public static void setReaderThread(FPS fps, FlushThread flushThread) {
		fps.readerThread = flushThread;
	}

	public static void setStopFlag(FPS fps, boolean stop) {
		fps.stopFlag = stop;
	}

	// Reads a three- or four-byte acknowledgement with readResponse. It is accepted only if byte 1
	// is -30 and the unstuffed remainder starts with the expected sequence byte. For example,
	// bytes 0x02, 0xE2, 0x01 while expecting 1 return true and move the sequence to 2.
	private boolean checkAck(byte receivedCommand, InputStream is) {
		byte[] cbuffer = null;
		byte[] rawBuffer = null;
		cbuffer = readResponse(is);

		// Fewer than three bytes means the read broke off, so the acknowledgement is rejected and
		// the send helpers report null.
		if (cbuffer.length < 3) {
			return false;
		}
		rawBuffer = new byte[cbuffer.length - 2];
		System.arraycopy(cbuffer, 2, rawBuffer, 0, rawBuffer.length);
		if ((cbuffer[1] == -30) && (unstuffBytes(rawBuffer)[0] == receivedCommand)) 
		{
			sequenceNumber += 0x01;
			return true;
		} else {
			return false;
		}
	}

	// Builds the acknowledge frame: 0x02, 98, then the stuffed sequence byte. The parameter hides
	// the static field of the same name. A sequence byte equal to 0x1B, 0x11 or 0x13 makes the
	// frame four bytes long.
	private byte[] buildCommand(byte sequenceNumber) {
		byte[] b = stuffByte(sequenceNumber);
		byte[] temp = new byte[b.length + 2];
		temp[0] = 2;
		temp[1] = 98;
		System.arraycopy(b, 0, temp, 2, b.length);
		return temp;
	}

	// Reads one frame from the start marker up to an unescaped end marker
	private byte[] readFrame(byte start, byte end, InputStream is)
	{

		try
		{
			int output = 0;
			byte[] temp = null;
			ByteBuffer tempBuffer = new ByteBuffer();
			synchronized (is) {
				output = 0;
				byte previous_prev = 0;
				byte prev = 0;
				// Bytes before the start byte are dropped.
				do {
					output = is.read();
					if (output == -1)
						throw new IOException("End of stream");
					if (output == start)
						break;
				} while (true);
				// append the first byte and remember it as the previous byte
				tempBuffer.appendByte((byte) output);
				prev = (byte) output; 
				do {
					output = is.read();
					if (output == -1)
						throw new IOException("End of stream");
					tempBuffer.appendByte((byte) output);

					// An end byte after 0x1B ends the frame only when that 0x1B is not itself an
					// escaped 0x1B. If the byte two back is also 0x1B, the code counts further
					// 0x1B bytes: an odd count means the run is pairs plus one real escape. For
					// example, 1B 1B 1B 03 gives count 1 and ends the frame, while 1B 1B 03 gives
					// count 0, so 03 is data and reading continues.
					if ((output == end) && (prev == 0x1B)) {
						if (previous_prev != 0x1B)
							break;
						else
						{
							temp = tempBuffer.getBuffer();

							int count = 0;
							/* Loop backwards */
							int i = temp.length - 4;
							while (temp[i] == 0x1B) 
							{
								i--;
								count++;
							}
							if (count % 2 != 0) {
								break;
							}
						}
					}
					previous_prev = prev;
					prev = (byte) output;
				} while (true);
			}
			temp = tempBuffer.getBuffer();
			if (temp.length == 0) 
			{
				return null;
			} else {
				return temp;
			}
		}
		catch (Throwable throwable) 
		{
			throw rethrowUnchecked(throwable);
		}
	}

	// Writes the finger setting into byte 7 of the shared templateCommand array: fmt 0 gives 1,
	// anything else gives 3. captureFingerTemplate passes 0 for a finger count of 0 and 3 for a
	// count of 1. The change persists for later calls and for every instance.
	private byte[] buildTemplateCommand(byte sequenceNumber, int fmt) {
		if (fmt == 0) templateCommand[7] = 1;
		else templateCommand[7] = 3;

		return buildFrame(templateCommand, sequenceNumber);
	}

	// Sets bytes 22 and 23 of the shared imageCommand for the chosen mode. In WSQ mode byte 23
	// carries the compression ratio. Template_Mode and INVALID_MODE produce null, which
	// captureImage passes back, and the capture helpers turn that into -1.
	private byte[] buildImageCommand(byte sequenceNumber, CaptureMode captureMode, byte compressionRatio) {
		if (captureMode == CaptureMode.Uncompressed_Mode) {
			imageCommand[22] = 0x2c;
			imageCommand[23] = 0x00;
			compressedFlag = false;
		}
		else if(captureMode == CaptureMode.Compresed_Mode)
		{
			imageCommand[22] = 0x3c;
			imageCommand[23] = 0x00;
		}
		else if(captureMode == CaptureMode.Wsq_Mode) 
		{
			imageCommand[22] = (byte)0x9C;
			imageCommand[23] = compressionRatio;
		}
		else
		{
			if(logEnabled) Log.e(TAG, "Invalid Command request....! " + captureMode.toString());	
			return null;
		}
		return buildFrame(imageCommand, sequenceNumber);
	}

	// Reads exactly n bytes one at a time under the stream lock. A read result of -1 is stored as
	// the byte -1 rather than ending the loop. Read exceptions are rethrown unchecked. null is
	// returned only when n is 0 or less.
	private byte[] readBytes(int n, InputStream is) {
		if (is == null) {
			throw new RuntimeException("Device is not connected...");
		}
		byte[] buffer = null;
		ByteBuffer buff = new ByteBuffer();

		synchronized (is) 
		{
			int i = 0;
			while (i < n) 
			{
				try {
					int j = is.read();
					buff.appendByte((byte) j);
					i++;
				} 
				catch (Exception readException) 
				{
					if(logEnabled) Log.d(TAG,"Exception is "+readException);
					throw rethrowUnchecked(readException);
				}
			}

			buffer = buff.getBuffer();
			if (buffer.length == 0) {
				return null;
			} else {
				if(logEnabled) Log.d(TAG, "Response: " + HexString.bufferToHex(buffer));
				return buffer;
			}
		}
	}

	// Converts value to bytes through its hex text and pads a one-byte result with a leading zero
	// byte. With bigEndian false, the two bytes are swapped. For example, 200 ("c8") becomes 0x00,
	// 0xC8 and then 0xC8, 0x00, and 4660 ("1234") becomes 0x34, 0x12.
	private static byte[] intToBytes(int value, boolean bigEndian) {
		byte[] padded = new byte[2];
		byte[] bytes = HexString.hexToBuffer(Integer.toHexString(value));
		if (bytes.length == 1)
		{
			padded[1] = bytes[0];
			bytes = padded;
		}
		if (!bigEndian) {
			byte temp = bytes[0];
			bytes[0] = bytes[1];
			bytes[1] = temp;
		}
		return bytes;
	}

	// Reads the three acknowledgement bytes under the stream lock, one byte per lock. If the third
	// byte is 0x1B, one more byte is read, because the sequence byte arrived escaped. On an
	// exception, whatever was collected so far is returned, or null if nothing was.
	private byte[] readResponse(InputStream is)
	{
		int count = 0;
		byte[] buffer = null;
		try {
			ByteBuffer buff = new ByteBuffer();
			if(logEnabled) Log.d(TAG,"inside in ACKrNAK: ");
			while (true) {
				synchronized (is) {
					byte value = (byte) is.read();
					buff.appendByte(value);
					if (++count == 3) 
					{
						// An escaped third byte is followed by one more byte
						if (value == 0x1B)
						{
							buff.appendByte((byte) is.read());
						}
						break;
					}
				}
			}
			buffer = buff.getBuffer();
			if(logEnabled) Log.d(TAG, "ACKrNAK: " + HexString.bufferToHex(buffer));
			if (buffer.length == 0)
				return null;
		} catch (Exception readException) {
			if(logEnabled) Log.d(TAG, "Exc in ACKrNAK: " + readException);
			return buffer;
		}
		return buffer;
	}

	// Reads reply frames until one ends the exchange and returns that last frame still stuffed;
	// callers unstuff it themselves. For each frame it strips the two leading and two trailing
	// bytes, unstuffs, and checks the checksum over everything between the sequence byte and the
	// last two bytes. A good frame is acknowledged. A bad one gets up to three negative
	// acknowledgements before it is acknowledged anyway.
	private byte[] receiveMinutiae(OutputStream os, InputStream is) {
		ByteBuffer tempBuffer = new ByteBuffer();
		retryCount = 0;
		int count = 0;
		boolean isMoreFrames = false;
		try {
			byte[] reponseBuffer;
			do {
				reponseBuffer = readFrame((byte) 2, (byte) 3, is);
				if (reponseBuffer.length == 0 || reponseBuffer == null) {
					throw new RuntimeException("Not able to receive Sagem Response");
				}
				if(logEnabled) Log.d(TAG, "Got STX & ETX ");
				if(logEnabled) Log.d(TAG, "Respnse " + HexString.bufferToHex(reponseBuffer));

				byte frameCmd = reponseBuffer[1];
				// Removes 0x02 and the type byte at the front and the 0x1B 0x03 trailer at the
				// end; frames shorter than four bytes throw. A 20-byte frame leaves 16 stuffed
				// bytes.
				byte[] buffer = new byte[reponseBuffer.length - 4];
				arraycopy(reponseBuffer, 2, buffer, 0, buffer.length);

				byte[] receivedBuffer = unstuffBytes(buffer);

				byte[] temp = new byte[receivedBuffer.length - 3];
				arraycopy(receivedBuffer, 1, temp, 0, temp.length);
				byte[] crcBuffer = computeCrc(temp);
				if (crcBuffer[0] == receivedBuffer[receivedBuffer.length - 2]
						&& (crcBuffer[1] == receivedBuffer[receivedBuffer.length - 1])) {
					sendControl(receivedBuffer[0], os, is);
					retryCount = 0;
					byte frameType = receivedBuffer[1];
					// The loop continues unless the type byte is -95 or -31, or it continues
					// regardless when the payload begins 0x71. A 0x71 frame is acknowledged but
					// its payload is not kept.
					if ((isContinuable(frameCmd)) || (frameType == 0x71)) {
						isMoreFrames = true;
					} else {
						isMoreFrames = false;
					}
					if (frameType != 0x71) {
						temp = new byte[receivedBuffer.length - 3];
						arraycopy(receivedBuffer, 1, temp, 0, temp.length);
						if (frameCmd == -63) {
							tempBuffer.appendBytes(processPacket(temp, false, false));
							count = 1;
						} else {
							count++;
							tempBuffer.appendBytes(temp);
							packetCount = totalSize / 1024 + 1;
							packetIndex = count;
						}
					}
				} else if (retryCount >= 3) {
					sendControl(receivedBuffer[0], os, is);
					retryCount = 0;
					isMoreFrames = isContinuable(frameCmd);
				} else {
					sendNak(receivedBuffer[0], os, is);
					retryCount++;
					isMoreFrames = true;
				}
			} while (isMoreFrames);
			return reponseBuffer;
		} catch (Exception e) {
			throw e;
		}
	}

	// Builds a template command with the current sequence byte, drains input, and sends it. The
	// reply comes back through receiveImagePackets, with processPacket told to skip the
	// verify-only shortcut.
	private byte[] captureTemplate(OutputStream os, InputStream is,
			int fmt) throws IOException {
		byte[] emptyBuffer = buildTemplateCommand(sequenceNumber, fmt);
		flushJunkData();
		if(logEnabled) Log.e(TAG, "Command is : " + HexString.bufferToHex(emptyBuffer));
		byte[] buffer = sendTemplatePackets(new byte[][] { emptyBuffer }, sequenceNumber, os, is, false);
		return buffer;
	}

	// Receives an image capture reply. Status frames update fingerPosition or fingerQuality. The
	// first data frame, type -63, starts a fresh imageBuffer from whatever processPacket leaves
	// after the template, and later frames are appended. After the loop it checks for the timeout
	// marker and returns, in order of preference, the timeout frame, the parsed minutiae, or the
	// reply header up to the end of the template. null means a receive or parse error.
	private byte[] receiveImageData(OutputStream os, InputStream is,
			CaptureMode captureMode) 
	{
		imageBuffer = new ByteBuffer();
		retryCount = 0;
		captureCount++;
		int responseCount = 0;
		int count = 0;
		boolean isMoreFrames = false;

		try {
			byte[] reponseBuffer = null;
			byte[] buffer = null;
			do {
				if(logEnabled) Log.e(TAG, ">>>>>>>>>>>>> Receiving DATA START ");

				reponseBuffer = readFrame((byte) 2, (byte) 3, is);
				if (reponseBuffer.length == 0 || reponseBuffer == null) {
					if(logEnabled) Log.e(TAG, "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
					throw new RuntimeException("Not able to receive Response");
				}
				if(logEnabled) Log.d(TAG, ">>>>>>>>>>>>> Received Data START" + "\n"
						+ HexString.bufferToHex(reponseBuffer));
				if(logEnabled) Log.e(TAG, ">>>>>>>>>>>>> Received Data DONE");

				// Only the first frame longer than 25 bytes is kept for parsing, so later long
				// data frames do not replace it. Short frames keep replacing responseData until a
				// long one arrives.
				if (reponseBuffer.length > 25) {
					// only the first long frame is kept
					if (responseCount < 1)
					{
						responseData = reponseBuffer;
						responseCount++;
					}
				} else {
					responseData = reponseBuffer;
				}

				// Byte 7 of the raw frame marks a status frame. With 0x01, byte 10 is the finger
				// position; with -0x80 or 0x40, byte 10 is the quality.
				if(reponseBuffer[7]==0x01)
				{
					fingerPosition= reponseBuffer[10];
				}
				else if(reponseBuffer[7] == -0x80 || reponseBuffer[7] == 0x40)
				{
					rawQuality = reponseBuffer[10];
					Byte qFactor = new Byte(rawQuality);
					if(logEnabled) Log.d(TAG, "print value of bytequality" + (int)rawQuality);
					int percent = 0;
					// The unsigned byte is scaled to a truncated percentage. For example, 0xC0
					// (192) gives 192 / 255 * 100 = 75.29, stored as 75.
					percent = (int) (((qFactor.byteValue() & 0xff)/255.0f) * 100);
					fingerQuality =percent;
				}

				byte frameCmd = reponseBuffer[1];
				byte[] buffer1 = new byte[reponseBuffer.length - 4];

				System.arraycopy(reponseBuffer, 2, buffer1, 0, buffer1.length);
				byte[] receivedBuffer = unstuffBytes(buffer1);	

				if(logEnabled) Log.d(TAG, "Unstuffed Response New : " + HexString.bufferToHex(receivedBuffer,0,5));
				buffer = new byte[receivedBuffer.length - 3];
				arraycopy(receivedBuffer, 1, buffer, 0, buffer.length);
				byte[] crcBuffer = computeCrc(buffer);
				if ((crcBuffer[0] == receivedBuffer[receivedBuffer.length - 2])
						&& (crcBuffer[1] == receivedBuffer[receivedBuffer.length - 1])) {
					sendControl(receivedBuffer[0], os, is);
					retryCount = 0;
					if(logEnabled) Log.d(TAG, "CRC OK : <" + count + "> Packet Over");
					byte frameType = receivedBuffer[1];
					if ((isContinuable(frameCmd)) || (frameType == 0x71)) {
						isMoreFrames = true;
					} else {
						isMoreFrames = false;
					}
					if(logEnabled) Log.i(TAG, "hasNextPacket: " + isMoreFrames);
					buffer = new byte[receivedBuffer.length - 3];
					System.arraycopy(receivedBuffer, 1, buffer, 0, buffer.length);

					// The first data frame resets imageBuffer, so a retried or repeated first
					// frame does not leave older bytes ahead of the new image.
					if (frameCmd == -63) // C1
					{
						imageBuffer = new ByteBuffer();
						if (captureMode == CaptureMode.Wsq_Mode) {
							if(logEnabled) Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
							int wsqLength = 10;
							byte[] wsqBuffer = processPacket(buffer, false, false);
							// In WSQ mode, the first 24 bytes of what processPacket returns are
							// dropped before the image bytes are kept. A tail shorter than 24
							// bytes throws, and the capture returns null.
							byte[] wsqBuffer1 = new byte[wsqBuffer.length - 24];
							arraycopy(wsqBuffer, 24, wsqBuffer1, 0, wsqBuffer1.length);
							imageBuffer.appendBytes(wsqBuffer1);
							// With wsqFlag set, 10 more bytes are cut and the fixed header decoded
							// from the hex constant is put in their place. imageBuffer is rebuilt
							// so the header comes first.
							if (wsqFlag) {
								byte[] wsqBuffer10 = new byte[wsqBuffer1.length - wsqLength];
								arraycopy(wsqBuffer1, wsqLength, wsqBuffer10, 0, wsqBuffer10.length);
								byte[] headerBuff = HexString.hexToBuffer("FFA0FFA8007a4e4953545f434f4d20390a5049585f5749445448203235360a5049585f484549474854203430300a5049585f444550544820380a505049203530300a4c4f53535920310a434f4c4f52535041434520475241590a434f4d5052455353494f4e205753510a5753515f4249545241544520302e373530303030");
								imageBuffer = new ByteBuffer();
								imageBuffer.appendBytes(headerBuff);
								imageBuffer.appendBytes(wsqBuffer10);
							}

						} else {
							if(logEnabled) Log.e(TAG, ">>>>> Original Code");
							imageBuffer.appendBytes(processPacket(buffer, false, false));
						}
						count = 1;
					} else {
						count++;
						if(logEnabled) Log.d(TAG, "Packet : " + count);
						imageBuffer.appendBytes(buffer);
						packetCount = totalSize / 1024 + 1;
						packetIndex = count;
					}
				}  
				else
				{
					// On a checksum failure the frame is negatively acknowledged up to three times
					// and then acknowledged. The continue-or-stop decision from the last good
					// frame is kept, so before any good frame the loop ends.
					if (retryCount >= 3) {
						sendControl(receivedBuffer[0], os, is);
						retryCount = 0;
					} else {
						sendNak(receivedBuffer[0], os, is);
						retryCount++;
					}
					if(logEnabled) Log.d(TAG, "CRC Failed : " + count);
				}
			} while (isMoreFrames);
			// The asynchronous flag is cleared on every exit from the loop, so the position getter
			// stops reporting once reception ends.
			asyncInstance = false;

		}
		catch (Exception receiveException) {
			if(logEnabled)
			{
				Log.e(TAG, (receiveException instanceof IOException
						? ">>> >> > IOException in recvResponseData_new "
						: ">>> >> > Exception in recvResponseData_new ")
						+ receiveException);
				receiveException.printStackTrace();
			}
			imageBuffer = new ByteBuffer();
			responseData = null;
			fpTemplate = null;
			fingerQuality =0;
			asyncInstance=false;
			return null;
		}
		asyncInstance = false;

		try
		{
			int i;
			byte[] buffer = new byte[responseData.length];
			System.arraycopy(responseData, 0, buffer, 0, responseData.length);
			buffer = unstuffBytes(buffer);
			String str2 = HexString.bufferToHex(buffer, 0, 5);
			if(logEnabled) Log.d(TAG, "<><><> <><> <> Data in resp: "+ str2);
			// After unstuffing, bytes 4 to 6 equal to 0x05, 0x00, -6 mark a timeout. The frame is
			// returned as it is, so callers find "0500FA" at offsets 4 to 6.
			if ((buffer != null) && (buffer[4] == 0x05)) {
				if (buffer[5] == 0x00) {
					if (buffer[6] == -0x06) {
						if(logEnabled) Log.e(TAG, ">>> >> > Timeout has Occourred");
						returnCode = TIME_OUT;
						return buffer;
					}
				}
			}

			int csize = 0;

			// bGetMinutiaeData reruns the device checks and, in the image modes set by the capture
			// helpers, returns fpTemplate. fpTemplate is non-empty only if processPacket parsed a
			// template during this capture, in which case those minutiae are returned in place of
			// the reply header.
			byte[] tResponse = bGetMinutiaeData();			
			if ((buffer != null) && (tResponse != null))
			{
				if(logEnabled) Log.e(TAG, ">>> >> > Just returning back");
				return tResponse;
			}
			
			// The marker is searched in the hex text of the first 25 bytes. Adding 10 characters
			// and halving turns its text index into the byte offset just past it; for example, a
			// marker at character 14 gives (14 + 10) / 2 = 12. If the marker is missing, indexOf
			// gives -1 and the offset becomes 4.
			i = (HexString.bufferToHex(buffer, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;
			if(logEnabled) Log.e(TAG, "Current offset 1 : " + i);
			if(logEnabled) Log.e(TAG, "Current resp Length: " + buffer.length);
			// The template length is read low byte first. i then moves past the 2 length bytes and
			// the template. For example, i = 12 with bytes 0x40, 0x00 gives csize 64 and i = 78,
			// so the first 78 bytes are returned.
			csize = readLength(buffer, i, false);
			if(logEnabled) Log.d(TAG, "Current data at offset: " + HexString.bufferToHex(buffer, 0, i));
			i = i + 2 + csize;
			if(logEnabled) Log.e(TAG, "Current offset 2 : " + i);
			if(logEnabled) Log.d(TAG, "========\nFinal Packet Data upto offset : " + "\n" + HexString.bufferToHex(buffer, 0, 7));
			tResponse = HexString.hexToBuffer(HexString.bufferToHex(buffer, 0, i));
			if(logEnabled) Log.e(TAG, ">>>>>>>>> Returning Template.......!");
			return tResponse;
		}
		catch (Exception parseException)
		{
			// A parse failure clears imageBuffer and responseData, so the return below yields
			// null.
			if(logEnabled) Log.e(TAG, "Exception in parsing data recvResponseData_new : "+ parseException);
			if(logEnabled) parseException.printStackTrace();
			imageBuffer = new ByteBuffer();
			responseData = null;
		}
		return responseData;
	}

	// Builds the image command for the mode, drains input, and sends it through sendImagePackets.
	// An unsupported mode returns null before anything is written.
	private byte[] captureImage(OutputStream os, InputStream is, CaptureMode captureMode, byte compressionRatio) throws IOException
	{

		byte[] emptyBuffer = buildImageCommand(sequenceNumber, captureMode, compressionRatio);
		if(emptyBuffer == null)
		{
			return null;
		}
		flushJunkData();
		if(logEnabled) Log.e(TAG, ">>> The Command is :\n" + HexString.bufferToHex(emptyBuffer));
		byte[] buffer = sendImagePackets(new byte[][] { emptyBuffer }, sequenceNumber, os, is, captureMode);
		return buffer;
	}

	// Accepts a finger count of 0 or 1 and a timeout of 0 to 120; anything else gives returnCode
	// -3 and null. It writes the timeout into byte 4 of templateCommand, captures, and rejects the
	// reply when payload byte 3 is 0xFA, giving TIME_OUT. On success it returns the raw payload,
	// which still carries its 12-byte header, and leaves captureMode at Template_Mode for
	// bGetMinutiaeData.
	private byte[] captureFingerTemplate(OutputStream outStream, InputStream inStream, FpsConfig fpsConfig)
	{
		if(logEnabled) Log.d(TAG, "bFpsCaptureTemplate ");
		boolean valid = (fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1);
		if (!valid || fpsConfig.getTimeOut() < 0 || fpsConfig.getTimeOut() > 120) 
		{
			if(logEnabled) Log.d(TAG, "Parameter Error ");
			captureMode = CaptureMode.INVALID_MODE;
			returnCode = -3;
			return null;
		}

		byte[] buffer;
		try
		{
			// A finger count of 0 maps to format 0 and a count of 1 to format 3.
			// buildTemplateCommand turns these into byte values 1 and 3.
			int templateType = (fpsConfig.getNoOfFinger() == 0) ? 0 : 3;
			if(fpsConfig.getTimeOut() > 0)
				templateCommand[4] = fpsConfig.timeOut;	
			else
				templateCommand[4] = 0x00;
	
			captureMode = CaptureMode.Template_Mode;
			buffer = captureTemplate(outStream, inStream, templateType);
			
			if(buffer == null)
			{
				if(logEnabled) Log.e(TAG, "Exception occoured in l_getFPTemplate ");
				imageBuffer = new ByteBuffer();
				captureMode = CaptureMode.INVALID_MODE;
				returnCode = -1;
				return null;
			}
			else if(logEnabled && buffer != null && buffer.length > 2)
			{
				if(logEnabled) Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(buffer,0,2));
			}
		
			// Byte 3 of the reply payload is compared as hex text; "FA" is the timeout reply.
			String returnMessage = HexString.bufferToHex(buffer,3,1);
			if(returnMessage.equalsIgnoreCase("FA"))
			{
				if(logEnabled) Log.d(TAG, "Enroll FPS Time out occured");
				captureMode = CaptureMode.INVALID_MODE;
				returnCode = TIME_OUT;
				return null;
			}
			else
			{
				if(logEnabled) Log.d(TAG, "Enroll FPS Success");
				captureMode = CaptureMode.Template_Mode;
				returnCode = SUCCESS;
			}
		} 
		catch(Exception e)
		{
			if(logEnabled) Log.d(TAG,"Exception in Capture "+ e);		
			captureMode = CaptureMode.INVALID_MODE;
			returnCode = -1;
			return null;
		}
		if(logEnabled) Log.d(TAG, "Recv fpscapture" + HexString.bufferToHex(buffer));
		
		returnCode = SUCCESS;
		return buffer;
	}

	// Receives a template or verify reply with the same acknowledge and negative-acknowledge
	// handling as receiveMinutiae. Status frames update position and quality. The first data
	// frame, type -63, passes through processPacket, which sets totalSize, fpTemplate and
	// fingerQuality. Each later data frame becomes templateData, and that is what the method
	// returns. A receive error clears the shared results and returns null.
	private byte[] receiveImagePackets(OutputStream os, InputStream is, boolean isVerifyOrCapture) 
	{
		ByteBuffer tempBuffer = new ByteBuffer();
		retryCount = 0;
		int count = 0;
		boolean isMoreFrames = false;
		try {
			do 
			{
				byte[] reponseBuffer = readFrame((byte) 2, (byte) 3, is);
				if (reponseBuffer.length == 0 || reponseBuffer == null) {
					throw new RuntimeException("Not able to receive Sagem Response");
				}

				if(logEnabled) Log.d(TAG, "Got STX & ETX ");

				if(logEnabled) Log.d(TAG, "Respnse " + HexString.bufferToHex(reponseBuffer));
				if(reponseBuffer[7]==0x01)
				{
					fingerPosition= reponseBuffer[10];
				}
				else if((reponseBuffer[7] == -0x80 || reponseBuffer[7] == 0x40))
				{
					rawQuality = reponseBuffer[10];
					Byte qFactor = Byte.valueOf(rawQuality);
					if(logEnabled) Log.d(TAG, "print value of bytequality" + rawQuality);
					int percent = 0;
					percent = (int) (((qFactor.byteValue() & 0xff)/255.0f) * 100);
					fingerQuality =percent;
				}

				byte frameCmd = reponseBuffer[1];
				byte[] buffer = new byte[reponseBuffer.length - 4];
				arraycopy(reponseBuffer, 2, buffer, 0, buffer.length);

				byte[] receivedBuffer = unstuffBytes(buffer);

				byte[] temp = new byte[receivedBuffer.length - 3];
				arraycopy(receivedBuffer, 1, temp, 0, temp.length);
				byte[] crcBuffer = computeCrc(temp);
				if ((crcBuffer[0] == receivedBuffer[receivedBuffer.length - 2])
						&& (crcBuffer[1] == receivedBuffer[receivedBuffer.length - 1])) {
					sendControl(receivedBuffer[0], os, is);
					retryCount = 0;
					if(logEnabled) Log.d(TAG, "CRC OK : " + count);
					byte frameType = receivedBuffer[1];
					if ((isContinuable(frameCmd)) || (frameType == 0x71)) {
						isMoreFrames = true;
					} else {
						isMoreFrames = false;
					}
					// 0x71 payloads keep the loop going but are neither stored nor parsed.
					if (frameType != 0x71) {
						temp = new byte[receivedBuffer.length - 3];
						arraycopy(receivedBuffer, 1, temp, 0, temp.length);
						if (frameCmd == -63) {
							tempBuffer.appendBytes(processPacket(temp, true,isVerifyOrCapture));
							count = 1;
						} else {
							count++;
							tempBuffer.appendBytes(temp);
							packetCount = totalSize / 1024 + 1;
							packetIndex = count;
							// Only the latest continuation payload is kept in templateData, and
							// processPacket is run on it as well, so totalSize and quality come
							// from the last frame parsed.
							this.templateData = temp;
							processPacket(temp, true,isVerifyOrCapture);
						}
					}
				}
				else
				{
					// After three negative acknowledgements the frame is acknowledged and its type
					// byte decides whether to continue. Before that, the loop keeps reading and
					// expects the reader to resend.
					if (retryCount >= 3) {
						sendControl(receivedBuffer[0], os, is);
						retryCount = 0;
						isMoreFrames = isContinuable(frameCmd);
					} else {
						sendNak(receivedBuffer[0], os, is);
						retryCount++;
						isMoreFrames = true;
					}
					if(logEnabled) Log.d(TAG, "CRC Failed : " + count);
				}
			} while (isMoreFrames);
			asyncInstance = false;
			if(logEnabled) Log.d(TAG, "recvResponse1 asyndata liblog1"+ asyncInstance);
		} 
		catch (Exception receiveException) 
		{
			if(logEnabled)
			{
				Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 "
						+ receiveException);
				receiveException.printStackTrace();
			}
			responseData = null;
			fpTemplate = null;
			fingerQuality =0;
			asyncInstance=false;
			return null;
		}
		asyncInstance = false;
		if(logEnabled) Log.d(TAG, "recvResponse1 asyndata liblog2"+ asyncInstance);
		return this.templateData;
	}

	// Passes I/O errors on to the caller. With noOfbytesToReceive at 0 nothing is read and null is
	// returned, which is how the fragment sends use it.
	private byte[] sendCommand(String comment, byte[] DataToSend, byte noOfbytesToReceive, OutputStream os, InputStream is) {

		ByteBuffer tempbuff = new ByteBuffer();
		byte[] buffer = null;
		try 
		{
			os.write(DataToSend);
			os.flush();
			if(logEnabled) Log.e(TAG, ">>>>>>> Sent Length: " + DataToSend.length);		
			if(logEnabled) Log.e(TAG, "Sent data : " + HexString.bufferToHex(DataToSend));			
			// Exactly noOfbytesToReceive bytes are read. Because the count is a byte, at most 127
			// can be requested.
			if ( noOfbytesToReceive > 0)
			{
				for (int j = 0; j < noOfbytesToReceive; )
				{
					byte i = (byte) is.read();
					tempbuff.appendByte((byte) i);
					j = j + 1;
				}
				buffer = tempbuff.getBuffer();
				if(logEnabled) Log.d(TAG, "Response: " + HexString.bufferToHex(buffer));
			}
			else
			{
				if(logEnabled) Log.d(TAG, "Not reading any Response");
			}			
		} 
		catch (IOException e) 
		{
			if(logEnabled) Log.e(TAG, "...Exc in Sending: " + e);
			throw rethrowUnchecked(e);
		} 		
		catch (NumberFormatException numberFormatException)
		{
			// Number-format errors and any other non-I/O exception are logged and swallowed, so
			// the caller gets null or the bytes collected so far.
			if(logEnabled) Log.e(TAG, "...no excep Exc in Sending: " + numberFormatException);
		} 
		catch (Exception e)
		{ 
			if(logEnabled) Log.e(TAG, "...Exception Caught " + e);
		}
		return buffer;
	}
	
	// Builds a single-frame verify command. It starts with an 8-byte index block: timeout, 0,
	// 0x05, 0, 0, 0x3F, then the size of the last template block, low byte first. Each template
	// follows with a 6-byte identifier, its length (low byte first) and its data. The checksum
	// covers everything from the byte after the sequence byte up to the checksum; the result is
	// then stuffed and wrapped in 0x02 0x61 … 0x1B 0x03. verifyTemplate passes exactly one
	// template.
	private byte[] buildVerifyCommand(Vector templates, byte sequence, FpsConfig fpsConfig) 
	{
		if(logEnabled) Log.d(TAG, "Inside verify FP ");
		if(logEnabled) Log.d(TAG, "v: "+templates);
		int totalLength = 0;
		byte[] templateSize1 = null;
		byte[][] arrayList = new byte[templates.size()][];
		byte[] templateSize;

		int index = 0x0005;
		byte[] identifier = new byte[6];
		identifier[0] = 64;
		identifier[1] = 2;
		identifier[2] = 0;
		identifier[3] = (byte) -1;
		identifier[4] = (byte) 1;
		identifier[5] = (byte) 110;

		byte[] indexBuffer = new byte[8];
		indexBuffer[2] = ((byte) (index & 0xFF));
		indexBuffer[3] =0;
		indexBuffer[4] = (byte) 0;
		indexBuffer[5] = (byte) 0x3f;

		// calculate total size of the templates
		for (int i = 0; i < templates.size(); i++ ) 
		{
			byte[] data = (byte[]) templates.elementAt(i);
			if(logEnabled) Log.d(TAG, "template is : " + HexString.bufferToHex(data));

			if(logEnabled) Log.d(TAG, "Int to Hex " + Integer.toHexString(data.length));
			if(logEnabled) Log.d(TAG, "template length is : " + data.length);			

			// Template lengths are written low byte first. For example, a 192-byte template gets
			// 0xC0, 0x00 and a 200-byte block.
			templateSize = intToBytes(data.length, false);			

			if(logEnabled) Log.d(TAG, "template size is : " + HexString.bufferToHex(templateSize));
			totalLength += data.length + 8;			
			arrayList[i] = new byte[data.length + 8];
			arrayList[i][0] = identifier[0];
			arrayList[i][1] = identifier[1];
			arrayList[i][2] = identifier[2];
			arrayList[i][3] = identifier[3];
			arrayList[i][4] = identifier[4];
			arrayList[i][5] = identifier[5];
			arrayList[i][6] = templateSize[0];
			arrayList[i][7] = templateSize[1];
			arraycopy(data, 0, arrayList[i], 8, data.length);
			if(logEnabled) Log.d(TAG, "data in loop  is : " + HexString.bufferToHex(arrayList[i]));
			// After the loop this holds the size of the last block only. With an empty vector it
			// stays null and the writes below throw.
			templateSize1 = intToBytes(arrayList[i].length, false);
			if(logEnabled) Log.d(TAG, "templatesize2  is : " + HexString.bufferToHex(templateSize1));

		}

		indexBuffer[0] = fpsConfig.getTimeOut();
		if(logEnabled) Log.d(TAG, "Verify time out is : " + (int) fpsConfig.getTimeOut());
		indexBuffer[1] = 0;
		indexBuffer[6] = templateSize1[0];
		indexBuffer[7] = templateSize1[1];

		// assemble the buffer for template length identifier
		if(logEnabled) Log.d(TAG, "ISOTemp loop  is : " + HexString.bufferToHex(identifier));
		// totlen is big-endian but is stored low byte first at indexes 4 and 5. For one 192-byte
		// template, totalLength 200 + 8 = 208 is stored as 0xD0, 0x00.
		byte[] totlen = intToBytes(totalLength + 8, true);		
		if(logEnabled) Log.d(TAG, "totlen  is : " + HexString.bufferToHex(totlen));
		totalLength += 6;

		// With one 200-byte block, totalLength becomes 206 and the array holds 216 bytes. The
		// blocks end at offset 214, leaving indexes 214 and 215 for the checksum.
		byte[] findata = new byte[totalLength + 10];
		if(logEnabled) Log.d(TAG, "findata  length is : " + findata.length);
		// Bytes 0 and 1 are scratch; only indexes 2 onward are copied out below, and the real 0x02
		// 0x61 prefix is added after stuffing. Index 3 holds 0x21, the same first command byte as
		// templateCommand and imageCommand.
		findata[0] = 2;
		findata[1] = 97;
		findata[2] = sequence;
		findata[3] = 32;
		findata[4] = totlen[1];
		findata[5] = totlen[0];
		
		if(logEnabled) Log.d(TAG, "HERD2  length is : " + HexString.bufferToHex(indexBuffer));
		System.arraycopy(indexBuffer, 0, findata, 6, indexBuffer.length);
		if(logEnabled) Log.d(TAG, "findata  is : " + HexString.bufferToHex(findata));
		int offset = 14;
		
		for(int k = 0; k < templates.size(); k++ )
		{
			System.arraycopy(arrayList[k], 0, findata, offset, arrayList[k].length);
			offset += arrayList[k].length;
		}

		if(logEnabled) Log.d(TAG, "findata  is :" + HexString.bufferToHex(findata));
		byte [] crcBuffer;
		try
		{
			// The checksum covers indexes 3 to offset - 1, everything after the sequence byte, as
			// in buildFrame.
			byte[] crclength = new byte[offset - 3];
			arraycopy(findata, 3, crclength, 0, crclength.length);		
			crcBuffer = computeCrc(crclength);
		} 
		catch (Exception e)
		{
			if(logEnabled) Log.d(TAG, "Exc : " + e);
			System.out.println("Exc :" + e);
			crcBuffer = null;
		}
		findata[offset] = crcBuffer[0];
		findata[offset + 1] = crcBuffer[1];
		
		// offset bytes starting at index 2 run through the checksum at offset + 1, so the sequence
		// byte, body and checksum are stuffed together.
		byte[] data = new byte[offset];
		System.arraycopy(findata, 2, data, 0, data.length);
		data = stuffBytes(data);
		byte[] result = new byte[data.length + 4];
		System.arraycopy(data, 0, result, 2, data.length);
		result[0] = 0x02;
		result[1] = 0x61;
		result[result.length - 2] = (byte) 0x1B;
		result[result.length - 1] = (byte) 0x03;
		return result;

	}
	

	// Sends the verify command with the flag that makes processPacket return the first payload
	// unparsed. The caller reads the raw payload bytes directly.
	private byte[] verifyTemplateCommand(Vector templates, OutputStream os, InputStream is, FpsConfig fpsConfig) throws IOException 
	{
		byte[] emptyBuffer = buildVerifyCommand(templates, sequenceNumber, fpsConfig);
		flushJunkData();
		if(logEnabled) Log.d(TAG, "Verify FP Command: " + HexString.bufferToHex(emptyBuffer));
		byte[] buffer = sendTemplatePackets(new byte[][] { emptyBuffer },sequenceNumber, os, is, true);
		return buffer;
	}

	// Returns a copy of the array so the caller's buffers are not handed on to the send path. A
	// null argument throws NullPointerException.
	private byte[] copyTemplate(byte[] data) 
	{
		int len = data.length;
		byte[] tempBuf = new byte[len];
		System.arraycopy(data, 0, tempBuf, 0, len);
		if(logEnabled) Log.d(TAG, "Template: " + HexString.bufferToHex(tempBuf));
		return tempBuf;
	}

	private static byte[] stuffByte(byte value) 
	{
		byte[] single = new byte[1];
		single[0] = value;
		return stuffBytes(single);
	}

	// Wraps a command body as 0x02, 0x61, then the stuffed sequence byte, body and 2-byte
	// checksum, then 0x1B 0x03. The checksum is taken over the body alone, before the sequence
	// byte is added.
	private byte[] buildFrame(byte[] data, byte sequenceNumber) 
	{
		byte[] temp = new byte[data.length + 3];
		temp[0] = sequenceNumber;
		arraycopy(data, 0, temp, 1, data.length);
		byte[] crcBuffer = computeCrc(data);
		temp[temp.length - 2] = crcBuffer[0];
		temp[temp.length - 1] = crcBuffer[1];

		data = stuffBytes(temp); // stuff bytes
		byte[] stuffedArray1 = new byte[data.length + 2 + 2];
		stuffedArray1[0] = (byte) 2;
		stuffedArray1[1] = (byte) 0x61;
		System.arraycopy(data, 0, stuffedArray1, 2, data.length);
		stuffedArray1[stuffedArray1.length - 2] = (byte) 0x1B;
		stuffedArray1[stuffedArray1.length - 1] = (byte) 0x03;
		return stuffedArray1;
	}

	// Parses the first reply payload. It reads the total reply size from bytes 1 and 2, returns
	// early on a timeout or when isVerify is set, then finds the template after the marker, stores
	// it in fpTemplate and takes its byte 26 as quality. With enableCapmatch it returns the
	// payload unchanged; otherwise it returns the bytes from just past the template area to the
	// end. Any exception returns the input unchanged.
	private byte[] processPacket(byte[] data, boolean enableCapmatch, boolean isVerify) 
	{
		try
		{
			// Bytes 1 and 2 form a little-endian size. For example, data[1] = 0xC4 and data[2] =
			// 0x09 give "09C4" = 2500, and packetCount becomes 2500 / 1024 + 1 = 3.
			byte[] tempBuff = new byte[2];
			tempBuff[0] = data[2];
			tempBuff[1] = data[1];
			String strTemp = null;
			strTemp = HexString.bufferToHex(tempBuff);
			totalSize = Integer.parseInt(strTemp, 16);			
				
			if(logEnabled) Log.d(TAG, "ProcessPacket totalSize : " + totalSize);
			packetCount = totalSize / 1024 + 1;
			packetIndex = 1;

			if ((data != null) && (data[4] == 0x05)) {
				if (data[5] == 0x00) {
					if (data[6] == -0x06) {
						if(logEnabled) Log.e(TAG, ">>> >> processPacket > Timeout has Occourred");
						returnCode = TIME_OUT;
						return data;
					}
				}
			}
			if (isVerify)
			{
				return data;
			}

			// The marker is searched only in the first 20 bytes. The offset just past it is
			// computed as in receiveImageData: a marker at character 14 gives byte 12.
			int index = (HexString.bufferToHex(data, 0, 20).indexOf("FFFFFFFF6E") + 10) / 2;
			
			if(logEnabled) Log.e(TAG, "ProcessPacket offset : " + index);
			if(logEnabled) Log.e(TAG, "ProcessPacket Data Length: " + data.length);
			if(logEnabled) Log.e(TAG, "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
			if(logEnabled) Log.d(TAG, "ProcessPacket Data at offset : " + HexString.bufferToHex(data, index, 20));
			fpTemplate = new byte[readLength(data, index, false)];
			
			index = index + 2;
			System.arraycopy(data, index, fpTemplate, 0, fpTemplate.length);
			if(logEnabled) Log.e(TAG, "ProcessPacket Current offset : " + index);
			if(logEnabled) Log.e(TAG, "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
			if(logEnabled) Log.d(TAG, "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
			
			String strQuality = String.format("%X", fpTemplate[26]);
			
			// The signed byte is stored directly, so values of 0x80 and above become negative
			// quality readings.
			fingerQuality =  fpTemplate[26];
			if(enableCapmatch)
				return data;
			
			if(logEnabled) Log.e(TAG, "ProcessPacket Current Quality : " + strQuality + ", Val: " + fpTemplate[26]);
			index = index + fpTemplate.length ;
			
			// The returned tail starts 7 bytes past the template when bytes 7 and 8 there are
			// 0x00, 0x0A, and 3 bytes past it otherwise. In WSQ mode receiveImageData then cuts a
			// further 24 bytes.
			if((data[index+7]== (byte) 0x00) && (data[index+8]== (byte) 0x0A))
			{
				int start = index + 7;
				byte[] temp = new byte[12];
				System.arraycopy(data, start, temp, 0, temp.length);
				
				byte[] temp1 = new byte[data.length - start];
				System.arraycopy(data, start, temp1, 0, temp1.length);
				return temp1;
			}
			else
			{
				int start = index + 3;
				byte[] temp = new byte[12];
				System.arraycopy(data, start, temp, 0, temp.length);
				
				byte[] temp1 = new byte[data.length - start];
				System.arraycopy(data, start, temp1, 0, temp1.length);
				return temp1;
			}
		}
		catch(Exception e)
		{
			if(logEnabled) Log.e(TAG, "Ignore Exception during verify template ");
			if(logEnabled) Log.e(TAG, "Exception in ProcessPacket " + e);
			if(logEnabled) e.printStackTrace();
			return data;
		}
	}
	
	// Returns null when the reply is not accepted.
	private byte[] sendPackets(byte[][] data, byte sequence, OutputStream os, InputStream is) throws IOException
	{
		// Each frame is written after a flush, and a reply is read only if checkAck accepts the
		// acknowledgement. response is cleared for each frame, so only the last frame's reply is
		// returned.
		for (int i = 0; i < data.length; i++) 
		{
			if(logEnabled) Log.d(TAG, "resp12 and 13 ");
			this.response = null;
			byte[] tempBuff = data[i];
			os.flush();
			if(logEnabled) Log.e(TAG, "SendFpPackets Command :\n" + HexString.bufferToHex(tempBuff));
			os.write(tempBuff);
		
			if (checkAck(sequence, is))
			{
				this.response = receiveMinutiae(os, is);
			}
		}
		return this.response;
	}

	// Sends the image command frames. For each one it empties fpTemplate before waiting for the
	// acknowledgement, so a later bGetMinutiaeData only succeeds if this capture's reply supplied
	// a template.
	private byte[] sendImagePackets(byte[][] data, byte sequence, OutputStream os, InputStream is, CaptureMode mode)
		throws IOException
	{
		for (int i = 0; i < data.length; i++) 
		{
			byte[] tempBuff = data[i];
			os.flush();
			os.write(tempBuff);

			fpTemplate = new byte[0];	    

			if (checkAck(sequence, is))
			{
				response = receiveImageData(os, is, mode);
			}
		}
		return response;
	}
		
	// Like sendPackets but with a 50 ms pause between flush and write. The reply goes through
	// receiveImagePackets, which returns the last continuation payload.
	private byte[] sendTemplatePackets(byte[][] data, byte sequenceNumber, OutputStream os, InputStream is, boolean isVerifyOrCapture) 
	throws IOException
	{
		for (int i = 0; i < data.length; i++) 
		{
			if(logEnabled) Log.e(TAG, "Packet i: " + i + "\n" + HexString.bufferToHex(data[i]));
			response = null;
			byte[] tempBuff = data[i];
			os.flush();
			SystemClock.sleep(50);
			os.write(tempBuff);
			
			if (checkAck(sequenceNumber, is))
			{
				if(logEnabled) Log.d(TAG, "ack rcvd");
				this.response = receiveImagePackets(os, is, isVerifyOrCapture);
			}
		}
		return response;
	}

	// Captures a compressed image into the caller's buffer. Returns: -3 for a bad finger count,
	// bad timeout or a buffer too small for the reply; -1 for no reply or an exception; -2 when
	// bytes 4 to 6 of the reply read "0500FA"; otherwise the length of the minutiae from
	// bGetMinutiaeData, or returnCode if there are none.
	private int captureCompressedImage(OutputStream os, InputStream is, byte[] buffer, FpsConfig fpsConfig)
	{	
		if(logEnabled) Log.d(TAG, "FP1 ");
		compressedFlag = true;

		boolean valid = ((fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1));
		if(valid)
		{
			// Byte 7 of the shared imageCommand gets 1 for a finger count of 0 and 3 for a count
			// of 1, as in buildTemplateCommand.
			if(fpsConfig.getNoOfFinger() == 0) imageCommand[7] = 1; 
			else if(fpsConfig.getNoOfFinger() == 1) imageCommand[7] = 3;
		}
		// Valid timeouts are 0 to 120. A timeout of 0 writes 0x00 into byte 4 of the command.
		valid &= (fpsConfig.getTimeOut() >= 0 && fpsConfig.getTimeOut() <= 120)? true : false;
		if (valid) 
		{
			byte[] dataBuffer = null;
				try
				{
					if(fpsConfig.getTimeOut() > 0)
						imageCommand[4] = fpsConfig.timeOut;
					else
						imageCommand[4] = 0x00;
					captureMode = CaptureMode.Compresed_Mode;
					dataBuffer = captureImage(os, is, captureMode, (byte)0);
					if(dataBuffer == null)
					{
						if(logEnabled) Log.e(TAG, "Exception occoured in l_getFpImage_new ");
						imageBuffer = new ByteBuffer();
						captureMode = CaptureMode.INVALID_MODE;
						return -1;
					}
					else if(logEnabled && dataBuffer != null && dataBuffer.length > 7)
					{
						if(logEnabled) Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(dataBuffer,0,7));
					}				

					String resp6 = HexString.bufferToHex(dataBuffer,6,1);
					if(logEnabled) Log.d(TAG, "Check 1 resp6 : " + resp6);
					resp6 = HexString.bufferToHex(dataBuffer, 4,3);
					if(logEnabled) Log.d(TAG, "Check 2 resp6 : " + resp6);
				
					if(resp6.equalsIgnoreCase("0500FA"))
					{
						if(logEnabled) Log.d(TAG, "Capture FPS with image compressed Timeout");
						imageBuffer = new ByteBuffer();
						captureMode = CaptureMode.INVALID_MODE;
						return -2;
					}
					else
					{
						if(logEnabled) Log.d(TAG, "Capture FPS with image compressed Success");
						captureMode = CaptureMode.Compresed_Mode;
					}
				} 
				catch(Exception e)
				{
					if(logEnabled) Log.d(TAG,"Exception occoured in iGetCmpImg ");
					e.printStackTrace();
					captureMode = CaptureMode.INVALID_MODE;
					return -1;
				}
				
				try
				{
					if(logEnabled) Log.d(TAG, "continuing frm here am in try 2 "+ dataBuffer.length);
					// Copies the reply into the start of the caller's buffer. A buffer shorter
					// than the reply throws and returns -3, even though the capture itself
					// succeeded.
					System.arraycopy(dataBuffer, 0, buffer, 0, dataBuffer.length);
				}
				catch (Exception e)
				{				
					e.printStackTrace();
					if(logEnabled) Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
					return -3;
				} // Parameter error
				
				if(logEnabled && dataBuffer != null && dataBuffer.length > 10)
				{
					if(logEnabled) Log.d(TAG, " recv fps capture final data "+ HexString.bufferToHex(buffer,0,10));
				}			
				
				// The result reflects minutiae parsed during this capture, because
				// sendImagePackets emptied fpTemplate first.
				byte[] byFinger = bGetMinutiaeData();	
				if(byFinger != null && byFinger.length > 0)
				{	
					return byFinger.length;
				}
				else
				{		
					return returnCode;
				}				
		}
		else
		{
			if(logEnabled) Log.d(TAG, "Parameter error");
			captureMode = CaptureMode.INVALID_MODE;
			// Parameter error
			return -3;
		}
	}
	
	// Same flow and return codes as captureCompressedImage, with a compression ratio carried in
	// the command.
	private int captureWsqImage(OutputStream os, InputStream is, byte[] buffer,
			FpsConfig fpsConfig, int compressionRatio, boolean newWsqFlag) 
	{
		if(logEnabled) Log.d(TAG, "FP1 ");
		if(newWsqFlag)
			compressionRatio = 15;
		// newWsqFlag forces 15, and 0 also becomes 15. Any other ratio must be 2 to 255; for
		// example, 1 or 300 returns -3 before anything is sent.
		if (!(compressionRatio == 0)) {
			if (!(compressionRatio >= 2 && compressionRatio <= 255)) {
				if(logEnabled) Log.e(TAG, "WSQ Invalid iCompressionRatio : " + compressionRatio);
				imageBuffer = new ByteBuffer();
				captureMode = CaptureMode.INVALID_MODE;
				return -3;
			}
		} else
			compressionRatio = 15;

		boolean valid = ((fpsConfig.getNoOfFinger() == 0) || (fpsConfig
				.getNoOfFinger() == 1)) ? true : false;
		if (valid) {
			if (fpsConfig.getNoOfFinger() == 0)
				imageCommand[7] = 1;
			else if (fpsConfig.getNoOfFinger() == 1)
				imageCommand[7] = 3;
		}
		valid &= (fpsConfig.getTimeOut() >= 0 && fpsConfig.getTimeOut() <= 120) ? true : false;
		if (valid) {
			byte[] dataBuffer = null;
			try {

				if (fpsConfig.getTimeOut() > 0)
					imageCommand[4] = fpsConfig.timeOut;
				else
					imageCommand[4] = 0x00;


				captureMode = CaptureMode.Wsq_Mode;
				// The ratio is already known to be 2..255 here, so masking with 0xFF keeps its
				// value, apart from the byte's sign.
				dataBuffer = captureImage(os, is, captureMode,
						(byte) (compressionRatio & 0xFF));

				if (dataBuffer == null) {
					if(logEnabled) Log.e(TAG,
							"Exception occoured in l_getFpImage_new WSQ ");
					imageBuffer = new ByteBuffer();
					captureMode = CaptureMode.INVALID_MODE;
					return -1;
				} else if (logEnabled && dataBuffer != null
						&& dataBuffer.length > 7) 
				{
					if(logEnabled) Log.d(TAG,
							"Resp l_getFpImage_new WSQ Data is :\n"
									+ HexString.bufferToHex(dataBuffer, 0, 7));
				}

				String resp6 = HexString.bufferToHex(dataBuffer, 6, 1);
				if(logEnabled) Log.d(TAG, "Check 1 resp6 : " + resp6);
				resp6 = HexString.bufferToHex(dataBuffer, 4, 3);
				if(logEnabled) Log.d(TAG, "Check 2 resp6 : " + resp6);

				if (resp6.equalsIgnoreCase("0500FA")) 
				{
					if(logEnabled) Log.d(TAG,
							"Capture FPS with image compressed WSQ Timeout");
					imageBuffer = new ByteBuffer();
					captureMode = CaptureMode.INVALID_MODE;
					return -2;
				} else 
				{
					if(logEnabled) Log.d(TAG,
							"Capture FPS with image compressed WSQ Success");
					captureMode = CaptureMode.Wsq_Mode;
				}
			} catch (Exception e) {
				if(logEnabled) Log.d(TAG,"Exception occoured in iGetCmpImg WSQ ");
				e.printStackTrace();
				captureMode = CaptureMode.INVALID_MODE;
				return -1;
			}

			try 
			{
				if(logEnabled) Log.d(TAG, "continuing frm here am in try 2 "+ dataBuffer.length);
				System.arraycopy(dataBuffer, 0, buffer, 0, dataBuffer.length);
			} catch (Exception e) {
				e.printStackTrace();
				if(logEnabled) Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				return -3;
			} // Parameter error

			if(logEnabled && dataBuffer != null && dataBuffer.length > 10)
			{
				if(logEnabled) Log.d(TAG, " recv fps capture final data "+ HexString.bufferToHex(buffer,0,10));
			}			

			byte[] byFinger = bGetMinutiaeData();
			if (byFinger != null && byFinger.length > 0) {
				return byFinger.length;
			} else {
				return returnCode;
			}
		} else {
			if(logEnabled) Log.d(TAG, "Parameter error");
			captureMode = CaptureMode.INVALID_MODE;
			// Parameter error
			return -3;
		}
	}

	// Same flow and return codes as captureCompressedImage, but with the uncompressed command
	// bytes, and compressedFlag cleared.
	private int captureUncompressedImage(OutputStream os, InputStream is, byte[] buffer, FpsConfig fpsConfig)
	{
		compressedFlag = false;

		boolean valid = ((fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1));
		if(valid)
		{
			if(fpsConfig.getNoOfFinger() == 0) imageCommand[7] = 1; 
			else if(fpsConfig.getNoOfFinger() == 1) imageCommand[7] = 3;
		}
		valid &= (fpsConfig.getTimeOut() >= 0 && fpsConfig.getTimeOut() <= 120)? true : false;
		if (valid) 
		{
			byte[] dataBuffer = null;
			try
			{
				if(fpsConfig.getTimeOut() > 0)
					imageCommand[4] = fpsConfig.timeOut;
				else
					imageCommand[4] = 0x00;
				captureMode = CaptureMode.Uncompressed_Mode;
				dataBuffer = captureImage(os, is, CaptureMode.Uncompressed_Mode, (byte)0);
				if(dataBuffer == null)
				{
					if(logEnabled) Log.e(TAG, "Exception occoured in uncmp l_getFpImage_new ");
					imageBuffer = new ByteBuffer();
					captureMode = CaptureMode.INVALID_MODE;
					return -1;
				}
				else if(logEnabled && dataBuffer != null && dataBuffer.length > 7)
				{
					if(logEnabled) Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(dataBuffer,0,7));
				}

				String resp6 = HexString.bufferToHex(dataBuffer,6,1);
				if(logEnabled) Log.d(TAG, "Check 1 resp6 : " + resp6);
				resp6 = HexString.bufferToHex(dataBuffer, 4,3);
				if(logEnabled) Log.d(TAG, "Check 2 resp6 : " + resp6);

				if(resp6.equalsIgnoreCase("0500FA"))
				{
					if(logEnabled) Log.d(TAG, "Uncompressed Enroll FPS Timeout");
					imageBuffer = new ByteBuffer();
					captureMode = CaptureMode.INVALID_MODE;
					return -2;
				}
				else
				{
					if(logEnabled) Log.d(TAG, "Uncompressed Enroll FPS Success");
					captureMode = CaptureMode.Uncompressed_Mode;
				}
			}
			catch(Exception e)
			{
				if(logEnabled)
				{
					Log.d(TAG,"Exception occoured iGetUncmpImg  " + e);
					e.printStackTrace();
				}
				captureMode = CaptureMode.INVALID_MODE;
				return -1;
			}

			try
			{
				System.arraycopy(dataBuffer, 0, buffer, 0, dataBuffer.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if(logEnabled) Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				return -3;
			} // Parameter error

			if(logEnabled) Log.d(TAG, "recv fpscapture" + HexString.bufferToHex(buffer, 0, dataBuffer.length));

			// As in the other image captures, a positive result is the minutiae length, not
			// SUCCESS.
			byte[] byFinger = bGetMinutiaeData();
			if(byFinger != null && byFinger.length > 0)
			{
				return byFinger.length;
			}
			else
			{
				return returnCode;
			}
		}
		else
		{
			if(logEnabled) Log.d(TAG, "Parameter error");
			captureMode = CaptureMode.INVALID_MODE;
			// Parameter error
			return -3;
		}
	}
	
	// Removes the 12-byte header from the probe record and from every stored record with
	// extractTemplate before matching, and maps results the same way verifyMatch does. A record
	// that fails extraction becomes null and ends in FAILURE.
	private int verifyMinutiae(byte[] byFinger, byte[][] byTemplatesToMatch,
			OutputStream os, InputStream is) {
		
		int NoOfFps = byTemplatesToMatch.length;
		byte[][] TemplateToMatch = new byte[NoOfFps][];		
		for(int i =0; i< NoOfFps;i++)
		{
			TemplateToMatch[i] = extractTemplate(byTemplatesToMatch[i]);
		}		
		byte[] dataToSend = extractTemplate(byFinger);
		int result = verifyMatchPackets(dataToSend, TemplateToMatch, NoOfFps,os, is);
		if (result > 0) {
			returnCode = SUCCESS;
			if(logEnabled) Log.d(TAG, "Verify Match Success ");
			return result;
		}
		if (result == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(logEnabled) Log.d(TAG, "Verify Match Failed ");
			return VERIFYMATCH_INVALID_RESPONSE;
		}
		if (result == -1) {
			returnCode = FAILURE;
			if(logEnabled) Log.d(TAG, "Invalid Response for Verify Match Operation ");
			return FAILURE;
		}
		if (result == -2) {
			returnCode = INVALID_OPERATION;
			if(logEnabled) Log.d(TAG, "Verify Match Invalid Operation");
			return FAILURE;
		}
		if (result == -4) {
			returnCode = TIME_OUT;
			if(logEnabled) Log.d(TAG, "Verify Match Operation timeout.....!");
			return TIME_OUT;
		}
		return FAILURE;
	}

	// Stored templates are sent as given, without header removal. Only the live capture, which
	// arrives with its 12-byte header, is trimmed with extractTemplate before matching.
	private int verifyMinutiaeTemplates(byte[][] b, OutputStream os, InputStream is,	FpsConfig fpsConfig) 
	{	
		int NoOfFps = b.length;
		byte[][] TemplateToMatch = new byte[NoOfFps][];
		
		for(int i =0; i< NoOfFps;i++)
		{
			TemplateToMatch[i] = copyTemplate(b[i]);
		}				
		
		byte [] dataBuffer = captureFingerTemplate(os, is, fpsConfig);
		if(dataBuffer == null)
		{
			if(logEnabled) Log.e(TAG, "Comparision Template Capture Failed");
			return returnCode;			
		}		

		byte[] dataToSend = extractTemplate(dataBuffer);
		int result = verifyMatchPackets(dataToSend, TemplateToMatch, NoOfFps,os, is);
		if (result > 0) {
			returnCode = SUCCESS;
			if(logEnabled) Log.d(TAG, "Verify Match Success ");
			return result;
		}
		if (result == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(logEnabled) Log.d(TAG, "Verify Match Failed ");
			return VERIFYMATCH_INVALID_RESPONSE;
		}
		if (result == -1) {
			returnCode = FAILURE;
			if(logEnabled) Log.d(TAG, "Invalid Response for Verify Match Operation ");
			return FAILURE;
		}
		if (result == -2) {
			returnCode = INVALID_OPERATION;
			if(logEnabled) Log.d(TAG, "Verify Match Invalid Operation");
			return FAILURE;
		}
		if (result == -4) {
			returnCode = TIME_OUT;
			if(logEnabled) Log.d(TAG, "Verify Match Operation timeout.....!");
			return TIME_OUT;
		}
		return FAILURE;
	}
	
	// Starts a new drain thread and schedules the flush task once, timerDelay ms later. If startup
	// fails, only returnCode -1 is recorded, and the wait in flushJunkData still depends on
	// stopFlag being raised.
	private void startFlusher() {
		try {
			readerThread = new FlushThread();
			readerThread.start();
			timer = new Timer();
			timerTask = createFlushTask();
			timer.schedule(timerTask, timerDelay);
		} catch (Exception e) {
			returnCode = -1;
		}
	}

	// Requests a resend of a frame by echoing its sequence byte in a 0x02, 100 frame. I/O errors
	// are rethrown unchecked.
	private void sendNak(byte receivedCommand,OutputStream os, InputStream is) {
		try {
			byte[] b = buildNakFrame(receivedCommand);
			os.flush();
			os.write(b);
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	private byte[] buildNakFrame(byte receivedCommand) {
		byte[] stuffed = stuffByte(receivedCommand);
		byte[] frame = new byte[2 + stuffed.length];
		frame[0] = 2;
		frame[1] = 100;
		arraycopy(stuffed, 0, frame, 2, stuffed.length);
		return frame;
	}
	// Reads the template length at offsets 10 and 11, low byte first, and returns that many bytes
	// from offset 12. For example, a 212-byte record whose bytes 10 and 11 are 0xC8, 0x00 yields
	// bytes 12–211. A null record, a record shorter than 12 bytes, or one whose length exceeds
	// what follows the header, gives null.
	private byte[] extractTemplate(byte[] data)
	{
		if (data == null || data.length < 12)
		{
			return null;
		}
		int tempSize = readLength(data, 10, false);
		if(logEnabled) Log.d(TAG, "Length is "+tempSize);
		if (tempSize > data.length - 12)
		{
			return null;
		}
		byte[] fpTemp = new byte[tempSize];
		System.arraycopy(data, 12, fpTemp, 0, tempSize);
		if(logEnabled) Log.d(TAG, "Template: " + HexString.bufferToHex(fpTemp));
		return fpTemp;
	}
	// Checks the timeout range (0 to 120, else -3), removes the 12-byte header and sends a
	// one-template verify command. Returns: -1 for no reply, a failed match or an exception; -2
	// when payload byte 3 is -6, with returnCode set to TIME_OUT; SUCCESS (-5) when payload byte 4
	// is 1.
	private int verifyTemplate(OutputStream os, InputStream is, byte[] data, FpsConfig fpsConfig) 
	{
		if(fpsConfig.getTimeOut() >= 0 && fpsConfig.getTimeOut() <= 120)
		{
			try
			{	
				if(logEnabled) Log.d(TAG, "fpdata is : " + HexString.bufferToHex(data));
				int vresult = 0x00;
				// Unlike extractTemplate, the length is not checked against the record size here.
				// A record that is too short throws and ends in -1.
				int tempSize = readLength(data, 10, false);
				if(logEnabled) Log.d(TAG, "Length is "+tempSize);
				byte[] fpTemp = new byte[tempSize];
				System.arraycopy(data, 12, fpTemp, 0, tempSize);
				if(logEnabled) Log.d(TAG, "Template: " + HexString.bufferToHex(fpTemp));
				Vector arrayList = new Vector();
				arrayList.addElement(fpTemp);

				byte[] emptyBuffer = verifyTemplateCommand(arrayList, os, is, fpsConfig);
				if(emptyBuffer == null)
				{
					if(logEnabled) Log.e(TAG, "Exception occoured in l_getFPTemplate ");
					imageBuffer = new ByteBuffer();
					captureMode = CaptureMode.INVALID_MODE;
					returnCode = -1;
					return -1;
				}
				else if(logEnabled && emptyBuffer != null && emptyBuffer.length > 2)
				{
					if(logEnabled) Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(emptyBuffer,0,2));
				}
				// Waits 500 ms after the reply has arrived, before reading its bytes.
				sleepMs(500);
				if(emptyBuffer[3] == -6)
				{
					returnCode = TIME_OUT;
					return -2;
				}
				// A reply of 4 bytes or fewer counts as no match, because vresult stays 0.
				boolean match = ((emptyBuffer != null) && (emptyBuffer.length > 4)) ? (emptyBuffer[4] == 1) ? true : false: vresult == 0x01;
				if (match)
				{
					if(logEnabled) Log.d(TAG, "Verify FPS Success ");
					returnCode = SUCCESS;
					return SUCCESS;
				}
				if(logEnabled) Log.d(TAG, "Verify FPS Failed ");
				returnCode = FAILURE;
				return -1;
	
							
			}
			catch(Exception e)
			{
					if(logEnabled) Log.d(TAG, "" + e);
					returnCode = FAILURE;
					return -1;
			}
			
		}
		return -3;
	}	

	public static FlushThread getReaderThread(FPS fps) {
		return fps.readerThread;
	}

	// Clears the thread and timer references and raises stopFlag, which is what makes the drain
	// thread leave its loop. The interrupt alone does not stop it, since SystemClock.sleep does
	// not end on interrupt. If a step throws, the steps after it are skipped and returnCode is set
	// to -1.
	private void stopFlusher() {
		try {
			readerThread.interrupt();
			readerThread = null;
			timer.cancel();
			timerTask = null;
			timer = null;
			readerThread = null;
			stopFlag = true;
		} catch (Exception stopException) {
			returnCode = -1;
		}
	}

	// Escapes 0x1B as 1B 1B, 0x13 as 1B 14 and 0x11 as 1B 12, into an array sized in advance by
	// countEscapes. For example, 01 13 02 becomes 01 1B 14 02.
	private static byte[] stuffBytes(byte[] data)
	{
		int i, j;
		byte[] buffer = new byte[countEscapes(data)];
		try
		{
			for (i = 0, j = 0; i < data.length; i++, j++)
			{			
				switch (data[i])
				{
				case 0x1B:
					buffer[j] = (byte) 0x1B;
					buffer[++j] = (byte) 0x1B;
					break;
				case 0x13:
					buffer[j] = (byte) 0x1B;
					buffer[++j] = (byte) 0x14;
					break;
				case 0x11:
					buffer[j] = (byte) 0x1B;
					buffer[++j] = (byte) 0x12;
					break;
				default:
					buffer[j] = data[i];
				}					
			}
			return buffer;
		}
		catch(Exception e)
		{
			return buffer;
		}
	}

	// Runs one drain cycle. It clears stopFlag, starts the thread and timer, and polls every 50 ms
	// until stopFlag is true, then tears both down and waits 500 ms. The wait has no limit of its
	// own: within this class, the flag is raised when the drain thread hits an exception, and
	// setStopFlag is the public way for the scheduled task or other code to raise it.
	private void flushJunkData() 
	{
		try 
		{
			if(logEnabled) Log.i(TAG, "FlushJunkData");				
			stopFlag = false;
			startFlusher();
			do
			{
				SystemClock.sleep(50);
			} while (!stopFlag);

			stopFlusher();
			stopFlusher();
			SystemClock.sleep(500);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// The only frame types that end a receive loop are -95 and -31; every other type means more
	// frames follow.
	private static boolean isContinuable(byte frameCommand) {
		return (frameCommand != -95) && (frameCommand != -31);
	}

	// Reverses stuffBytes. An escape followed by any other byte drops both, which is how the 0x1B
	// 0x03 trailer of a whole frame disappears. A lone 0x1B at the end throws an index error
	// inside the try, and the bytes decoded so far are returned.
	private static byte[] unstuffBytes(byte[] data)
	{
		ByteBuffer buffer = new ByteBuffer();
		try
		{
			for (int i = 0; i < data.length;)
			{
				if (data[i] != 0x1b)
				{
					buffer.appendByte(data[i]);
					i++;
					continue;
				}
				switch (data[++i])
				{
				case 0x1b:
					buffer.appendByte((byte) 0x1b);
					break;
				case 0x14:
					buffer.appendByte((byte) 0x13);
					break;
				case 0x12:
					buffer.appendByte((byte) 0x11);
					break;
				}
				i++;
			}
		} 
		catch(Exception e)
		{
			if(logEnabled) Log.d(TAG, "Exception while unstuffing: " + e);
		}

		return buffer.getBuffer();
	}

	// Takes the current streams from Setup and clears its changed flag, so later calls do not
	// reinitialise until Setup reports another change.
	private void initStreams() 
	{
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();
		setup.setStreamsChanged(false);
		if(logEnabled) Log.d(TAG, "IO streams FPS re initialized");		
	}

	// Table-driven two-byte checksum. The register starts at 0, 0. Each input byte is XORed with
	// the low register byte to pick a table index; the low table entry XORed with the old high
	// byte becomes the new low byte, and the high table entry becomes the new high byte. Empty
	// input returns 0, 0.
	private static byte[] computeCrc(byte[] byarray) 
	{
		byte[] crcBuff = new byte[2];
		for (int i = 0; i < byarray.length; i++) 
		{
			int k = (crcBuff[1] ^ byarray[i]) & 0xFF;
			crcBuff[1] = (byte)(crcTableLow[k] ^ crcBuff[0]);
			crcBuff[0] = crcTableHigh[k];
		}
		return crcBuff;
	}

	// Returns the stuffed length: the input length plus one for each 0x1B, 0x11 or 0x13. For
	// example, 01 13 02 gives 4.
	private static int countEscapes(byte[] byarray)
	{
		int i = byarray.length;
		for (int j = 0; j < byarray.length; j++)		 
		{
			switch(byarray[j])
			{
			case 0x1B:
			case 0x11:
			case 0x13:
				i++;
			}
		}
		return i;
	}

	// [4] capture timeout and [7] finger count are set before each command
	private static byte[] templateCommand = {
			0x21, 0x13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
			0x01, 0x00, (byte)0xFF, 0x34, 0x04, 0x00, (byte)0xC1, 0x00,
			0x00, 0x00, 0x38, 0x01, 0x00, 0x6E
	};

	// [4] capture timeout, [7] finger count, [22] and [23] image format are set before each command
	private static byte[] imageCommand = {
			0x21, 0x1C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
			0x01, 0x00, (byte)0xFF, 0x38, 0x01, 0x00, 0x6E, 0x3D,
			0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00,
			0x34, 0x04, 0x00, (byte)0xC1, 0x00, 0x00, 0x00
	};

	// Indexed by the combined byte in computeCrc; supplies the new high register byte.
	private static final byte[] crcTableHigh = new byte[] {
		(byte)0, (byte)0x21,(byte)0x42,(byte)0x63,(byte)0x84,(byte)0xA5,(byte)0xC6, (byte)0xE7,(byte)0x08, (byte)0x29,(byte)0x4A,(byte)0x6B,(byte)0x8C, (byte)0xAD,(byte)0xCE, (byte)0xEF,
		(byte)0x31, (byte)0x10,(byte)0x73,(byte)0x52,(byte)0xB5, (byte)0x94,(byte)0xF7, (byte)0xD6,(byte)0x39, (byte)0x18,(byte)0x7B,(byte)0x5A,(byte)0xBD, (byte)0x9C,(byte)0xFF, (byte)0xDE,
		(byte)0x62, (byte)0x43,(byte)0x20,(byte)0x01, (byte)0xE6, (byte)0xC7,(byte)0xA4,(byte)0x85,(byte)0x6A, (byte)0x4B,(byte)0x28,(byte)0x09,(byte)0xEE, (byte)0xCF,(byte)0xAC, (byte)0x8D,
		(byte)0x53, (byte)0x72,(byte)0x11,(byte)0x30,(byte)0xD7, (byte)0xF6,(byte)0x95,(byte)0xB4,(byte)0x5B, (byte)0x7A,(byte)0x19,(byte)0x38,(byte)0xDF, (byte)0xFE,(byte)0x9D, (byte)0xBC,
		(byte)0xC4, (byte)0xE5,(byte)0x86,(byte)0xA7, (byte)0x40,(byte)0x61,(byte)0x02,(byte)0x23, (byte)0xCC, (byte)0xED,(byte)0x8E,(byte)0xAF, (byte)0x48,(byte)0x69,(byte)0x0A, (byte)0x2B,
		(byte)0xF5, (byte)0xD4,(byte)0xB7, (byte)0x96,(byte)0x71,(byte)0x50,(byte)0x33,(byte)0x12,(byte)0xFD, (byte)0xDC,(byte)0xBF, (byte)0x9E,(byte)0x79,(byte)0x58, (byte)0x3B, (byte)0x1A,
		(byte)0xA6, (byte)0x87,(byte)0xE4,(byte)0xC5, (byte)0x22,(byte)0x03,(byte)0x60,(byte)0x41, (byte)0xAE, (byte)0x8F,(byte)0xEC,(byte)0xCD, (byte)0x2A,(byte)0x0B,(byte)0x68, (byte)0x49,
		(byte)0x97, (byte)0xB6,(byte)0xD5,(byte)0xF4, (byte)0x13,(byte)0x32,(byte)0x51,(byte)0x70, (byte)0x9F, (byte)0xBE,(byte)0xDD,(byte)0xFC, (byte)0x1B,(byte)0x3A,(byte)0x59, (byte)0x78,
		(byte)0x88, (byte)0xA9,(byte)0xCA,(byte)0xEB, (byte)0x0C,(byte)0x2D,(byte)0x4E,(byte)0x6F, (byte)0x80, (byte)0xA1,(byte)0xC2,(byte)0xE3, (byte)0x04,(byte)0x25,(byte)0x46, (byte)0x67,
		(byte)0xB9, (byte)0x98,(byte)0xFB,(byte)0xDA, (byte)0x3D,(byte)0x1C,(byte)0x7F,(byte)0x5E, (byte)0xB1, (byte)0x90,(byte)0xF3,(byte)0xD2, (byte)0x35,(byte)0x14,(byte)0x77, (byte)0x56,
		(byte)0xEA, (byte)0xCB,(byte)0xA8,(byte)0x89, (byte)0x6E,(byte)0x4F,(byte)0x2C,(byte)0x0D, (byte)0xE2, (byte)0xC3,(byte)0xA0,(byte)0x81, (byte)0x66,(byte)0x47,(byte)0x24, (byte)0x05,
		(byte)0xDB, (byte)0xFA,(byte)0x99,(byte)0xB8, (byte)0x5F,(byte)0x7E,(byte)0x1D,(byte)0x3C, (byte)0xD3, (byte)0xF2,(byte)0x91,(byte)0xB0, (byte)0x57,(byte)0x76,(byte)0x15, (byte)0x34,
		(byte)0x4C, (byte)0x6D,(byte)0x0E,(byte)0x2F, (byte)0xC8,(byte)0xE9,(byte)0x8A,(byte)0xAB, (byte)0x44, (byte)0x65,(byte)0x06,(byte)0x27, (byte)0xC0,(byte)0xE1,(byte)0x82, (byte)0xA3,
		(byte)0x7D, (byte)0x5C,(byte)0x3F,(byte)0x1E, (byte)0xF9,(byte)0xD8,(byte)0xBB,(byte)0x9A, (byte)0x75, (byte)0x54,(byte)0x37,(byte)0x16, (byte)0xF1,(byte)0xD0,(byte)0xB3, (byte)0x92,
		(byte)0x2E, (byte)0x0F,(byte)0x6C,(byte)0x4D, (byte)0xAA,(byte)0x8B,(byte)0xE8,(byte)0xC9, (byte)0x26, (byte)0x07,(byte)0x64,(byte)0x45, (byte)0xA2,(byte)0x83,(byte)0xE0, (byte)0xC1,
		(byte)0x1F, (byte)0x3E,(byte)0x5D,(byte)0x7C, (byte)0x9B,(byte)0xBA,(byte)0xD9,(byte)0xF8, (byte)0x17, (byte)0x36,(byte)0x55,(byte)0x74, (byte)0x93,(byte)0xB2,(byte)0xD1, (byte)0xF0
	};

	// Indexed the same way; XORed with the previous high byte to give the new low register byte.
	private static final byte[] crcTableLow = new byte[] {
		(byte)0, (byte)0x10,(byte)0x20,(byte)0x30,(byte)0x40, (byte)0x50,(byte)0x60, (byte)0x70,(byte)0x81, (byte)0x91,(byte)0xA1,(byte)0xB1,(byte)0xC1, (byte)0xD1,(byte)0xE1, (byte)0xF1,
		(byte)0x12, (byte)0x02,(byte)0x32,(byte)0x22,(byte)0x52, (byte)0x42,(byte)0x72, (byte)0x62,(byte)0x93, (byte)0x83,(byte)0xB3,(byte)0xA3,(byte)0xD3, (byte)0xC3,(byte)0xF3, (byte)0xE3,
		(byte)0x24, (byte)0x34,(byte)0x04,(byte)0x14, (byte)0x64,(byte)0x74,(byte)0x44,(byte)0x54, (byte)0xA5, (byte)0xB5,(byte)0x85,(byte)0x95,(byte)0xE5, (byte)0xF5,(byte)0xC5, (byte)0xD5,
		(byte)0x36, (byte)0x26,(byte)0x16,(byte)0x06, (byte)0x76,(byte)0x66,(byte)0x56,(byte)0x46, (byte)0xB7, (byte)0xA7,(byte)0x97,(byte)0x87,(byte)0xF7, (byte)0xE7,(byte)0xD7, (byte)0xC7,
		(byte)0x48, (byte)0x58,(byte)0x68,(byte)0x78, (byte)0x08,(byte)0x18,(byte)0x28,(byte)0x38, (byte)0xC9, (byte)0xD9,(byte)0xE9,(byte)0xF9,(byte)0x89, (byte)0x99,(byte)0xA9, (byte)0xB9,
		(byte)0x5A, (byte)0x4A,(byte)0x7A,(byte)0x6A, (byte)0x1A,(byte)0x0A,(byte)0x3A,(byte)0x2A, (byte)0xDB, (byte)0xCB,(byte)0xFB,(byte)0xEB, (byte)0x9B,(byte)0x8B,(byte)0xBB, (byte)0xAB,
		(byte)0x6C, (byte)0x7C,(byte)0x4C,(byte)0x5C, (byte)0x2C,(byte)0x3C,(byte)0x0C,(byte)0x1C, (byte)0xED, (byte)0xFD,(byte)0xCD,(byte)0xDD,(byte)0xAD, (byte)0xBD,(byte)0x8D, (byte)0x9D,
		(byte)0x7E, (byte)0x6E,(byte)0x5E,(byte)0x4E, (byte)0x3E,(byte)0x2E,(byte)0x1E,(byte)0x0E, (byte)0xFF, (byte)0xEF,(byte)0xDF,(byte)0xCF,(byte)0xBF, (byte)0xAF,(byte)0x9F, (byte)0x8F,
		(byte)0x91, (byte)0x81,(byte)0xB1,(byte)0xA1, (byte)0xD1,(byte)0xC1,(byte)0xF1,(byte)0xE1, (byte)0x10, (byte)0x00,(byte)0x30,(byte)0x20,(byte)0x50, (byte)0x40,(byte)0x70, (byte)0x60,
		(byte)0x83, (byte)0x93,(byte)0xA3,(byte)0xB3, (byte)0xC3,(byte)0xD3,(byte)0xE3,(byte)0xF3, (byte)0x02, (byte)0x12,(byte)0x22,(byte)0x32,(byte)0x42, (byte)0x52,(byte)0x62, (byte)0x72,
		(byte)0xB5, (byte)0xA5,(byte)0x95,(byte)0x85, (byte)0xF5,(byte)0xE5,(byte)0xD5,(byte)0xC5, (byte)0x34, (byte)0x24,(byte)0x14,(byte)0x04,(byte)0x74, (byte)0x64,(byte)0x54, (byte)0x44,
		(byte)0xA7, (byte)0xB7,(byte)0x87,(byte)0x97, (byte)0xE7,(byte)0xF7,(byte)0xC7,(byte)0xD7, (byte)0x26, (byte)0x36,(byte)0x06,(byte)0x16,(byte)0x66, (byte)0x76,(byte)0x46, (byte)0x56,
		(byte)0xD9, (byte)0xC9,(byte)0xF9,(byte)0xE9, (byte)0x99,(byte)0x89,(byte)0xB9,(byte)0xA9, (byte)0x58, (byte)0x48,(byte)0x78,(byte)0x68,(byte)0x18, (byte)0x08,(byte)0x38, (byte)0x28,
		(byte)0xCB, (byte)0xDB,(byte)0xEB,(byte)0xFB, (byte)0x8B,(byte)0x9B,(byte)0xAB,(byte)0xBB, (byte)0x4A, (byte)0x5A,(byte)0x6A,(byte)0x7A,(byte)0x0A, (byte)0x1A,(byte)0x2A, (byte)0x3A,
		(byte)0xFD, (byte)0xED,(byte)0xDD,(byte)0xCD, (byte)0xBD,(byte)0xAD,(byte)0x9D,(byte)0x8D, (byte)0x7C, (byte)0x6C,(byte)0x5C,(byte)0x4C,(byte)0x3C, (byte)0x2C,(byte)0x1C, (byte)0x0C,
		(byte)0xEF, (byte)0xFF,(byte)0xCF,(byte)0xDF, (byte)0xAF,(byte)0xBF,(byte)0x8F,(byte)0x9F, (byte)0x6E, (byte)0x7E,(byte)0x4E,(byte)0x5E,(byte)0x2E, (byte)0x3E,(byte)0x0E, (byte)0x1E
	};

	// Synchronized, so two checks on one instance do not interleave. An inactive peripheral
	// returns FPS_INACTIVE_PERIPHERAL at once. In DEVICE_LIST mode, an unverified device is
	// verified over the current streams; FULL_VERSION and DEMO_MODE pass directly, and any other
	// mode returns FPS_ILLEGAL_LIBRARY.
	private synchronized int checkDevice(){	
		if(!setup.isPeripheralActive())
		{
			return FPS_INACTIVE_PERIPHERAL;
		}
		if(!setup.isLibraryValid())
		{
			returnCode = FPS_ILLEGAL_LIBRARY;
		}
		
		// The instance's current streams are handed to Setup before any device verification uses
		// them.
		setup.setStreams(outputStream, inputStream);
		
		if(setup.getMode() == Setup.Mode.DEVICE_LIST)
		{
			if(setup.isDeviceVerified())
			{
				return SUCCESS;
			}
			else
			{
				// verifyDevice returns 10 on success, the same code activatePeripheral uses.
				if(setup.verifyDevice(null,outputStream, inputStream) == 10)
				{
					return SUCCESS;	
				}
				else
				{
					return FPS_INVALID_DEVICE_ID;
				}
			}
		}
		else if(setup.getMode() == Setup.Mode.FULL_VERSION)
		{
			return SUCCESS;
		}
		else if(setup.getMode() == Setup.Mode.DEMO_MODE)
		{
			return SUCCESS;
		}
		else
		{
			return FPS_ILLEGAL_LIBRARY;
		}
	}
	
	// Capture path without a licence check. It refreshes streams, runs checkDevice, requires both
	// streams, activates the peripheral if needed, then captures. The result is the raw template
	// payload with its 12-byte header, or null with the reason in returnCode.
	public byte[] bFpsCaptureTemplate(FpsConfig fpsConfig) 
	{
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return null;
		}
		if (inputStream == null || outputStream == null) 
		{
			returnCode = -1;
			return null;
		}
			
		// A reader type of 2 needs no activation. Otherwise activatePeripheral must return 10, or
		// the call fails with FPS_INACTIVE_PERIPHERAL. The same pattern appears in every public
		// entry point below.
		if(setup.getReaderType() == 0x02)
		{		
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}
		
		// Clearing the mode first means a failed capture cannot leave bGetMinutiaeData reading the
		// previous capture's data.
		captureMode = CaptureMode.INVALID_MODE;
		return captureFingerTemplate(outputStream, inputStream, fpsConfig);
	}
	
	// Returns the image bytes assembled by the last image capture; it sends no command to the
	// reader. Before any image capture imageBuffer is null, the lookup throws, and the result is
	// null with returnCode -1.
	public byte[] bGetImageData()
	{
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return null;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return null;
		}
		
		if(setup.getReaderType() == 0x02)
		{		
		}
		else if( setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{

        }		
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}
		try
		{
			byte[] imageData = imageBuffer.getBuffer();
			if(logEnabled && imageData != null && imageData.length > 10)
			{
				if(logEnabled) Log.d(TAG, "Image Data Length = "+imageData.length);
				if(logEnabled) Log.d(TAG, "Obtained Image Data is <"+HexString.bufferToHex(imageData,0,7)+">");
			}
			returnCode = SUCCESS;
			return imageData;
		}
		catch (Exception e)
		{
			returnCode = -1;
			if(logEnabled) Log.e(TAG, "Get Image Data Exception");
			return null;
		}

	}

	// Returns the result of the last capture, chosen by captureMode. The three image modes return
	// the shared fpTemplate if it is non-empty. Template_Mode returns templateData minus its
	// 12-byte header. Any other mode gives returnCode -1 and null. It also reruns the licence and
	// device checks; the image capture helpers and receiveImageData call it too.
	public byte[] bGetMinutiaeData()
	{	
		
		if(logEnabled) Log.d(TAG, "bGetMinutiaeData");
		
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return null;
		}		
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return null;
		}
		
		if(setup.getReaderType() == 0x02)
		{		
		}
		else if( setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{		
		}
		
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}
		
		if(logEnabled) Log.e(TAG, "> Lcl Mode of API : "+ captureMode.toString());

		if(this.captureMode == CaptureMode.Uncompressed_Mode)
		{
			if(logEnabled) Log.d(TAG,"UN COMPRESSED");

			if(fpTemplate == null || fpTemplate.length == 0)
			{
				returnCode = -1;
				return null;
			}
		}
		else if(this.captureMode == CaptureMode.Compresed_Mode)
		{
			if(logEnabled) Log.d(TAG,"COMPRESSED");

			if(fpTemplate == null || fpTemplate.length == 0)
			{
				returnCode = -1;
				return null;
			}
		}
		else if(this.captureMode == CaptureMode.Wsq_Mode)
		{
			if(logEnabled) Log.d(TAG,"WSQ MODE");

			if(fpTemplate == null || fpTemplate.length == 0)
			{
				returnCode = -1;
				return null;
			}
		}
		else if( captureMode == CaptureMode.Template_Mode)
		{

			if(logEnabled) Log.d(TAG,"TEMPLATE");
			if(templateData == null || templateData.length < 12)
			{
				returnCode = -1;
				return null;
			}
			// For example, a 212-byte templateData yields the 200 bytes from offset 12 on.
			int iTemplateLen = templateData.length - 12;
			byte[] ByMinutaeData = new byte[iTemplateLen];
			System.arraycopy(templateData, 12,ByMinutaeData, 0, iTemplateLen);

		
			{
				returnCode = SUCCESS;
				if(logEnabled) Log.d(TAG, "Inside Get minutiae data() value = "+HexString.bufferToHex(ByMinutaeData));
				return ByMinutaeData;
			}
		}
	
		else
		{
			if(logEnabled) Log.d(TAG,"INVALID");
			returnCode = -1;
			return null;
		}
		
		returnCode = SUCCESS;
		return fpTemplate;
	}
	
	// Returns the asynchronous flag after the usual checks. A failed check also returns false, so
	// false alone does not tell the two apart; returnCode does.
	public synchronized boolean blGetAsyncInstance()
	{
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return false;
		}
			
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if( setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
						
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return false;
		}
		
		return asyncInstance;
		
	}		

	// Verifies the live finger against stored 12-byte-header records, using a default FpsConfig
	// built from 0 and 0. An unlicensed setup returns FPS_DEMO_VERSION before any stream or device
	// check.
	public int iFpsVerifyMany(byte[][] fingerprints)
	{		
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
				
		if ((inputStream == null) || (outputStream == null))
		{
			returnCode = -1;
			return FAILURE;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}
		
		return verifyTemplates(fingerprints,outputStream, inputStream, new FpsConfig(0,(byte) 0));
	}

	// Same as the overload above, but the caller's config supplies the finger count and timeout
	// for the live capture.
	public int iFpsVerifyMany(byte[][] fingerprints, FpsConfig fpsconfig)
	{		
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
				
		if ((inputStream == null) || (outputStream == null))
		{
			returnCode = -1;
			return FAILURE;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}
		return verifyTemplates(fingerprints, outputStream, inputStream,fpsconfig);
	}
	
	// Stored templates are passed without header removal; only the live capture has its 12-byte
	// header cut. Uses the default config built from 0 and 0.
	public int iFpsVerifyManyMinutiae(byte[][] fingerprints)
	{
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
				
		if ((inputStream == null) || (outputStream == null))
		{
			returnCode = -1;
			return FAILURE;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}		
		return verifyMinutiaeTemplates(fingerprints, outputStream, inputStream,  new FpsConfig(0,(byte) 0));
	}
	
	// Same as the overload above, with the caller's config for the live capture.
	public int iFpsVerifyManyMinutiae(byte[][] fingerprints,FpsConfig fpsconfig)
	{
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
				
		if ((inputStream == null) || (outputStream == null))
		{
			returnCode = -1;
			return FAILURE;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}		
		return verifyMinutiaeTemplates(fingerprints, outputStream, inputStream,  fpsconfig);
	}
	
	public int iFpsVerifyMatch(byte[] finger, byte[][] fingerToMatch)
	{
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled()) && setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
				
		if ((inputStream == null) || (outputStream == null))
		{
			returnCode = -1;
			return FAILURE;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}		
		
		// The probe and the stored records must each carry the 12-byte header with its length at
		// offsets 10 and 11; verifyMinutiae strips them.
		return verifyMinutiae(finger, fingerToMatch, outputStream, inputStream);
	}
	
	public int iFpsVerifyMatchMinutiae(byte[] b, byte[][] fgrtomatch)
	{
		if(!setup.isLicensed())
		{
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
				
		if ((inputStream == null) || (outputStream == null)) 
		{
			returnCode = -1;
			return FAILURE;
		}
		if(setup.getReaderType() == 0x02)
		{	
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}			
	
		// The probe and the stored templates go to the reader exactly as given, with no header
		// handling.
		return this.verifyMatch(b, fgrtomatch, outputStream, inputStream);
	}
	
	// Wraps raw minutiae in a 12-byte header and verifies them against the live finger through
	// verifyTemplate. Unlike most entry points, it has no licence check, and it tests the streams
	// and input for null before refreshing the streams.
	public int iFpsVerifyMinutiae(byte[] fingerData, FpsConfig fpsConfig)
	{
		int checkStatus = 0x00;
		if (inputStream == null || outputStream == null || fingerData == null) 
		{
			returnCode = -1;
			return FAILURE;
		}
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}
		byte[] tempBuf = null;
		int fplen = 0;
		try
		{
			// Prefix the minutiae with a 12-byte header holding its length at offset 10
			ByteBuffer buff = new ByteBuffer();
			byte[] temp = new byte[12];
			fplen = fingerData.length;
			// The length is stored low byte first at offsets 10 and 11, as extractTemplate reads
			// it. For example, 200 bytes give 0xC8, 0x00 and a 212-byte record.
			temp[10] = (byte) (fplen & 0xFF);
			temp[11] = (byte) ((fplen >> 8)& 0xFF);
			buff.appendBytes(temp);
			buff.appendBytes(fingerData);
			tempBuf = buff.getBuffer();
		}
		catch(Exception e)
		{
			if(logEnabled) Log.d(TAG, "The Minutae conversion error occoured");
			e.printStackTrace();
		}
		return this.verifyTemplate(outputStream, inputStream, tempBuf, fpsConfig);
	}
	
	// Expects a record that already has the 12-byte header. The length at offsets 10 and 11
	// decides how many bytes are sent.
	public int iFpsVerifyTemplate(byte[] fingerData, FpsConfig fpsConfig)
	{
		int checkStatus = 0x00;
		if (inputStream == null || outputStream == null || fingerData == null) 
		{
			returnCode = -1;
			return FAILURE;
		}
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return FPS_INACTIVE_PERIPHERAL;
		}
		return verifyTemplate(outputStream, inputStream, fingerData, fpsConfig);
	}
	
	// Synchronized, like vSetAsyncInstance and the quality getter, while the capture methods are
	// not. These getters can therefore run on another thread during a capture. It returns the
	// latest position byte only while the asynchronous flag is set, and -1 otherwise or when a
	// stream is missing.
	public synchronized int iGetCurrentFingerPosition()
	{
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		if (inputStream == null || outputStream == null) 
		{
			return -1;
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
			
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{			
			returnCode = FPS_INACTIVE_PERIPHERAL;	
			return FPS_INACTIVE_PERIPHERAL;
		}
		
		if(asyncInstance == true)
		{
			if(logEnabled) Log.d(TAG,"asyncdata libpos"+asyncInstance);
			// Byte.intValue keeps the sign, so position bytes of 0x80 and above come out negative.
			Byte fPosition = new Byte(fingerPosition);
			return fPosition.intValue();
		
		}
		else
			return -1;
		
	}
	
	public synchronized int iGetCurrentFingerQuality()
	{		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		if (inputStream == null || outputStream == null) 
		{
			return -1;
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return checkStatus;
		}
			
		
		if(setup.getReaderType() == 0x02)
		{
		
			
		}
		else if( setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{

			
		}
		else
		{			
			returnCode = FPS_INACTIVE_PERIPHERAL;	
			return FPS_INACTIVE_PERIPHERAL;
		}
		if(logEnabled) Log.d(TAG,"asyncdata liblog3qual"+asyncInstance);
		if(logEnabled) Log.d(TAG,"print value of iGlbFingerQuality"+this.fingerQuality);
		// Returns the last stored quality even when no capture is running; a failed receive resets
		// it to 0.
		return this.fingerQuality;
	}

	// Unlike the verify entry points, the failures here return their codes without writing them to
	// returnCode.
	public int iGetFingerImageCompressed(byte[] dataBuffer, FpsConfig fpsConfig) 
	{
		if(!setup.isLicensed())
		{
			return FPS_DEMO_VERSION;
		}
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			return checkStatus;
		}
		
		if (inputStream == null || outputStream == null) 
		{
			return -1;
		}
			
		if(setup.getReaderType() == 0x02)
		{
			
			
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
					
		}
		else
		{			
			return FPS_INACTIVE_PERIPHERAL;		
		}
		captureMode = CaptureMode.INVALID_MODE;
		return captureCompressedImage(outputStream, inputStream, dataBuffer,fpsConfig);
	}
	
	public int iGetFingerImageCompressedWSQ(byte[] dataBuffer,
			FpsConfig fpsConfig, int iCompressionRatio) {
		if (!setup.isLicensed()) {
			return FPS_DEMO_VERSION;
		}

		if ((setup.isStreamRefreshEnabled()) && setup.hasStreamsChanged()) {
			initStreams();
		}

		int checkStatus = checkDevice();
		if (checkStatus != SUCCESS) {
			return checkStatus;
		}

		if (inputStream == null || outputStream == null) {
			return -1;
		}

		if (setup.getReaderType() == 0x02)
		{

		} else if (setup.activatePeripheral(0x02, outputStream, inputStream) == 10) {

		} else {
			return FPS_INACTIVE_PERIPHERAL;
		}
		captureMode = CaptureMode.INVALID_MODE;
		// The static WSQ header option is turned off before capturing, so a setting left by the
		// four-argument overload does not carry over.
		wsqFlag = false;
		return captureWsqImage(outputStream, inputStream, dataBuffer,
				fpsConfig, iCompressionRatio, false);
	}

	public int iGetFingerImageCompressedWSQ(byte[] dataBuffer,
			FpsConfig fpsConfig, int iCompressionRatio, boolean wsqFlag) 
	{
		if (!setup.isLicensed()) {
			return FPS_DEMO_VERSION;
		}

		if ((setup.isStreamRefreshEnabled()) && setup.hasStreamsChanged()) {
			initStreams();
		}

		int checkStatus = checkDevice();
		if (checkStatus != SUCCESS) {
			return checkStatus;
		}

		if (inputStream == null || outputStream == null) 
		{
			return -1;
		}

		if (setup.getReaderType() == 0x02)
		{

		} else if (setup.activatePeripheral(0x02, outputStream, inputStream) == 10) {

		} else {
			return FPS_INACTIVE_PERIPHERAL;
		}
		captureMode = CaptureMode.INVALID_MODE;
		// The static flag is set for this capture. Passing true also forces a compression ratio of
		// 15 in captureWsqImage.
		FPS.wsqFlag = wsqFlag;
		return captureWsqImage(outputStream, inputStream, dataBuffer,
				fpsConfig, iCompressionRatio, wsqFlag);
	}
	

	public int iGetFingerImageUnCompressed(byte[] dataBuffer,FpsConfig fpsConfig)
	{
		
		if(!setup.isLicensed())
		{
			return FPS_DEMO_VERSION;
		}		
		
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			return checkStatus;
		}
		
		if (inputStream == null || outputStream == null) 
		{
			return -1;
		}
		if(setup.getReaderType() == 0x02)
		{
			
			
		}
		else if( setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{	
				
		}
		else
		{			
			return FPS_INACTIVE_PERIPHERAL;		
		}
		captureMode = CaptureMode.INVALID_MODE;		
		return captureUncompressedImage(outputStream, inputStream, dataBuffer,fpsConfig);
	}
	
	// Returns the status left by the most recent call that set it. Some entry points return early
	// without updating it.
	public int iGetReturnCode() 
	{
		return returnCode;
	}
	
	// Raises the asynchronous flag after the usual checks, so position readings become available.
	// The next receive loop clears the flag when it finishes, so it must be set again before each
	// capture that is to be polled.
	public synchronized void vSetAsyncInstance()
	{
		if((setup.isStreamRefreshEnabled())&& setup.hasStreamsChanged())
		{
			initStreams();
		}
		
		int checkStatus = checkDevice();
		if(checkStatus != SUCCESS)
		{
			returnCode = checkStatus;
			return;
		}
		
		if(setup.getReaderType() == 0x02)
		{
		
		}
		else if(setup.activatePeripheral(0x02,outputStream, inputStream) == 10)
		{
			
		}
		else
		{
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return;
		}
		asyncInstance= true;
	} 
}
