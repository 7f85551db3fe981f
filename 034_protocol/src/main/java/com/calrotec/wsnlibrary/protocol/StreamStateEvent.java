package com.calrotec.wsnlibrary.protocol;

/**
 * Tells a {@link StreamStateListener} what happened to a packet stream.
 */
public class StreamStateEvent {

	/**
	 * What happened to the stream.
	 */
	public enum State {
		/**
		 * PARSING_ERROR is reported separately from DISCONNECTED.
		 */
		CONNECTED, DISCONNECTED, PARSING_ERROR
	}

	private PacketStream source;

	private State state;

	private String message;

	public StreamStateEvent(PacketStream source, State state, String message) {
		this.source = source;
		this.state = state;
		// The message may carry the detail of the change.
		this.message = message;
	}

	public State getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}
}
