/*
 * Drives a contactless card reader over a pair of byte streams held by a Setup object. Each public
 * call (iInitialize, bGetATQ, bSendRecvAPDU, iPowerdown) follows the same steps. It picks up new
 * streams if Setup reports a change, runs checkDevice, asks Setup to activate peripheral 7 when
 * another is selected, then sends a fixed or framed command and parses the reply. Status travels
 * back both as return values and through the shared returnCode field that iGetReturnCode exposes.
 * Waits for the first reply byte are bounded by a 10-second Timer and the volatile timedOut flag,
 * and transceive first drains stale input with a helper thread.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ClscrInterruptTask;
import unnamed.ClscrTimeoutTask;

public class Clscr 
{
	/**
	 * Constants shared
	 */
	public static final String TAG = "Prowess SDK 1.1.9Clscr";
	/**
	 * Result codes: zero for success and negative values for errors, returned by the int methods
	 * and stored in returnCode.
	 */
	public static final int SUCCESS = 0;
	public static final int READ_TIME_OUT = -1;  	
	public static final int PARAM_ERROR = -2;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51 ;
	public static final int INACTIVE_PERIPHERAL = -52 ;
	public static final int INVALID_DEVICE_ID = -53;
	
	/**
	 * Variables Shared
	 */
	private static boolean debugEnabled = Setup.debug;
	private Setup setup;
	private OutputStream outputStream;
	private InputStream inputStream;
	private static final String[] errorMessages = { 
		"Time_Out",
		"CRC_error",
		"Parity_error",
		"erroneous_Bit_Count_has_been_detected",
		"Framing_error",
		"abnormal_bit-collision",
		"Communication_buffer_size_insufficient",
		"RF_Buffer_overflow",
		"RF_field_has_not_beeN_switched_on_in_time",
		"RF_Protocol_error",
		"Temperature_error",
		"Internal_buffer_overflow",
		"Invalid_parameter",
		"Reference_source_not_found",
		"Bad_length_of_RF_received_frame",
		"Authentication_error",
		"UID_Check_byte_is_wrong",
		"Invalid_device_state",
		"Operation_not_allowed",
		"not_acceptable",
		"released",
		"ID_of_the_card_doesnot_match",
		"card_previously_activated_has_disappeared",
		"Mismatch",
		"over-current",
		"NAD_missing"};
	/**
	 * Volatile so that a write from another thread, such as a Timer task calling setTimedOut, is
	 * seen by the polling loops in transceive and sendRecvRaw.
	 */
	private volatile boolean timedOut = false;
	/**
	 * Static, so all instances share it; startTimeoutTimer replaces it and cancelTimeoutTimer sets
	 * it to null.
	 */
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * Last status of an operation, overwritten by each transceive, sendRecvRaw, sendApdu and
	 * getAtqUid call.
	 */
	private int returnCode = SUCCESS;
	
	
	/**
	 * Delay in milliseconds before the junk task runs, passed to Timer.schedule in startJunkTimer.
	 */
	private long junkDelay = 300;
	private Timer junkTimer;
	private TimerTask junkTask;
	/**
	 * Volatile because JunkReaderThread, flushJunkData and setJunkFlushed read and write it from
	 * different threads; true ends both the reader loop and the wait in flushJunkData.
	 */
	private volatile boolean junkFlushed = false;
	private JunkReaderThread junkReader;
	
	/**
	* Constructor: Clscr
	* 
	* @param setup,outputStream,inputStream
	* 
	* 
	*/
	public Clscr(Setup setup,OutputStream outputStream, InputStream inputStream) throws Exception
	{
		// Any null argument aborts construction, so later code can assume setup is set.
		if(setup == null || outputStream == null || inputStream == null) {
			throw new Exception("Null Parameters");
		}else{
			this.inputStream = inputStream;
			this.outputStream = outputStream;
			this.setup = setup;
		}
		
	}
	
	/**
	 * Compute checksum
	 * 
	 * @param data
	 * 
	 *            The data
	 * 
	 * @return The checksum byte
	 * 
	 */

	private byte computeChecksum(byte[] data) {
		// Returns the two's complement of the low byte of the unsigned byte sum, so that this byte
		// added to the sum gives a low byte of zero. For example, a sum of 0x1E5 has low byte
		// 0xE5, and 0xFF - 0xE5 + 1 = 0x1B, since 0xE5 + 0x1B = 0x100. A low byte of 0 gives
		// 0x100, whose low byte is 0x00.
		byte checksumByte;
		byte sumBytes[] = HexString
				.hexToBuffer(String.format("%08X", sumBytes(data)));

		// Element 3 of the eight-digit hex string holds the least significant byte of the sum.
		int sum = 0x000000FF & sumBytes[3];
		
		sum = 0xFF - sum + 0x01;
		
		sumBytes = HexString.hexToBuffer(String.format("%08X", sum));
		checksumByte = sumBytes[3];

		return checksumByte;
	}

	
	/**
	* Sends the initiator command to the reader
	* 
	* @return SUCCESS if the expected response was received, else an error code
	* 
	*/
	private int sendInitiator(OutputStream outputStream, InputStream inputStream)
	{
		try {

			int iDataLen;
			// Fixed command bytes, written as they are through transceive, which flushes junk
			// input first.
			byte sendData[] = HexString.hexToBuffer("55550000000000FF03FDD414011700");
			// Reply read in one read call into this buffer, so at most 300 bytes are taken.
			byte rcvdData[] = new byte[300];

			if (isDebugEnabled()) {
				Log.d(TAG, "Initiaer Command:" + "\n"
						+ HexString.bufferToHex(sendData));
			}

			iDataLen = transceive(sendData, outputStream, inputStream, rcvdData);

			
			if (iDataLen < 0) {
				
				if (isDebugEnabled()) {
					Log.e(TAG, "Error Occoured " );
				}
				
				return iDataLen;
			} else if (iDataLen < 14) {
				returnCode = FAILURE;
				return FAILURE;
			}
			else if((rcvdData[12] == 0x15) && (rcvdData[13] == 0x16))
			{
				if (iDataLen > 0) 
				{
					

						if (isDebugEnabled()) {
						
						Log.d(TAG, "Initiator Respose is: " +iDataLen+"\n"
								+ HexString.bufferToHex(rcvdData, 0, iDataLen));
					}
					
					return SUCCESS;
				} else {
					return iDataLen;
				}
			}else{
				returnCode = FAILURE;
				return FAILURE;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return SUCCESS;
		}
	}

	/**
	 * Sends one command and reads the reply with a single read. Returns the byte count read,
	 * READ_TIME_OUT when the 10-second timer fires before any byte arrives, or FAILURE on an
	 * exception.
	 */
	private int transceive(byte[] pucSendData, OutputStream outputStream,
			InputStream inputStream, byte[] responseData) {
		int iDataLen = 0;
		// Both flags are reset per call so a timeout or error from an earlier call does not leak
		// into this one.
		timedOut = false;
		returnCode = SUCCESS;

		if (inputStream == null) {
			return SUCCESS;
		}
		if (outputStream == null) {
			return SUCCESS;
		}

		try {

			// Drains leftover input first so the reply read below is not mixed with stale bytes;
			// this blocks for at least about 350 ms.
			flushJunkData();

			outputStream.flush();
			outputStream.write(pucSendData);

			// The 10-second window starts 100 ms after the write.
			SystemClock.sleep(100);
			startTimeoutTimer();

			if (isDebugEnabled()) {
				Log.d(TAG, "Sent Data:" + HexString.bufferToHex(pucSendData));
			}

			// Spins without sleeping until a byte is available or timedOut is raised; the lock
			// keeps other code synchronising on the same stream from reading in between.
			synchronized (inputStream) {
				while (true) {
					if (timedOut) {
						if (isDebugEnabled()) {
							Log.e(TAG, "Timeout Occourred");
						}
						cancelTimeoutTimer();
						returnCode = Clscr.READ_TIME_OUT;
						return Clscr.READ_TIME_OUT;
					} else if (inputStream.available() > 0) {
						cancelTimeoutTimer();

						// Pause so more of the reply can arrive before the single read; a reply
						// that arrives later than this is cut short.
						SystemClock.sleep(100);

						iDataLen = inputStream.read(responseData);
						if (isDebugEnabled() && iDataLen > 0) {
							Log.e(TAG, ">>>>>Resp: "+ HexString.bufferToHex(responseData, 0, iDataLen));
						}
						
						
						
						return iDataLen;
					}
				}
			}
		} catch (Exception e) {
			if (isDebugEnabled()) {
				Log.e(TAG, "Send Exception generated");
			}
			cancelTimeoutTimer();
			returnCode = FAILURE;
			return FAILURE;
		}
	}
	
	/**
	 * These static accessors take the instance as their first argument and change private state
	 * from outside the instance, as JunkReaderThread does with setJunkFlushed.
	 */
	public static void setReturnCode(Clscr ioActive, int i)
	{
		ioActive.returnCode = i;
	}
	
	public static void setJunkReader(Clscr ioActive, JunkReaderThread junkReader)
	{
		ioActive.junkReader = junkReader;
	}
	
	public static void setJunkFlushed(Clscr ioActive, boolean junkFlushed)
	{
		ioActive.junkFlushed = junkFlushed;
	}
	
	public static boolean isDebugEnabled()
	{
		return debugEnabled;
	}
	
	/**
	 * Reads exactly iReadNoofBytes bytes one at a time, blocking on each read with no timeout. A
	 * failed read is logged and ends the call with null, as does the end of the stream. Returns
	 * null also when the count is zero or negative.
	 */
	private byte[] readBytes(int iReadNoofBytes,	InputStream inputStream)
	{
		int iCount1 = 0;
		byte bReadDataBuffer[] = null;
		
		if (isDebugEnabled())
		{
			Log.d(TAG,"<<<<<<<<<<  iReadNoofBytes : " + iReadNoofBytes);
		}
		   
		ByteBuffer byteBuffer =new ByteBuffer();
		
	    // The lock is held for the whole read so no other synchronising reader can take bytes from
	    // the middle of the sequence.
	    synchronized (inputStream) 
		{ 
		
				while(iCount1 < iReadNoofBytes)
				{	
					try
					{
					   int iByte = inputStream.read();
					   if(iByte < 0)
					   {
						   return null;
					   }
					   byteBuffer.appendByte((byte)iByte);
					   iCount1++;
					}
					catch (Exception exception)
					{
						if(isDebugEnabled())
						{
							Log.d(TAG,"Exception is " + exception);
						}
						return null;
					}	   
				
				}
		}
	    
		
	  	bReadDataBuffer = byteBuffer.getBuffer();
		
		if(bReadDataBuffer.length==0)
	    {
			return null;
	    }
	    
		if (isDebugEnabled())
		{
		   Log.d(TAG, ">>>>>>>>>>  Response  <" + iReadNoofBytes + "> " + HexString.bufferToHex(bReadDataBuffer));
		}
			      
		if (isDebugEnabled())
		{
			Log.d(TAG,"Response: "+HexString.bufferToHex(bReadDataBuffer));
		}
				
		return bReadDataBuffer;
		
	}
	
	/**
	 * Wraps the APDU in a frame and returns the reply payload. The frame is three fixed prefix
	 * bytes, a length byte, its complement, three fixed command bytes, the APDU, a checksum and a
	 * trailing zero. For a 5-byte APDU the length is 3 + 5 = 8, its complement is 0x100 - 8 =
	 * 0xF8, and the frame is 16 bytes long. Returns null and sets returnCode on any failure.
	 */
	private byte[] sendApdu(OutputStream outputStream,
			InputStream inputStream, byte apduCommand[]) {

		try 
		{
			int outDataLen = 0;
			byte[] byteRecv = null;
			byte[] apduRespData = new byte[65];
			
			// A null or empty APDU is rejected before anything is sent.
			if (apduCommand == null || apduCommand.length == 0)
			{
				returnCode = PARAM_ERROR;
				return null;
			}
			
			int apduLen = apduCommand.length;
			ByteBuffer byteBuf = new ByteBuffer();
			byteBuf.appendBytes(HexString.hexToBuffer("0000FF"));
			
			int sum = 0;
			int iProtoHostLen = 3;

			// Find length of wrapped command
			sum += iProtoHostLen + apduLen;
			// Keeps only the low 8 bits, so a total above 255 wraps; for 303 (0x12F) this leaves
			// 0x2F and a complement of 0xD1.
			sum -= sum & 0xFFFFFF00;

			// Ans then negative number needed to add is returned
			sum = 0xFF - sum + 0x01;
			byte szLen[] = HexString.hexToBuffer(String.format("%08X", sum));
			
			// The cast keeps the same low 8 bits as the complement above.
			byteBuf.appendByte((byte) (iProtoHostLen + apduLen));
		
			byteBuf.appendByte(szLen[3]);
			
			// These three bytes are counted in the length (iProtoHostLen) and in the checksum.
			byte ciuPCCommand[] = { (byte) 0xd4, 0x40, 0x01 };
			
			byteBuf.appendBytes(ciuPCCommand);
			byteBuf.appendBytes(apduCommand);
			
			// Appending commands together
			
			ByteBuffer byteCheckCrc = new ByteBuffer();
			// The checksum covers only the command bytes and the APDU, not the prefix or length
			// bytes.
			byteCheckCrc.appendBytes(ciuPCCommand);
			byteCheckCrc.appendBytes(apduCommand);
			// Now append CRC for APDU
			byteBuf.appendByte(computeChecksum(byteCheckCrc.getBuffer()));
			
			// Now append suffix to command
			byteBuf.appendByte((byte)0x00);	
			
			// The complete outgoing frame.
			byteRecv = byteBuf.getBuffer();
			
			if(isDebugEnabled())
			{
					Log.d(TAG,"APDU Command : "+HexString.bufferToHex(byteRecv));
			}
			
			byte[] respData = sendRecvRaw(byteRecv, outputStream, inputStream);

			if(respData == null)
			{
				if(isDebugEnabled())
				{
					Log.e(TAG, "NULL Resp recd.....");
				}
				
				// sendRecvRaw has already set returnCode; a timeout is kept and anything else
				// becomes FAILURE.
				if(returnCode == READ_TIME_OUT)
				{
					returnCode = READ_TIME_OUT;
					return null;
				}
				returnCode = FAILURE;
				return null;
			}

			int iDataRecevied = respData.length;
			
			if(isDebugEnabled())
			{
				Log.e(TAG, "Data received len....." + iDataRecevied);
			}
			
			
			if (iDataRecevied < 0) {
				if (isDebugEnabled()) 
				{
					Log.e(TAG, "Error Occoured  " + iDataRecevied);
				}
				return null;
			} 
			else if (iDataRecevied < 10) 
			{
				if (isDebugEnabled()) 
				{
					Log.e(TAG, "Less Data Received Len : "+ iDataRecevied);
				}
				
				returnCode = FAILURE;
				return null;
			}
			else 
			{
				// The reply's length byte at index 9 decides how much payload is copied.
				iDataRecevied = 0x000000FF & respData[9];
				
				if(isDebugEnabled())
				{
					Log.d(TAG,"Out Data Len: "+iDataRecevied);
				}
				
				// Clamped so that at least one byte is copied.
				if(iDataRecevied <= 2)
					iDataRecevied = 2;
				
			    // Copies length minus one bytes starting at offset 12. For a length byte of 0x05,
			    // bytes 12 to 15 are returned. An out-of-range copy throws and is caught below as
			    // FAILURE.
			    outDataLen = iDataRecevied - 1;
			    apduRespData = new byte[outDataLen];
			    System.arraycopy(respData, 12, apduRespData,0,outDataLen);
			    
			    
			    if(isDebugEnabled())
				{
					Log.d(TAG,"Final Out Data : "+HexString.bufferToHex(apduRespData));
				}
			    
			    returnCode = SUCCESS;
				return apduRespData;
			}
		}
		catch (Exception exception) {
			if(isDebugEnabled())
			{
				Log.e(TAG, "Exception in SendRecvAPDU "+exception);
				exception.printStackTrace();
			}
			
			returnCode = FAILURE;
			return null;
		}
	}
	
	/**
	 * Writes a frame and reads the reply in two parts: a 10-byte header, then the count in header
	 * byte 9 plus 3 more bytes. For byte 9 = 0x06, 9 more bytes are read, 19 in total. Unlike
	 * transceive, it does not flush junk input and does not pause. It returns null on timeout,
	 * short read or exception, with returnCode set to READ_TIME_OUT or FAILURE for the timeout and
	 * exception cases.
	 */
	private byte[]  sendRecvRaw(byte pucSendData[],OutputStream outputStream, InputStream inputStream)
	{
		int iDataLen = 0;

		if(isDebugEnabled())
		{
			Log.d(TAG,"sendrecv2");
		}
               
		timedOut = false;
		returnCode = SUCCESS;
		
		if (inputStream == null){
			return null;
		}
		if (outputStream == null){
			return null;
		}

		try
		{
			outputStream.flush();
			outputStream.write(pucSendData);
			
			if(isDebugEnabled())
			{
				Log.d(TAG,"Sent 3 Data:"+HexString.bufferToHex(pucSendData));
			}
			
			// The timer only bounds the wait for the first byte; it is cancelled once data is
			// available, and the readBytes calls after that block with no timeout.
			startTimeoutTimer();
			synchronized (inputStream)
			{
				while (true)
				{
					if (timedOut)
					{
						if(isDebugEnabled())
						{
							Log.e(TAG, "Timeout 3 Occourred");
						}
						cancelTimeoutTimer();
						returnCode = READ_TIME_OUT;
						return null;
					} 
					else  if (inputStream.available() > 0)
					{
						cancelTimeoutTimer();
						
						ByteBuffer byteBuffer =new ByteBuffer();
						byte bReadRespData[] = readBytes(10,inputStream);
						
						
						// Header bytes and remaining bytes are joined only if both reads return
						// their full counts.
						if(bReadRespData != null && bReadRespData.length==10)
						{
							int lenData = 0x000000FF & bReadRespData[9];
							if(isDebugEnabled())
							{
								Log.e(TAG, "Reading 3 Rest data Len : "+lenData + ", +3:"+(lenData+3));
							}
							byte bRestData[] = this.readBytes((lenData+3),inputStream);
							if(bRestData != null && bRestData.length != 0)
							{
								byteBuffer.appendBytes(bReadRespData);
								byteBuffer.appendBytes(bRestData);
							}
							else
							{
								
								if(isDebugEnabled())
								{
									Log.e(TAG, "Data 3 Reception Error");
								}
								return null;
							}
						}
						else
						{
							
							if(isDebugEnabled())
							{
								Log.e(TAG, "Data 3 Reception Error");
							}
							return null;
						}				
							
							
						bReadRespData = byteBuffer.getBuffer();
						
						if(isDebugEnabled())
						{
							Log.e(TAG, "Total Data 3 : " +HexString.bufferToHex(bReadRespData));
						}
						iDataLen = bReadRespData.length;
						

						return bReadRespData;
					}
				}
			}
		}
		catch (Exception e)
		{
			if(isDebugEnabled())
			{
				Log.e(TAG, "Send Exception generated");
			}
			returnCode = FAILURE;
		}		
		return null;
	}
	/**
	 * Sums the unsigned byte values
	 * 
	 * @param data
	 * 
	 *            The data
	 * 
	 * @return The byte sum
	 * 
	 */
	private int sumBytes(byte[] data) {
		int i, iTemp, iTemp1;
		i = 0;
		iTemp1 = 0;

		for (i = 0; i < data.length; i++) {
			iTemp = 0x000000FF & data[i];
			String.format("%08X", iTemp);
			iTemp1 = iTemp1 + iTemp;
			String.format("%08X", iTemp1);
		}
		return iTemp1;
	}
	
	/**
	 * The task is built around this instance; startTimeoutTimer schedules it.
	 */
	private TimerTask createTimeoutTask() {

		return new ClscrTimeoutTask(this);
	}
	public static void setTimedOut(Clscr ioActive, boolean value)
	{
		 ioActive.timedOut = value;
	}

	/**
	 * Sends a fixed command through sendRecvRaw and returns part of the reply: the length byte at
	 * index 9, clamped to at least 2, minus 2, counts the bytes copied from offset 13. For a
	 * length byte of 0x0C, bytes 13 to 22 are returned. A length byte of 2 or less gives an empty
	 * array with SUCCESS.
	 */
	private byte[] getAtqUid(OutputStream outputStream,	InputStream inputStream)
	{
		
		try {

			int iDataLen, iOutDataLen;
			byte[] tempdata = new byte[100];
			byte sendData[] = HexString.hexToBuffer("0000FF05FBD460010100CA00");

			if (isDebugEnabled()) {
				Log.d(TAG, "GetATQ&UID Command:" + "\n"
						+ HexString.bufferToHex(sendData));
			}
			
			
			tempdata = sendRecvRaw(sendData, outputStream, inputStream);

			
			if(tempdata == null)
			{
				if(isDebugEnabled())
				{
					Log.e(TAG, "NULL Resp recd.....");
				}
				
				// returnCode was set by sendRecvRaw; a timeout is kept and anything else is
				// reported as FAILURE.
				if(returnCode == READ_TIME_OUT)
				{
					returnCode = READ_TIME_OUT;
					return null;
				}
				returnCode = FAILURE;
				return null;
			}
			iDataLen = tempdata.length;
			
			if (iDataLen < 0) {
				if(isDebugEnabled())
				{
					Log.e(TAG, "Error Occoured : "+iDataLen );
				}
				return null;
			} else if (iDataLen < 10) {

				if(isDebugEnabled())
				{
					Log.e(TAG, "Less Data received : "+iDataLen );
				}
				returnCode = FAILURE;
				return null;
			} else {
				iOutDataLen = 0x000000FF & tempdata[9];
				if(isDebugEnabled())
				{
					Log.d(TAG,"Out Data Len: "+iOutDataLen);
				}
				
				if(iOutDataLen <= 2)
					iOutDataLen = 2;
				
				 iOutDataLen=iOutDataLen-2;
				 
				 byte[] rcvData = new byte[iOutDataLen];

			     System.arraycopy(tempdata, 13, rcvData,0, iOutDataLen);
				
				if(isDebugEnabled())
				{
					Log.d(TAG,"Final Out Data : "+HexString.bufferToHex(rcvData));
				}
				returnCode = SUCCESS;
				return rcvData;
			}
		}// end of try block
		catch (Exception exception) {
			exception.printStackTrace();
			returnCode = FAILURE;
			return null;
		}
	}
	
	/**
	 * Sends a fixed command and treats any non-null, non-empty reply as SUCCESS without checking
	 * its content.
	 */
	private int powerDown(OutputStream outputStream, InputStream inputStream)
	{
		try {

			int iDataLen = 0;
			byte[] tempdata = new byte[16];
			byte sendData[] = HexString.hexToBuffer("0000FF04FCD41610000600");

			if (isDebugEnabled()) {
				Log.d(TAG, "Powerdown Command:" + "\n"
						+ HexString.bufferToHex(sendData));
			}
			
			tempdata = sendRecvRaw(sendData, outputStream, inputStream);
			
			if(tempdata == null)
			{
				if(isDebugEnabled())
				{
					Log.e(TAG, "NULL Resp recd.....");
				}
				
				if(returnCode == READ_TIME_OUT)
				{
					returnCode = READ_TIME_OUT;
					return READ_TIME_OUT;
				}
				returnCode = FAILURE;
				return FAILURE;
			}
			
			iDataLen = tempdata.length;

			if (iDataLen > 0) {

				if (isDebugEnabled()) {
					Log.d(TAG, "Powerdown Respose is: " + ""
							+ tempdata.length + "\n"
							+ HexString.bufferToHex(tempdata, 0, iDataLen));
				}
				return SUCCESS;
			} else {
				return FAILURE;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return FAILURE;
		}
	}
  
	public static JunkReaderThread getJunkReader(Clscr ioActive)
	{
		return ioActive.junkReader;
	}
   
	//----------------------------------------Start Timeout Timer --------------------------------

    private void startTimeoutTimer() 
    {
    	try
    	{
    		if (isDebugEnabled())
    		{
    			Log.i(TAG, "Start the Timeout Timer");
    		}

    		// A new Timer, with its own thread, is created on each start; the task runs once after
    		// 10000 ms unless it is cancelled first.
    		timeoutTimer = new Timer();
    		timeoutTask = createTimeoutTask();
    		timeoutTimer.schedule(timeoutTask, 10000);
    	}
    	catch (Exception exception)
    	{
    		returnCode = 10;
    		return;
    	}
    }

    //------------------------------------- cancelTimeoutTimer ---------------------------------

    private void cancelTimeoutTimer()
    {
    	try
	    {
	       	if (isDebugEnabled())
	       	{
	       		Log.i(TAG, "Cancel the Timeout Timer");
	       	}
	
	       	// Cancelling stops the Timer thread; both references are cleared so that the next
	       	// start builds fresh ones.
	       	timeoutTimer.cancel();
	       	timeoutTask = null;
	       	timeoutTimer = null;
	     }
	    catch (Exception exception)
	    {
	    	returnCode = 10;
	    	return;
	    }
    }
	
    /**
     * Takes the current IO streams from the setup again
     */
   private void reinitStreams() 
   { 
	   // Takes the streams from setup and clears its changed flag, so later calls do not
	   // reinitialise again until setup flags a new change.
	   inputStream = setup.getInputStream();
	   outputStream = setup.getOutputStream(); 
	   setup.setStreamsChanged(false);
	   
	   if(isDebugEnabled())
	   {
			Log.d(TAG, "IO streaif (help) ms FPS re initialized");
		}
   }
   
   /**
    * Checks whether the device is valid or not
    * 
    * @return SUCCESS if no error
    * 
    */

	private synchronized int checkDevice() {
		
		if (setup.isPeripheralActive() == false)
		{
			return INACTIVE_PERIPHERAL;
		}
		if (setup.isLibraryValid() == false)
		{
			returnCode =  Clscr.ILLEGAL_LIBRARY;
		}
		// Setup is handed this object's current streams before any verification uses them.
		setup.setStreams(outputStream, inputStream);
		if (setup.getMode() == Setup.Mode.DEVICE_LIST) 
		{
			if (setup.isDeviceVerified()  == false) 
			{
				int iStatus = setup.verifyDevice(null, outputStream, inputStream);
				if (iStatus == 10)
				{
					return SUCCESS;
				} 
				else
				{
					return INVALID_DEVICE_ID;
				} 
			}
			else
			{
				return SUCCESS;
			} 
		}
		else if (setup.getMode() == Setup.Mode.FULL_VERSION)
		{
			return SUCCESS;
		}
		else if (setup.getMode() == Setup.Mode.DEMO_MODE)
		{
			return SUCCESS;
		}
		return Clscr.ILLEGAL_LIBRARY;
	}

	    //-------------------------------------- timer for blocking calls ------------------------------------------
	     
    private TimerTask createJunkTask()
    {
    	// The task is built around this instance; startJunkTimer schedules it after junkDelay.
    	return new ClscrInterruptTask(this);
    }

    //--------------------------------------Start Junk Data Timer --------------------------------

    private void startJunkTimer()
    {
    	try
    	{       	
    		if (isDebugEnabled())
        	{       	  
        		Log.i(TAG, "Start Junk Timer.........");
        	}
    		// The reader thread starts before the timer is scheduled, so draining begins at once.
    		junkReader = new JunkReaderThread();
    		junkReader.start();
    		junkTimer = new Timer();
    		junkTask = createJunkTask();
    		junkTimer.schedule(junkTask,junkDelay);
    	}
    	catch (Exception exception)
    	{
    		returnCode = FAILURE;
    	
    		return;
    	}
    }

    //----------------------------------- Cancel Junk Data Timer -------------------------------------

    private void cancelJunkTimer() 
    {
    	try
    	{  	
        	if (isDebugEnabled())
        	{
        		Log.i(TAG, "Cancel Junk Timer.........");        		
        	}
        	// Setting junkFlushed below also ends the reader loop, since SystemClock.sleep ignores
        	// interrupts.
        	junkReader.interrupt();
        	junkReader = null;
        	junkTimer.cancel();
        	junkTask = null;
        	junkTimer = null;
        	junkReader = null;
        	junkFlushed = true;
    	}
        catch (Exception exception)
        {
        	returnCode = FAILURE;
        
        	return;
        }
    }
    
    /**
     * Sets junkFlushed to false and starts the reader thread and junk timer, then polls every 50
     * ms. The loop ends only when another thread sets junkFlushed, for example the reader's catch
     * block or a setJunkFlushed call. The timer is then cancelled, followed by a 300 ms pause
     * before transceive writes.
     */
    private void flushJunkData()
    {
    	try
    	{	
	    	/* Semantics to flush all the junk characters */
	    	if(isDebugEnabled())
	    	{
	    		Log.i(TAG,"FlushJunkData");
	    	}
	    	Log.i(TAG,"FlushJunkData");
	    	junkFlushed = false;
	    	startJunkTimer();
	        
	    	do
	    	{
	    		if(isDebugEnabled())
	    		{
	    			Log.e(TAG,"Waiting for Junk......!");
	    		}
	    		SystemClock.sleep(50);
	        }while(!junkFlushed);
	        
	        cancelJunkTimer();
    	
	        cancelJunkTimer();
	        
	        if(isDebugEnabled())
	        {
	        	Log.i(TAG,"Just a sleep......!");
	        }
	        
	        SystemClock.sleep(300);
    	}
    	catch(Exception exception)
    	{
    		exception.printStackTrace();
    	}
    }
    
	 /**
	  * Inner thread that uses the outer inputStream and junkFlushed. Each cycle polls available()
	  * every 50 ms under the stream lock until bytes appear or junkFlushed is set. It then waits
	  * 25 ms, reads the counted bytes and discards them. It ends on junkFlushed or on an
	  * exception.
	  */
	 public class JunkReaderThread extends Thread
	    {
	    	private JunkReaderThread()
	    	{
	    	}

	    	public void run()
	    	{
	    		int iNoOfBytes = 0;
	    		int iRead;
	    		byte junkData[];
	    		try
	    		{
	    			if(isDebugEnabled())
	        		{
		    			Log.e(TAG,"Checking the JUNK availability.......!");
	        		}
	    			
	    			while(true)
	    			{
	    				do
	    				{
	    					if(isDebugEnabled())
	    		    		{
	    		    			Log.i(TAG,"Check availability : " + iNoOfBytes);
	    		    		}
	    					
	    					synchronized (inputStream) 
	    					{
	    						iNoOfBytes = inputStream.available();
	    					}
	    					
	    					SystemClock.sleep(50);
	    				}while(iNoOfBytes == 0 && !junkFlushed); 
	
			    		SystemClock.sleep(25);
			    		
			    		if(junkFlushed)
			        		break;
			    			
	    				if(iNoOfBytes > 0 && !junkFlushed)
	    				{
	    					junkData  = new byte[iNoOfBytes];
	    			    	// The buffer is sized to the count seen earlier; read may return fewer
	    			    	// bytes, and whatever it reads is dropped.
	    			    	iRead = inputStream.read(junkData);
	    			    	if(isDebugEnabled())
	    		    		{
	    			    		Log.i(TAG,"Something Junk is Available.......: "+iNoOfBytes + ", and read: "+iRead);
	    			    	}
	    				}
	    				iNoOfBytes = 0;
	    				junkData = null;
	    				SystemClock.sleep(50);
	    			}	
	    		}
	    		catch(Exception exception)
	    		{
	    			if(isDebugEnabled())
	    			{
	    				Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
	    			}
	    			// Marks the flush as done so the wait loop in flushJunkData can finish when
	    			// the thread ends through an exception.
	    			setJunkFlushed(Clscr.this, true);
	    			exception.printStackTrace();
	    		}
	    		// The thread is created without a Runnable, so Thread.run does nothing here.
	    		super.run();
	    	}
	    }
	    
	    
	    
	/**
	* BGetATQ
	* Reads the ATQ and UID of the card in the field.
	* 
	* @return byRecvData : the ATQ and UID data, or null on error (see iGetReturnCode)
	* 
	*/
	public byte[] bGetATQ()
	{
		
		byte[] byRecvData = null; 
		int iStatus;
		// Streams are replaced only when refresh is enabled and setup reports a change.
		if(setup.isStreamRefreshEnabled())
		{
			if(setup.hasStreamsChanged())
			{				
				reinitStreams();
			}		
		}
		
		iStatus = checkDevice();
		
		if (iStatus != SUCCESS)
		{
			returnCode = iStatus;
			return null;
		}

		// Checked after checkDevice because reinitStreams may have installed null streams from
		// setup.
		if (inputStream == null || outputStream == null)
		{
			returnCode = FAILURE;
			return null;
		}

		// Peripheral 7 must be active; only an activatePeripheral result of 10 is accepted.
		if(setup.getReaderType() != 7)
		{
			iStatus = setup.activatePeripheral(7, outputStream, inputStream);
			if (iStatus != 10)
			{
				returnCode =  INACTIVE_PERIPHERAL;
				return null;
			}
		}
		byRecvData = getAtqUid( outputStream, inputStream );

		return byRecvData;
	}
	
	/**
	* BSendRecvAPDU
	* Sends an APDU to the card and returns its response
	* 
	* @param byApdu : APDU command
	* 
	* @return byRecvData : response data, or null on error (see iGetReturnCode)
	* 
	*/
	public byte[] bSendRecvAPDU(byte[] byApdu)
	{

		byte[] byRecvData = null; 
		int iStatus;
		if(setup.isStreamRefreshEnabled())
		{
			if(setup.hasStreamsChanged())
			{				
				reinitStreams();
			}			
		}
		
		iStatus = checkDevice();
		
		if (iStatus != SUCCESS)
		{
			returnCode = iStatus;
			return null;
		}

		if (inputStream == null || outputStream == null)
		{
			returnCode = FAILURE;
			return null;
		}

		if(setup.getReaderType() != 7)
		{
			iStatus = setup.activatePeripheral(7, outputStream, inputStream);
			if (iStatus != 10)
			{
				returnCode = INACTIVE_PERIPHERAL;
				return byRecvData;
			}
		}
		byRecvData = sendApdu(outputStream, inputStream, byApdu );

		return byRecvData;
		
	}
	/**
	 * Meaningful mainly after bGetATQ or bSendRecvAPDU; iInitialize and iPowerdown return their
	 * status directly and leave returnCode unchanged when they stop early.
	 */
	public int iGetReturnCode()
	{
		return this.returnCode;	
	}
	
	/**
	 * Returns the first failing check's code, or the result of sendInitiator.
	 */
	public int iInitialize()
	{
		
		int iStatus;
		if(setup.isStreamRefreshEnabled())
		{
			if(setup.hasStreamsChanged())
			{				
				reinitStreams();
			}
		}
		
		iStatus = checkDevice();
		
		if (iStatus != SUCCESS)
		{
			return iStatus;
		}

		if (inputStream == null || outputStream == null)
		{
			return FAILURE;
		}

		if(setup.getReaderType() != 7)
		{
			iStatus = setup.activatePeripheral(7, outputStream, inputStream);
			if (iStatus != 10)
			{
				return INACTIVE_PERIPHERAL;
			}
		}
		iStatus = sendInitiator( outputStream, inputStream );

		return iStatus;
	}
	
	/**
	 * Same checks as iInitialize, then returns the result of powerDown.
	 */
	public int iPowerdown()
	{
		int iStatus;
		if(setup.isStreamRefreshEnabled())
		{
			if(setup.hasStreamsChanged())
			{				
				reinitStreams();
			}
		}
		
		iStatus = checkDevice();
		
		if (iStatus != SUCCESS)
		{
			return iStatus;
		}

		if (inputStream == null || outputStream == null)
		{
			return FAILURE;
		}

		if(setup.getReaderType() != 7)
		{
			iStatus = setup.activatePeripheral(7, outputStream, inputStream);
			if (iStatus != 10)
			{
				return INACTIVE_PERIPHERAL;
			}
		}
		iStatus = powerDown( outputStream, inputStream );

		return iStatus;
	}
}
