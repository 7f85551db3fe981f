/*
 * Stores variable values in a HashMap keyed by name, and setting a name again overwrites its
 * value.
 */
package com.calrotec.wsnlibrary.mathparser;

import java.util.HashMap;

public class BasicMathVarStorage implements MathVarStorage {

	private HashMap<String, Float> varStorage = new HashMap<String, Float>();

	@Override
	public void setVarValue(String var, float value) {
		varStorage.put(var, value);
	}

	@Override
	public float getVarValue(String var) {
		// Reading a name that was never set unboxes null and throws NullPointerException.
		return varStorage.get(var);
	}

}
