package com.calrotec.wsnlibrary.protocol;

/**
 * Told when a {@link PacketStream} connects, disconnects or fails to parse.
 */
public interface StreamStateListener {

	/**
	 * Called for each connect, disconnect and parse failure.
	 */
	public void streamStateChanged(StreamStateEvent event);

}
