/*
 * Part of the stand-in for the handheld terminal (see Terminal.java): not the real device.
 */
package terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One direction of the Bluetooth serial link: what is written to out() is read from in(), by any
 * thread. A queue and not a pipe, because the SDK reads one link from several threads that come
 * and go (a pipe fails once a reader thread has ended).
 */
public class ByteQueue {

	private static final Integer END = -1;

	private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();
	private volatile boolean closed;
	/**
	 * Held while one write(byte[]) adds its bytes, so a read that has begun takes them whole: the
	 * SDK's pauses for the rest of a reply (SystemClock.sleep) take no time under Robolectric.
	 */
	private final Object chunk = new Object();

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			Integer b = bytes.poll();
			try {
				if (b == null)
					b = bytes.take();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			if (b.equals(END))
				bytes.add(END);
			return b;
		}

		/** Blocks for the first byte only, then takes what is waiting. */
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (length == 0)
				return 0;
			int b = read();
			if (b < 0)
				return -1;
			buffer[offset] = (byte) b;
			int count = 1;
			Integer next;
			synchronized (chunk) {
				while (count < length && (next = bytes.poll()) != null) {
					if (next.equals(END)) {
						bytes.add(END);
						break;
					}
					buffer[offset + count++] = (byte) (int) next;
				}
			}
			return count;
		}

		@Override
		public int available() {
			return Math.max(0, bytes.size() - (closed ? 1 : 0));
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			if (closed)
				throw new IOException("socket closed");
			bytes.add(b & 0xFF);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (chunk) {
				super.write(b, off, len);
			}
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				bytes.add(END);
			}
		}
	};

	public InputStream in() {
		return in;
	}

	public OutputStream out() {
		return out;
	}
}
