/*
 * Name-to-value store that variable nodes read when they are evaluated.
 */
package com.calrotec.wsnlibrary.mathparser;

public interface MathVarStorage {

	public void setVarValue(String var, float value);

	public float getVarValue(String var);

}
