/*
 * Callback that receives each connection state change as an event.
 */
package com.calrotec.wsnlibrary.connection;

public interface ConnectionStateListener {

	public abstract void connectionStateChanged(ConnectionStateEvent e);
	
}
