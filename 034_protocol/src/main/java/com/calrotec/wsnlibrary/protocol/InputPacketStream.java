package com.calrotec.wsnlibrary.protocol;

/**
 * Hands every received packet to its {@link PacketListener}s.
 */
public interface InputPacketStream {

	/**
	 * Every added listener receives each packet.
	 */
	public void addPacketListener(PacketListener listener);

	public void removePacketListener(PacketListener listener);

}
