/*
 * Lists serial ports through the gnu.io port enumeration and turns descriptors or colon-separated
 * connection strings into SerialConnection objects. A string is split into fields and accepted by
 * its first token. The remaining fields go into a SerialDescriptor, whose setters translate the
 * text settings, and that descriptor is then wrapped in a connection. The port list is built on
 * first request and cached until refreshed. The string constants are the labels SerialDescriptor
 * uses when parsing and printing settings.
 */
package com.calrotec.wsnlibrary.connection.serial;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;
import com.calrotec.wsnlibrary.connection.ConnectionFactory;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class SerialConnectionFactory implements ConnectionFactory
{
	public static final String HARDWARE_CONTROL_NONE = "None";
	public static final String HARDWARE_CONTROL_XON_XOFF = "Xon/Xoff";
	public static final String HARDWARE_CONTROL_HARDWARE = "Hardware";

	public static final String PARITY_NONE = "None";
	public static final String PARITY_ODD = "Odd";
	public static final String PARITY_EVEN = "Even";
	public static final String PARITY_MARK = "Mark";
	public static final String PARITY_SPACE = "Space";

	private List<SerialDescriptor> avaliablePortList = null;

	private SysLogger logger = SysLogger.getLogger(SerialConnectionFactory.class);

	/**
	 * Builds the list lazily on the first call; later calls return the same cached list until
	 * refreshAvailablePortList replaces it.
	 */
	public List<SerialDescriptor> getAvailablePorts()
	{
		if (avaliablePortList == null) {
			refreshAvailablePortList();
		}
		return avaliablePortList;
	}

	public String getName()
	{
		return "Serial";
	}

	public void refreshAvailablePortList()
	{
		LinkedList<SerialDescriptor> ports = new LinkedList<SerialDescriptor>();

		Enumeration<?> commPorts = CommPortIdentifier.getPortIdentifiers();
		while (commPorts.hasMoreElements())
		{
			CommPortIdentifier portId = (CommPortIdentifier) commPorts.nextElement();
			if (portId.getPortType() == 1)
			{
				ports.add(new SerialDescriptor(portId.getName()));
			}
		}

		// A new list is assigned rather than the old one being cleared, so lists already handed
		// out stay unchanged.
		avaliablePortList = ports;
	}

	@Override
	public SerialConnection createConnection(ConnectionDescriptor entry)
	{
		if (entry instanceof SerialDescriptor)
		{
			return new SerialConnection((SerialDescriptor) entry);
		}
		return null;
	}

	@Override
	public SerialConnection createConnection(String connectionString)
	{
		return createConnection(createDescriptor(connectionString));
	}

	public static String generateConnectionName(Properties props)
	{
		StringBuffer connectionName = new StringBuffer();
		connectionName.append("Serial");
		connectionName.append(":");
		connectionName.append(props.getProperty("port"));
		return connectionName.toString();
	}


	@Override
	public SerialDescriptor createDescriptor(String connectionString)
	{
		SerialDescriptor descriptor = null;
		// Fields are positional: type, port, bitrate, stop bits, parity, flow control; each field
		// is read only when every field before it exists. For "COM:com3:9600:1:None" the port
		// becomes COM3, bitrate 9600, stop bits 1, parity None, and flow control keeps its
		// default. A bitrate that fails to parse is logged, leaves 38400 in place, and the later
		// fields are still applied. An unaccepted type returns null.
		String[] tokens = connectionString.split(":");
		if (isValidType(tokens[0]))
		{
			descriptor = new SerialDescriptor(tokens[1]);

			if (tokens.length > 2) {
				try {
					descriptor.setBitrate(Integer.parseInt(tokens[2]));
				} catch (Exception e) {
					logger.warn("Can't parse bitrate from connection string: " + connectionString, e );
				}

				if (tokens.length > 3) {
					descriptor.setStopBitsString(tokens[3]);

					if (tokens.length > 4) {
						descriptor.setParityString(tokens[4]);

						if (tokens.length > 5) {
							descriptor.setHWControlString(tokens[5]);
						}
					}
				}
			}
		}
		return descriptor;
	}


	/**
	 * The comparison ignores case, so "serial", "SERIAL" and "com" are all accepted.
	 */
	public boolean isValidType(String type)
	{
		String name = "Serial";
		return name.toLowerCase().equals(type.toLowerCase())
			|| "com".equals(type.toLowerCase());
	}

}
