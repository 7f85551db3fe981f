/*
 * Opens a named serial port through RXTX with the descriptor's bitrate, data bits, stop bits,
 * parity, flow control and DTR. Reads and writes then go through the port's streams, and listeners
 * are told of connects, disconnects and byte counts. open must come before read, write or
 * available, because those use the streams it sets up. The inherited state flag is set only after
 * every port setting has succeeded, and it is cleared at close. A failed open releases the port
 * and throws IOException without setting the flag.
 */
package com.calrotec.wsnlibrary.connection.serial;

import com.calrotec.wsnlibrary.connection.AbstractConnection;
import com.calrotec.wsnlibrary.connection.ConnectionStateEvent;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Serial port connection through RXTX; the descriptor names the port and holds its line settings.
 */
public class SerialConnection extends AbstractConnection<SerialDescriptor> {

	public static final String TYPE = "Serial";

	/**
	 * Reads wait at most this many milliseconds, so a monitor reading in a loop sees close().
	 */
	public static final int READ_TIMEOUT = 100;

	/**
	 * How many milliseconds open waits for the port when another owner holds it.
	 */
	private static final int OPEN_TIMEOUT = 2000;

	private SysLogger logger = SysLogger.getLogger(getClass());

	private SerialPort serialPort = null;

	private InputStream inStream = null;

	private OutputStream outStream = null;

	protected SerialConnection(SerialDescriptor descriptor) {
		super(descriptor);
	}

	@Override
	public String toString() {
		return "Serial port:" + getName();
	}

	public String getType() {
		return TYPE;
	}

	public void open() throws IOException {
		SerialDescriptor d = getDescriptor();
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(d.getPort());
			// The class name is passed as the owner name that RXTX records for the port.
			serialPort = (SerialPort) portId.open(getClass().getName(), OPEN_TIMEOUT);
			serialPort.setSerialPortParams(d.getBitrate(), d.getDataBits(), d.getStopBits(), d.getParity());
			serialPort.setFlowControlMode(d.getFlowControl());
			serialPort.setDTR(d.isDTR());
			// With the receive timeout set, a read returns within READ_TIMEOUT even when nothing
			// arrives.
			serialPort.enableReceiveTimeout(READ_TIMEOUT);
			inStream = serialPort.getInputStream();
			outStream = serialPort.getOutputStream();
		} catch (Exception e) {
			logger.error("Can't open serial port " + d.getPort(), e);
			// The port may already be open when a later setting fails. Closing it here frees the
			// port for the next attempt.
			if (serialPort != null) {
				serialPort.close();
				serialPort = null;
			}
			throw new IOException("Can't open serial port " + d.getPort(), e);
		}
		// The flag is set only after both streams exist, so isOpen is never true for a port
		// without streams.
		state = true;
		notifyConnectionStateChanged(ConnectionStateEvent.State.Connected, "Connected to serial port: " + d.getPort());
	}

	public int available() {
		try {
			return inStream.available();
		} catch (IOException e) {
			throw new RuntimeException("Can't get available bytes of serial port " + getName(), e);
		}
	}

	/**
	 * Puts what arrives within the read timeout into the buffer and returns its count, 0 if none.
	 */
	public int read(ByteBuffer dst) throws IOException {
		// The temporary array is sized to the buffer's remaining space, so copying into dst cannot
		// overflow it.
		byte[] data = new byte[dst.remaining()];
		int length = inStream.read(data);
		// A count of 0 or below leaves dst untouched and sends no notification; the count is still
		// returned as is.
		if (length > 0) {
			dst.put(data, 0, length);
			notifyDataReceived(length);
		}
		return length;
	}

	public int write(ByteBuffer src) throws IOException {
		// Drains src from position to limit, so the caller's buffer is left with nothing
		// remaining. The whole array is written in one call.
		byte[] data = new byte[src.remaining()];
		src.get(data);
		outStream.write(data);
		notifyDataSent(data.length);
		return data.length;
	}

	public boolean isOpen() {
		return state;
	}

	public void close() throws IOException {
		// Acts only while a port is held, so calling close twice notifies Disconnected once.
		if (serialPort != null) {
			state = false;
			serialPort.close();
			serialPort = null;
			notifyConnectionStateChanged(ConnectionStateEvent.State.Disconnected, "Disconnected from serial port: " + getDescriptor().getPort());
		}
	}
}
