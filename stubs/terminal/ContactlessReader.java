/*
 * Part of the stand-in for the handheld terminal (see Terminal.java): not the real device.
 */
package terminal;

import java.util.Arrays;

/**
 * The contactless reader, in the frames com.evdetra.api.Clscr sends (those of an NFC front end):
 * optional 55 and 00 bytes, then 00 FF, LEN, LCS, D4, command, parameters, DCS, 00, where
 * LEN + LCS and the sum of D4 to DCS are 0 modulo 256. Each frame is acked with 00 00 FF 00 FF 00
 * and answered in one frame of the same form that starts D5 and the command plus one:
 *   14 (set up): D5 15.
 *   60 (poll): D5 61, the number of cards in the field (0 or 1), then for a card: type 20 (ISO
 *      14443-4 A), the length of the rest, card number 01, ATQA 00 04, SAK 20, the UID's length
 *      and the UID.
 *   40 01 APDU (exchange with card 1): D5 41, status 00 and the card's answer; status 01 (time
 *      out) when no card is in the field.
 *   16 (power down): D5 17 00.
 * The card in the field answers SELECT by name (00 A4 04 00) with 90 00 for its application,
 * 6A 82 (not found) for another, and any other command with 6D 00 (not supported).
 */
public class ContactlessReader implements Peripheral {

	/** The application on the stand-in card. */
	public static final byte[] APPLICATION = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10 };
	private static final byte[] ACK = { 0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00 };

	private volatile byte[] card;

	/** Puts a card with this UID in the field; null takes it away. */
	public void place(byte[] uid) {
		card = uid;
	}

	@Override
	public int take(byte[] data, int length, Terminal terminal) {
		int start = 0;
		while (start < length && (data[start] == 0x55 || data[start] == 0x00))
			start++;
		if (start == 0 || start < length && (data[start] != (byte) 0xFF || data[start - 1] != 0x00))
			return -1;
		if (length < start + 2)
			return 0;
		int size = data[start + 1] & 0xFF;
		int end = start + 3 + size + 2;
		if (length < end)
			return 0;
		byte[] answer = answer(Arrays.copyOfRange(data, start + 3, start + 3 + size));
		terminal.send(answer == null ? ACK : join(ACK, frame(answer)));
		return end;
	}

	private byte[] answer(byte[] command) {
		byte[] uid = card;
		if (command.length < 2 || command[0] != (byte) 0xD4)
			return null;
		switch (command[1]) {
		case 0x14:
			return new byte[] { (byte) 0xD5, 0x15 };
		case 0x60:
			if (uid == null)
				return new byte[] { (byte) 0xD5, 0x61, 0x00 };
			return join(new byte[] { (byte) 0xD5, 0x61, 0x01, 0x20, (byte) (5 + uid.length), 0x01, 0x00, 0x04, 0x20,
					(byte) uid.length }, uid);
		case 0x40:
			if (uid == null)
				return new byte[] { (byte) 0xD5, 0x41, 0x01 };
			return join(new byte[] { (byte) 0xD5, 0x41, 0x00 }, respond(Arrays.copyOfRange(command, 3, command.length)));
		case 0x16:
			return new byte[] { (byte) 0xD5, 0x17, 0x00 };
		default:
			return null;
		}
	}

	/** The card's answer to a command APDU. */
	private static byte[] respond(byte[] apdu) {
		if (apdu.length >= 5 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04 && apdu[3] == 0x00)
			return Arrays.equals(Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))), APPLICATION)
					? new byte[] { (byte) 0x90, 0x00 } : new byte[] { 0x6A, (byte) 0x82 };
		return new byte[] { 0x6D, 0x00 };
	}

	private static byte[] frame(byte[] body) {
		int sum = 0;
		for (byte b : body)
			sum += b & 0xFF;
		byte[] frame = join(new byte[] { 0x00, 0x00, (byte) 0xFF, (byte) body.length, (byte) -body.length }, body);
		return join(frame, new byte[] { (byte) -sum, 0x00 });
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
}
