/*
 * Turns raw connection bytes into packets and packets into struct bytes, using structures loaded
 * from an XML folder. Incoming bytes arrive through processData and pass through the
 * BSCFrameFormer. Each complete frame comes back in frameFormed, is parsed by the struct storage
 * and handed as a WSNDemoPacket to every packet listener. Framing and parse errors become
 * PARSING_ERROR state events. The object serves as its own input and output stream, and the
 * connection methods are left to subclasses.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.protocol.InputPacketStream;
import com.calrotec.wsnlibrary.protocol.OutputPacketStream;
import com.calrotec.wsnlibrary.protocol.Packet;
import com.calrotec.wsnlibrary.protocol.PacketListener;
import com.calrotec.wsnlibrary.protocol.PacketStream;
import com.calrotec.wsnlibrary.protocol.StreamStateEvent;
import com.calrotec.wsnlibrary.protocol.StreamStateListener;
import com.calrotec.wsnlibrary.structs.core.StructStorage;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.core.elements.ElementUtils;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.Struct;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.LoadableXMLIndexedStructStorage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public abstract class WSNDemoXMLStream implements PacketStream, FrameListener, DataListener, InputPacketStream, OutputPacketStream {

    public static final String MESSAGE_TYPE_PARAMETER = "MessageType";
    public static final String COMMAND_NAME_PARAMETER = "CommandName";

    /**
     * Guarded by its own lock in add, remove and notify.
     */
    private LinkedList<StreamStateListener> streamListeners;
    private StructStorage structStorage;
    private BSCFrameFormer frameFormer;
    /**
     * Byte order used to parse incoming frames.
     */
    private ByteOrder byteOrder;
    private LinkedList<PacketListener> listeners;
    private String folder;

    public WSNDemoXMLStream(ValueRegistry valueRegistry, FactoryRegistry factoryRegistry, String folder) {
    	byteOrder = ByteOrder.LITTLE_ENDIAN;
        listeners = new LinkedList<PacketListener>();
        // Structures are loaded from the folder during construction, with the element at path {0}
        // as index field and index offset 0.
        structStorage = new LoadableXMLIndexedStructStorage(valueRegistry, factoryRegistry);
		((LoadableXMLIndexedStructStorage)structStorage).setIndexField(new ElementPath(new int[]{0}));
        ((LoadableXMLIndexedStructStorage)structStorage).setIndexOffset(0);
        ((LoadableXMLIndexedStructStorage)structStorage).loadFromFolder(folder);
        streamListeners = new LinkedList<StreamStateListener>();
        // The former reports back to this object, so frames and errors come back through
        // frameFormed and processError.
        frameFormer = new BSCFrameFormer();
        frameFormer.setFrameListener(this);

        this.folder = folder;
    }
    
	public byte[] createData(final Packet packet) {
		// Returns null when the packet has no CommandName parameter or the storage knows no
		// command of that name.
		Value commandValue = packet.getParameter(COMMAND_NAME_PARAMETER);
		if (commandValue != null) {
			Struct structToSend = (Struct) structStorage.getCommand(commandValue.toString());
			if (structToSend != null) {
				// Fill the structure fields from the packet parameters of the same name.
				ElementUtils.collectFields(structToSend, 
						new ElementUtils.FieldCollector() {
							@Override
							public void putField(String name, Field field) {
								// Fields with no parameter of the same name keep whatever value
								// the struct already holds.
								Value value = packet.getParameter(field.getName());
								if (value != null)
									field.setValue(value.toString());
							}
						}, "");
								
				// The array has exactly the struct's size and is written in little-endian order.
				byte[] data = new byte[structToSend.size()];
		        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		        structToSend.writeToByteBuffer(byteBuffer);
				
				return data;
			}
		}
		
		return null;
	}

	public String getFolder() {
		return folder;
	}

	public void addStreamStateListener(StreamStateListener listener) {
		synchronized (streamListeners) {
			streamListeners.add(listener);
		}
	}

	protected void notifyStateListeners(StreamStateEvent.State state, String message) {
		// One event object is shared by all listeners. They are called while the lock is held, so
		// registration from other threads waits until notification ends.
		StreamStateEvent event = new StreamStateEvent(this, state, message);
		synchronized (streamListeners) {
			for (StreamStateListener listener : streamListeners) {
				listener.streamStateChanged(event);
			}
		}
	}

	public void removeStreamStateListener(StreamStateListener listener) {
		synchronized (streamListeners) {
			streamListeners.remove(listener);
		}
	}

	@Override
	public void processError(String message) {
		// Framing errors from the former and parse failures from frameFormed both arrive here as
		// PARSING_ERROR events.
		notifyStateListeners(StreamStateEvent.State.PARSING_ERROR, "Parsing error " + message);
	}

	@Override
	public InputPacketStream getInputStream() {
		return this;
	}

	@Override
	public OutputPacketStream getOutputStream() {
		return this;
	}
	
	/**
	 * Can be overridden to supply another packet time source.
	 * @return Time of a packet.
	 */
	protected long getPacketTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void frameFormed(byte[] data) {
		// The buffer shares the frame array and reads it in the stream's byte order.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(byteOrder);
		buffer.rewind();
		// Null means no loaded structure matched the frame.
		NamedBlock structData = structStorage.parseByteBuffer(buffer);
		if (structData != null) {
			WSNDemoPacket packet = new WSNDemoPacket(structData);
			// The time is stamped when parsing finishes, through the overridable getPacketTime.
			packet.setTime(getPacketTime());
			synchronized (listeners) {
				for (PacketListener listener : listeners) {
					listener.processPacket(packet);
				}
			}
		} else {
			// Example: frame bytes {0x01, 0xAB} give "01 AB " in the error message.
			StringBuffer hexData = new StringBuffer(data.length);
			for (int ind = 0; ind < data.length; ind++) {
				hexData.append(String.format("%02X ", data[ind]));
			}
			processError("Can't parse buffer " + hexData.toString());
		}
	}

	@Override
	public void addPacketListener(PacketListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void removePacketListener(PacketListener listener) {
		// This is synchronized, like addPacketListener and the dispatch loop.
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public void processData(ByteBuffer data) {
		// The former keeps its state between calls, so buffers must be passed in the order they
		// were received.
		frameFormer.processData(data);
	}

}
