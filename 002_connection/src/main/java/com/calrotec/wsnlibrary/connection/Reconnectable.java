package com.calrotec.wsnlibrary.connection;

/**
 * Define object, that could reconnect to smth */
public interface Reconnectable {
	/**
	 * Upper bound on reconnect tries; zero or less means reconnect makes no attempt.
	 */
	int getMaxReconnectCount();
}
