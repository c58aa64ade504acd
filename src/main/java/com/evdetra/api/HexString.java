package com.evdetra.api;

/**
 * Conversions between bytes and hex text: uppercase, two digits a byte, no separators.
 */
public class HexString {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Null gives null (FPS.bGetMinutiaeData returns null in demo mode).
	 */
	public static String bufferToHex(byte[] buffer) {
		if (buffer == null) {
			return null;
		}
		return bufferToHex(buffer, 0, buffer.length);
	}

	public static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]);
			hex.append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/**
	 * Takes either case. An odd count of digits reads as if led by a 0, so "abc" gives 0A BC.
	 * @throws NumberFormatException on a character that is not a hex digit
	 */
	public static byte[] hexToBuffer(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
		}
		return buffer;
	}

	/**
	 * Each byte of the hex text becomes one character (0x41 gives "A").
	 */
	public static String hexToString(String hex) {
		byte[] buffer = hexToBuffer(hex);
		StringBuilder text = new StringBuilder(buffer.length);
		for (byte b : buffer) {
			text.append((char) (b & 0xFF));
		}
		return text.toString();
	}

	private static int digit(char c) {
		int value = Character.digit(c, 16);
		if (value < 0) {
			throw new NumberFormatException("Not a hex digit: " + c);
		}
		return value;
	}
}
