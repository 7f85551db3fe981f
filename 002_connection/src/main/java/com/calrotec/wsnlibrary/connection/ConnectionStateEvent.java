package com.calrotec.wsnlibrary.connection;

/**
 * Tells a {@link ConnectionStateListener} that a connection was opened, closed, or moved data.
 */
public class ConnectionStateEvent {

	/**
	 * What happened to the connection.
	 */
	public enum State {
		/**
		 * All four states reach listeners through one callback, so a listener tracking only open
		 * state must ignore the data events.
		 */
		Connected, Disconnected, DataReceived, DataSent
	}

	private Connection source;

	private State state;

	private String message;

	public ConnectionStateEvent(Connection source, State state, String msg) {
		this.source = source;
		this.state = state;
		this.message = msg;
	}

	public State getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}
}
