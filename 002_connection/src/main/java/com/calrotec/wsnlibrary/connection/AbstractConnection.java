/*
 * Base for connections that hold a descriptor, a connected flag and a list of state listeners. The
 * name and the connection string both come from the descriptor. Subclasses report changes through
 * the protected notify methods, which build a fresh event for each listener and call it on the
 * caller's thread.
 */
package com.calrotec.wsnlibrary.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractConnection<T extends ConnectionDescriptor>
	implements Connection {

	/**
	 * Returned by isConnected and changed only by subclasses.
	 */
	protected boolean state = false;
	/**
	 * The copy-on-write list lets listeners be added or removed while a notification loop
	 * iterates; duplicates are kept, and each copy gets its own callback.
	 */
	private final List<ConnectionStateListener> stateListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
	protected T descriptor;
	
	protected AbstractConnection(){ }
	
	public AbstractConnection(T descriptor) {
		this.descriptor = descriptor;
	}
	/**
	 * Returns name of connection
	 * @return name of connection
	 */
	public String getName(){
		return getDescriptor().toString();
	}
	public String getConnectionString(){
		return getDescriptor().getConnectionString();
	}
	
	protected void notifyConnectionStateChanged(
			ConnectionStateEvent.State state, String msg) {

		for (ConnectionStateListener l : stateListeners) {
			l.connectionStateChanged(new ConnectionStateEvent(this, state, msg));
		}
	}
	
	protected void notifyDataReceived(int size){
		notifyConnectionStateChanged(
				ConnectionStateEvent.State.DataReceived, "Data received");	
	}
	protected void notifyDataSent(int size){
		notifyConnectionStateChanged(
				ConnectionStateEvent.State.DataSent, "Data sent");
	}

	public boolean isConnected() {
		return state;
	}


	@Override
	public void addConnectionStateListener(
			ConnectionStateListener connectionStateListener) {
		stateListeners.add(connectionStateListener);
	}
	@Override
	public void removeConnectionStateListener(
			ConnectionStateListener connectionStateListener) {
		stateListeners.remove(connectionStateListener);
	}
	@Override
	public MonitoringConnection getDefaultMonitor() {
		// Each call builds a new monitor around this connection, and that monitor starts reading
		// at once if the connection is open.
		return new MonitoringConnectionImpl(this);
	}
	@Override
	public T getDescriptor() {
		return descriptor;
	}

}
