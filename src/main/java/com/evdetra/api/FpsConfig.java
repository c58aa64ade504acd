package com.evdetra.api;

/**
 * Plain holder of a finger count and a timeout; the no-argument constructor leaves both at zero.
 */
public class FpsConfig {
	
	int noOfFinger;
	/**
	 * As a signed byte, timeOut holds -128 to 127.
	 */
	byte timeOut;
	
	public  FpsConfig(){
		
	}
	
	public FpsConfig(int noOfFinger, byte timeOut){
		this.noOfFinger = noOfFinger;
		this.timeOut = timeOut;
	}
	
	/**
	 * @return the noOfFinger
	 */
	public int getNoOfFinger() {
		return noOfFinger;
	}

	/**
	 * @return the timeOut
	 */
	public byte getTimeOut() {
		return timeOut;
	}

	/**
	 * @param noOfFinger the noOfFinger to set
	 */
	public void setNoOfFinger(int noOfFinger) {
		this.noOfFinger = noOfFinger;
	}

	/**
	 * @param timeOut the timeOut to set
	 */
	public void setTimeOut(byte timeOut) {
		this.timeOut = timeOut;
	}


}
