package com.calrotec.wsnlibrary.protocol;

import com.calrotec.wsnlibrary.core.values.Value;

import java.util.Collection;

/**
 * A received or sent message: named parameter values and the time it was taken.
 */
public interface Packet {

	/**
	 * @return the value of the parameter, or null if the packet has no such parameter
	 */
	public Value getParameter(String name);

	/**
	 * @return the parameter names in packet order
	 */
	public Collection<String> getParameters();

	/**
	 * The time the packet was taken.
	 */
	public long getTime();

}
