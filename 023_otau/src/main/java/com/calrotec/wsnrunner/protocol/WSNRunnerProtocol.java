package com.calrotec.wsnrunner.protocol;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.protocol.wsndemo.BSCFrameFormer;
import com.calrotec.wsnlibrary.protocol.wsndemo.FrameListener;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Frames of the serial-interface channel (CONTROL START payload CONTROL END checksum, see
 * BSCFrameFormer): received bytes are collected into payloads for the listener, and payloads are
 * framed before they are written.
 */
public class WSNRunnerProtocol {

	private SysLogger logger = SysLogger.getLogger(getClass());

	private DataListener parsedListener;

	private BSCFrameFormer frameFormer = new BSCFrameFormer();

	public WSNRunnerProtocol(DataListener parsedListener) {
		this.parsedListener = parsedListener;
		frameFormer.setFrameListener(new FrameListener() {
			public void frameFormed(byte[] frame) {
				// Receives only the payload, with the framing removed, on the thread that called
				// processData.
				WSNRunnerProtocol.this.parsedListener.processData(ByteBuffer.wrap(frame));
			}

			public void processError(String message) {
				// A bad frame is only logged; later frames are still parsed.
				logger.warn(message);
			}
		});
	}

	/**
	 * A frame split across calls is kept until its end arrives.
	 */
	public void processData(ByteBuffer data) {
		frameFormer.processData(data);
	}

	public void sendBuffer(Connection connection, ByteBuffer payload) {
		// Consumes the payload: its position moves to its limit.
		byte[] data = new byte[payload.remaining()];
		payload.get(data);
		try {
			connection.write(ByteBuffer.wrap(BSCFrameFormer.formBSCFrame(data)));
		} catch (IOException e) {
			// A failed write is logged and not rethrown, so the caller is not told.
			logger.error("Can't send frame to " + connection.getName(), e);
		}
	}

}
