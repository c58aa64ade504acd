package com.belrofen.bankmill.bluetoothFPS;

/**
 * A customer's six fingerprint templates as hex text: fp11-fp13 the left index finger's three
 * captures, fp21-fp23 the right index finger's.
 */
public class FingerPrint {

	private String fp11;
	private String fp12;
	private String fp13;
	private String fp21;
	private String fp22;
	private String fp23;

	public String getFp11() {
		return fp11;
	}

	public void setFp11(String fp11) {
		this.fp11 = fp11;
	}

	public String getFp12() {
		return fp12;
	}

	public void setFp12(String fp12) {
		this.fp12 = fp12;
	}

	public String getFp13() {
		return fp13;
	}

	public void setFp13(String fp13) {
		this.fp13 = fp13;
	}

	public String getFp21() {
		return fp21;
	}

	public void setFp21(String fp21) {
		this.fp21 = fp21;
	}

	public String getFp22() {
		return fp22;
	}

	public void setFp22(String fp22) {
		this.fp22 = fp22;
	}

	public String getFp23() {
		return fp23;
	}

	public void setFp23(String fp23) {
		this.fp23 = fp23;
	}
}
