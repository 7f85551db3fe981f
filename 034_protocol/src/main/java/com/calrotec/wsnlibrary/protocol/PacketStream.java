package com.calrotec.wsnlibrary.protocol;

/**
 * A protocol over a connection: packets come in through its input stream and go out through its
 * output stream. Failures are thrown as {@link ProtocolException}.
 */
public interface PacketStream {

	/**
	 * Failures are thrown as ProtocolException, not declared.
	 */
	public void connect();

	public void disconnect();

	public boolean isConnected();

	public InputPacketStream getInputStream();

	public OutputPacketStream getOutputStream();

	public void addStreamStateListener(StreamStateListener listener);

	public void removeStreamStateListener(StreamStateListener listener);

}
