/*
 * Binds the WSN demo stream to a concrete Connection through that connection's default monitor.
 * setConnection registers the stream on the monitor as both state listener and data listener.
 * Received bytes therefore flow into processData, and a monitor disconnect becomes a DISCONNECTED
 * stream event. connect, disconnect and write act on the monitor and wrap IOException in
 * ProtocolException.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionStateEvent;
import com.calrotec.wsnlibrary.connection.ConnectionStateListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.protocol.Packet;
import com.calrotec.wsnlibrary.protocol.ProtocolException;
import com.calrotec.wsnlibrary.protocol.StreamStateEvent;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DefaultWSNDemoXMLStream extends WSNDemoXMLStream implements ConnectionStateListener {

	MonitoringConnection connection;
	
	public DefaultWSNDemoXMLStream(ValueRegistry valueRegistry, FactoryRegistry factoryRegistry, String folder) {
	    super(valueRegistry, factoryRegistry, folder);
	}
	
	public Connection getConnection() {
		return connection.getConnection();
	}
	
	public MonitoringConnection getConnectionMonitor() {
		return connection;
	}

	public void setConnection(Connection connection) {
		// Passing null clears the monitor; after that isConnected returns false and write does
		// nothing.
		this.connection = connection != null ? connection.getDefaultMonitor() : null;
		if (connection != null) {
			this.connection.addConnectionStateListener(this);
			this.connection.addDataListener(this);
		}
	}

	@Override
	public void connectionStateChanged(ConnectionStateEvent event) {
		if (event.getState() == ConnectionStateEvent.State.Disconnected)
			notifyStateListeners(StreamStateEvent.State.DISCONNECTED, event.getMessage());
	}
	
	@Override
	public void connect() {
		// When the monitor is already open nothing happens and no CONNECTED event is sent.
		if (!isConnected())
		    try {
		    	connection.open();
				notifyStateListeners(StreamStateEvent.State.CONNECTED, "Connected " + connection.toString());
			} catch (IOException e) {
				// Listeners learn of the failure before the wrapped exception reaches the caller.
				notifyStateListeners(StreamStateEvent.State.DISCONNECTED, "Connect fail:" + e.getMessage());
				throw new ProtocolException(e);
			}
	}

	@Override
	public void disconnect() {
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
			throw new ProtocolException(e);
		}
		// This is reached only if close succeeds or there is no monitor; a failing close throws
		// before any event is sent.
		notifyStateListeners(StreamStateEvent.State.DISCONNECTED, "Disconnected " + connection);
	}

	@Override
	public boolean isConnected() {
		if (connection != null)
			return connection.isOpen();
		else
			return false;
	}

	@Override
	public void write(Packet packet) {
		if (connection != null) {
			try {
				// The packet is first encoded to struct bytes by createData and then wrapped in a
				// BSC frame with escaping and checksum.
				connection.write(ByteBuffer.wrap(BSCFrameFormer.formBSCFrame(createData(packet))));
			} catch (IOException e) {
				throw new ProtocolException(e);
			}
		}
	}

}
