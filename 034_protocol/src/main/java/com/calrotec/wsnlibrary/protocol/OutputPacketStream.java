/*
 * Outgoing side of a packet stream: hands over one whole packet per call.
 */
package com.calrotec.wsnlibrary.protocol;

/**
 * Sends packets.
 */
public interface OutputPacketStream {

	public void write(Packet packet);

}
