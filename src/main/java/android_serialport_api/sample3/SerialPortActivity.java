/*
 * Base activity that owns one serial port at a fixed path and speed. onCreate opens the port,
 * keeps its output stream for subclasses to write requests to, and starts a reader thread that
 * calls the subclass's onDataReceived on that thread, not the UI thread. onDestroy interrupts the
 * reader and closes the port. If opening fails, the fields stay null and only a log line records
 * it.
 */
package android_serialport_api.sample3;

import android.app.Activity;
import android.os.Bundle;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import alrotro.com.debug;

/**
 * Opens the serial port to the card board and hands every read to onDataReceived.
 */
public abstract class SerialPortActivity extends Activity {

	private final static String SERIAL_PORT_PATH = "/dev/ttyS1";
	private final static int SERIAL_PORT_BAUDRATE = 115200;

	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;

	private class ReadThread extends Thread {
		@Override
		public void run() {
			byte[] buffer = new byte[64];
			// The interrupt flag is checked only between reads. A negative size means end of
			// stream, and it ends the thread as an IOException does.
			while (!isInterrupted()) {
				try {
					int size = mInputStream.read(buffer);
					if (size < 0) {
						return;
					}
					// The whole 64-byte buffer is passed on with its length as the third argument.
					// Only the first size bytes are new; the rest are left over from earlier
					// reads.
					onDataReceived(buffer, size, buffer.length);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mSerialPort = new SerialPort(new File(SERIAL_PORT_PATH), SERIAL_PORT_BAUDRATE, 0);
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (SecurityException | IOException e) {
			// When this fails, mOutputStream and mInputStream stay null and no reader thread runs,
			// so onDestroy finds mReadThread null.
			debug.e("SerialPortActivity", "cannot open " + SERIAL_PORT_PATH + ": " + e);
		}
	}

	protected abstract void onDataReceived(final byte[] buffer, final int size, final int nReadSize);

	@Override
	protected void onDestroy() {
		if (mReadThread != null) {
			mReadThread.interrupt();
		}
		if (mSerialPort != null) {
			mSerialPort.close();
		}
		super.onDestroy();
	}
}
