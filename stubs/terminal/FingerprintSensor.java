/*
 * Part of the stand-in for the handheld terminal (see Terminal.java): not the real device.
 */
package terminal;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * The fingerprint sensor, in the frames com.evdetra.api.FPS builds and parses. From the host:
 * 02, type, then sequence number, command, CRC, stuffed, then 1B 03; or 02 62 / 02 64 and the
 * stuffed sequence number, the host's ack / nak of a frame it received. The sensor acks a command
 * with 02 E2 and the stuffed sequence number, then answers in one frame of type E1. A command is
 * an id, a little-endian length and the values; the answers put a status after the length, 00 for
 * done and FA for no finger before the timeout. Commands:
 *   21 capture: the template of the finger on the sensor, after a 12-byte header that ends with
 *      its length (little-endian, bytes 10 and 11).
 *   20 verify: one tagged reference template after an 8-byte index block; the answer's byte
 *      after the status is 1 when it is the template of the finger on the sensor, else 0.
 * Stuffing escapes 1B, 13 and 11 as 1B 1B, 1B 14 and 1B 12. The CRC is CRC-16 with polynomial
 * 1021 and start value 0 over the command (or answer), low byte first.
 */
public class FingerprintSensor implements Peripheral {

	private static final int TEMPLATE_SIZE = 200;
	private static final byte NO_FINGER = (byte) 0xFA;

	private volatile int finger;

	/** The finger on the sensor; 0 takes it off. */
	public void place(int finger) {
		this.finger = finger;
	}

	/** Each finger gives the same template every time it is captured, and no two fingers alike. */
	public static byte[] template(int finger) {
		byte[] template = new byte[TEMPLATE_SIZE];
		new Random(finger).nextBytes(template);
		return template;
	}

	@Override
	public int take(byte[] data, int length, Terminal terminal) {
		if (data[0] != 0x02)
			return -1;
		if (length < 3)
			return 0;
		if (data[1] == 0x62 || data[1] == 0x64)
			return data[2] != 0x1B ? 3 : length < 4 ? 0 : 4;
		int end = -1;
		for (int i = 2; i + 1 < length && end < 0; i++)
			if (data[i] == 0x1B && data[++i] == 0x03)
				end = i + 1;
		if (end < 0)
			return 0;
		byte[] body = unstuff(Arrays.copyOfRange(data, 2, end - 2));
		byte sequence = body[0];
		terminal.send(join(new byte[] { 0x02, (byte) 0xE2 }, stuff(new byte[] { sequence })));
		byte[] answer = answer(Arrays.copyOfRange(body, 1, body.length - 2));
		if (answer != null)
			terminal.send(frame(sequence, answer));
		return end;
	}

	private byte[] answer(byte[] command) {
		int placed = finger;
		if (command[0] != 0x20 && command[0] != 0x21)
			return null;
		if (placed == 0)
			return new byte[] { command[0], 0x01, 0x00, NO_FINGER };
		byte[] template = template(placed);
		if (command[0] == 0x20) {
			int size = (command[17] & 0xFF) | (command[18] & 0xFF) << 8;
			byte[] reference = Arrays.copyOfRange(command, 19, 19 + size);
			return new byte[] { 0x20, 0x02, 0x00, 0x00, (byte) (Arrays.equals(reference, template) ? 1 : 0) };
		}
		byte[] answer = new byte[12 + template.length];
		answer[0] = 0x21;
		answer[1] = (byte) (answer.length - 3);
		answer[2] = (byte) ((answer.length - 3) >> 8);
		Arrays.fill(answer, 5, 9, (byte) 0xFF);
		answer[9] = 0x6E;
		answer[10] = (byte) template.length;
		answer[11] = (byte) (template.length >> 8);
		System.arraycopy(template, 0, answer, 12, template.length);
		return answer;
	}

	private static byte[] frame(byte sequence, byte[] answer) {
		int crc = 0;
		for (byte b : answer) {
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
		}
		byte[] body = join(join(new byte[] { sequence }, answer), new byte[] { (byte) crc, (byte) (crc >> 8) });
		return join(join(new byte[] { 0x02, (byte) 0xE1 }, stuff(body)), new byte[] { 0x1B, 0x03 });
	}

	private static byte[] stuff(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte b : bytes) {
			if (b == 0x1B || b == 0x13 || b == 0x11) {
				out.write(0x1B);
				out.write(b == 0x1B ? 0x1B : b + 1);
			} else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	private static byte[] unstuff(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bytes.length; i++)
			out.write(bytes[i] == 0x1B && i + 1 < bytes.length ? (bytes[++i] == 0x1B ? 0x1B : bytes[i] - 1) : bytes[i]);
		return out.toByteArray();
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
}
