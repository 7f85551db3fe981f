package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Field with minimum and maximum values; both start null.
 */
public class RangeField extends BasicField {
	private Value minValue;
	private Value maxValue;
	
	public RangeField(String name) {
		super(name);
	}
	public RangeField(RangeField element) {
		super(element);
		// Unset limits stay null in the copy; set limits
		// are cloned, so the copy holds its own instances.
		this.minValue = element.minValue == null ? null : (Value) element.minValue.clone();
		this.maxValue = element.maxValue == null ? null : (Value) element.maxValue.clone();
	}

    @Override
    public Object clone() {
        return new RangeField(this);
    }
	/**
	 * @return the maxValue
	 */
	public Value getMaxValue() {
		return maxValue;
	}
	/**
	 * @return the minValue
	 */
	public Value getMinValue() {
		return minValue;
	}
	/**
	 * @param maxValue the maxValue to set
	 */
	public void setMaxValue(Value maxValue) {
		// The setters store the given instances without cloning.
		this.maxValue = maxValue;
	}
	/**
	 * @param minValue the minValue to set
	 */
	public void setMinValue(Value minValue) {
		this.minValue = minValue;
	}

	
}
