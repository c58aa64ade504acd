package com.jalravik.nfiqscore;

import android.content.Context;
import android.util.Log;

import com.evdetra.api.Setup;

/**
 * <p> 
 * This class is used to calculate the NFIQ score of finger images through the native MorphoNfiq library.<br/>
 * Note : Only images of 256 x 400 pixels shall be passed as input to this class. <br/> iGetNfiqValue(imgData,iWidth,iHeight);
 * </p> 
 *
 */
public class Nfiq {
	
	private Context context = null;
	public static final int FAILURE = -11;
	public static final int INVALID_IMAGE_DATA = -12;
	public static final int INVALID_IMAGE_INPUTS = -13;
	public static final int INVALID_DEVICE_SDK = -14;
	private Setup setup;
	
	public Nfiq(Context context, Setup setup) {
		this.context = context;
		this.setup = setup;
		// Loaded on every construction. A missing library throws UnsatisfiedLinkError from this
		// constructor.
		System.loadLibrary("MorphoNfiq");
	
	}
	private native int getNfiq(byte[] imageByteArray, int imageWidth, int imageHeight, int iWSQEncoderData, int dpi);
	
	/**
	 * <p>
	 * This method receives image data along with image width and image height for calculating the NFIQ score of the passed in image.<br/>
	 * Note : The image must be 256 x 400 pixels and the data must hold 12 bytes more than width * height.<br/>
	 * This method returns the score in success case. Else a value depending on type of error defined by constants in this class.
	 * </p> 
	 * @param imgData image data
	 * @param iWidth image width
	 * @param iHeight image height
	 * @return NFIQ score or an error constant
	 */
	public int iGetNfiqValue(byte[] imgData, int iWidth, int iHeight){
		
		 // Activation is checked before any input, so an inactive SDK reports INVALID_DEVICE_SDK
		 // even for null data.
		 if(!setup.isLibraryValid()){
			 Log.d("Prowess NFIQ", "SDK is NOT activated ");
			 return INVALID_DEVICE_SDK;
		 }	 
		 Log.d("Prowess NFIQ", "SDK is activated ");
		 
		 
		 if(imgData == null)
			 return Nfiq.INVALID_IMAGE_DATA;
		 
		 // Wrong dimensions report INVALID_IMAGE_DATA; only a length mismatch reports
		 // INVALID_IMAGE_INPUTS.
		 if(iWidth!= 256 )
			 return Nfiq.INVALID_IMAGE_DATA;
		 
		 if(iHeight != 400)
			 return Nfiq.INVALID_IMAGE_DATA;
		 
		
		try 
		{
			// The buffer must be exactly 256 * 400 + 12 = 102412 bytes long.
			if((imgData.length - 12) != (iWidth * iHeight))
				return Nfiq.INVALID_IMAGE_INPUTS;
			
			return getNfiq(imgData, iWidth, iHeight, 8, 500);
		}
		catch(Exception ex)
		{
			Log.e("Nfiq",	"Class name :-Nfiq, Method Name:-getNfiqValue",	ex);
			ex.printStackTrace();
			return Nfiq.FAILURE;
		}
		
	}

}
