/*
 * Pairs a value with the time given with it, forming one entry of a parameter history; it has no
 * setters.
 */
package com.calrotec.wsnlibrary.netmodel;

import com.calrotec.wsnlibrary.core.values.Value;

/*
 * Value with time of set
 */
public class HistoryValue {
	
	private Value value;
	private long time;
	
	public HistoryValue(Value value, long time)
	{
		this.value = value;
		this.time = time;
	}
	
	public Value getValue()
	{
		return value;
	}
	
	public long getTime()
	{
		return time;
	}

}
