/*
 * Packet whose parameters sit in an insertion-ordered map; callers add them one by one and set the
 * time separately, which stays 0 until setTime.
 */
package com.calrotec.wsnlibrary.protocol;

import com.calrotec.wsnlibrary.core.values.Value;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A packet built parameter by parameter; the parameters keep the order they were added in.
 */
public class BasicPacket implements Packet {

	private LinkedHashMap<String, Value> parameters;
	private long time;

	public BasicPacket() {
		parameters = new LinkedHashMap<String, Value>();
	}

	public void addParameter(String name, Value value) {
		// Adding an existing name replaces its value but keeps its first position.
		parameters.put(name, value);
	}

	@Override
	public Value getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Collection<String> getParameters() {
		return parameters.keySet();
	}

	@Override
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
