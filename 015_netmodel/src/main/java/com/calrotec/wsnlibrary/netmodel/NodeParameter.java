/*
 * Contract for a named value that is set together with a time.
 */
package com.calrotec.wsnlibrary.netmodel;

import com.calrotec.wsnlibrary.core.values.Value;

/*
 * Node parameter interface
 */
public interface NodeParameter {
	
	public Value getValue();
	
	public String getName();
	
	public void setValue(Value value, long time);
}
