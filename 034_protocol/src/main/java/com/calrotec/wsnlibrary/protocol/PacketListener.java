package com.calrotec.wsnlibrary.protocol;

/**
 * Receives the packets of an {@link InputPacketStream}.
 */
public interface PacketListener {

	/**
	 * Called once for each packet the stream receives.
	 */
	public void processPacket(Packet packet);

}
