package com.calrotec.wsnlibrary.protocol;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;

import java.util.Properties;

/**
 * Creates packet streams of one protocol type; registered as a service with the "ProtocolType"
 * property.
 */
public interface ProtocolFactory {

	/**
	 * The properties configure the stream this call creates.
	 */
	public PacketStream createProtocol(ValueRegistry valueRegistry, Properties properties);

	public String getType();

}
