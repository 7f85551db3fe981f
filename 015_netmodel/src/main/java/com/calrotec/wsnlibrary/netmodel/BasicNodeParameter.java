/*
 * Parameter that keeps only its latest value and the time passed with it, each set overwriting
 * both.
 */
package com.calrotec.wsnlibrary.netmodel;

import com.calrotec.wsnlibrary.core.values.Value;

/*
 * Basic node parameter
 */
public class BasicNodeParameter extends AbstractNodeParameter implements
		NodeParameter {

	private Value value = null;
	/**
	 * Stays 0 until setValue is first called.
	 */
	private long time = 0;

	public BasicNodeParameter(String name) {
		super(name);
	}

	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public void setValue(Value value, long time) {
		this.value = value;
		this.time = time;
	}
	
	public long getTime()
	{
		return time;
	}

}
