/*
 * Part of the stand-in for the handheld terminal (see Terminal.java): not the real device.
 */
package terminal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The receipt printer, in the frames com.evdetra.api.Printer sends: 1B, command, length (high
 * byte first), payload, LRC; answered with 1B, command, status, length, data, LRC (the XOR of all
 * bytes before it). Commands: 01 print the text records (font, length, UTF-8 text), 02 print the
 * BMP file, 03 battery (one byte, percent), 04 firmware version (text). Nothing goes on paper:
 * each print is recorded, text as printed, a bitmap as "[image WxH]".
 */
public class ReceiptPrinter implements Peripheral {

	public int battery = 76;
	public String firmware = "LEOPARD-PRN 2.04";
	private final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	public List<String> printed() {
		return printed;
	}

	@Override
	public int take(byte[] data, int length, Terminal terminal) {
		if (data[0] != 0x1B)
			return -1;
		if (length < 4)
			return 0;
		int size = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
		if (length < size + 5)
			return 0;
		byte status = 0x00;
		byte[] answer = new byte[0];
		switch (data[1]) {
		case 0x01:
			StringBuilder text = new StringBuilder();
			for (int i = 4; i + 3 <= 4 + size; ) {
				int record = (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF);
				text.append(new String(data, i + 3, record, StandardCharsets.UTF_8));
				i += 3 + record;
			}
			printed.add(text.toString());
			break;
		case 0x02:
			printed.add("[image " + leInt(data, 4 + 18) + "x" + Math.abs(leInt(data, 4 + 22)) + "]");
			break;
		case 0x03:
			answer = new byte[] { (byte) battery };
			break;
		case 0x04:
			answer = firmware.getBytes(StandardCharsets.US_ASCII);
			break;
		default:
			status = 0x04;
		}
		byte[] reply = new byte[answer.length + 6];
		reply[0] = 0x1B;
		reply[1] = data[1];
		reply[2] = status;
		reply[3] = (byte) (answer.length >> 8);
		reply[4] = (byte) answer.length;
		System.arraycopy(answer, 0, reply, 5, answer.length);
		for (int i = 0; i < reply.length - 1; i++)
			reply[reply.length - 1] ^= reply[i];
		terminal.send(reply);
		return size + 5;
	}

	private static int leInt(byte[] data, int at) {
		return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | data[at + 3] << 24;
	}
}
