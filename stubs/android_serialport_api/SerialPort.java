/*
 * Stand-in for the serial port library. This machine has no serial device: the port leads to the
 * card board stand-in (CardBoard) in this process. Each byte written goes to the board, and the
 * board's answers come out of the input stream.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPort {

	private final CardBoard mBoard = new CardBoard();
	/** The bytes the board has answered, not yet read; -1 once the port is closed. */
	private final LinkedBlockingQueue<Integer> mAnswers = new LinkedBlockingQueue<Integer>();

	private final InputStream mInputStream = new InputStream() {
		@Override
		public int read() {
			try {
				int b = mAnswers.take();
				if (b < 0) {
					mAnswers.add(b);
				}
				return b;
			} catch (InterruptedException e) {
				return -1;
			}
		}

		/** Blocks for the first byte, then takes what else has arrived. */
		@Override
		public int read(byte[] buffer, int offset, int length) {
			int b = read();
			if (b < 0) {
				return -1;
			}
			int size = 0;
			buffer[offset + size++] = (byte) b;
			while (size < length && mAnswers.peek() != null && mAnswers.peek() >= 0) {
				buffer[offset + size++] = (byte) (int) mAnswers.poll();
			}
			return size;
		}
	};

	private final OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int b) {
			for (byte answer : mBoard.receive(b)) {
				mAnswers.add(answer & 0xff);
			}
		}
	};

	/**
	 * Ignores device, baudrate and flags and never throws, unlike the library's SerialPort, which
	 * opens the device and throws SecurityException or IOException when it can't.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void close() {
		mAnswers.add(-1);
	}
}
