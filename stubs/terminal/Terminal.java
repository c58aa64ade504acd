/*
 * Stand-in for the handheld terminal that BankMill reaches over Bluetooth: a plain program, not the
 * real device. It answers on the link's byte streams, so the terminal's SDK (com.evdetra.api) runs
 * unchanged above it: the fingerprint sensor (FingerprintSensor), the receipt printer
 * (ReceiptPrinter) and the contactless reader (ContactlessReader). The SDK's other readers (magnetic
 * card, smart card, SAM, serial ports) refuse to run unactivated before they send anything, so no
 * unit answers them.
 * The host (the test harness) opens the link when the app connects its Bluetooth socket.
 */
package terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Terminal {

	/** A device answers after a short while, never at once. */
	private static final long REPLY_DELAY_MS = 10;

	public final String name;
	public final String address;
	public final FingerprintSensor sensor = new FingerprintSensor();
	public final ReceiptPrinter printer = new ReceiptPrinter();
	public final ContactlessReader contactless = new ContactlessReader();
	private final List<Peripheral> peripherals = new ArrayList<Peripheral>();
	private Link link;

	public Terminal(String name, String address) {
		this.name = name;
		this.address = address;
		peripherals.add(sensor);
		peripherals.add(printer);
		peripherals.add(contactless);
	}

	/** The two streams of an open link, as the host's Bluetooth socket hands them out. */
	public static class Link {
		private final ByteQueue toHost = new ByteQueue();
		private final ByteQueue fromHost = new ByteQueue();
		/** What the host reads. */
		public final InputStream in = toHost.in();
		/** What the host writes. */
		public final OutputStream out = fromHost.out();

		public void close() {
			try {
				out.close();
				toHost.out().close();
			} catch (IOException e) {
				// closing a queue does not fail
			}
		}
	}

	/** Opens a link, closing the one before, and answers on it from the terminal's own thread. */
	public synchronized Link connect() {
		if (link != null)
			link.close();
		final Link opened = new Link();
		link = opened;
		Thread thread = new Thread("terminal " + name) {
			@Override
			public void run() {
				serve(opened);
			}
		};
		thread.setDaemon(true);
		thread.start();
		return opened;
	}

	/** Reads what the host sends and hands each frame to the unit it is meant for. */
	private void serve(Link link) {
		InputStream in = link.fromHost.in();
		byte[] data = new byte[1024];
		int length = 0;
		try {
			while (true) {
				int b = in.read();
				if (b < 0)
					return;
				do {
					if (length == data.length)
						data = Arrays.copyOf(data, 2 * length);
					data[length++] = (byte) b;
				} while (in.available() > 0 && (b = in.read()) >= 0);
				while (length > 0) {
					int taken = -1;
					for (Peripheral peripheral : peripherals) {
						taken = peripheral.take(data, length, this);
						if (taken >= 0)
							break;
					}
					if (taken == 0)
						break;
					// a byte no unit takes is dropped, as the device does
					taken = Math.max(taken, 1);
					System.arraycopy(data, taken, data, 0, length - taken);
					length -= taken;
				}
			}
		} catch (IOException e) {
			// the link was closed
		}
	}

	/** Sends bytes to the host on the open link. */
	public synchronized void send(byte[] bytes) {
		try {
			Thread.sleep(REPLY_DELAY_MS);
			link.toHost.out().write(bytes);
		} catch (Exception e) {
			// the link was closed meanwhile
		}
	}

	/** The finger the customer puts on the sensor; 0 takes it off. */
	public void placeFinger(int finger) {
		sensor.place(finger);
	}

	/** What the printer has printed, one entry a print command. */
	public List<String> printed() {
		return printer.printed();
	}
}
