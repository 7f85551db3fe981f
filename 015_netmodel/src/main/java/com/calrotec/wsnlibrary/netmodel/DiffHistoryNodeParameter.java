/*
 * History parameter that records a value only when it differs from the newest stored one; null
 * values are ignored.
 */
package com.calrotec.wsnlibrary.netmodel;

import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Node parameter with history, not storing duplicate values
 *
 */
public class DiffHistoryNodeParameter extends HistoryNodeParameter {

	public DiffHistoryNodeParameter(String name, int historyLength) {
		super(name, historyLength);
	}
	
	public void setValue(Value value, long time)
	{
		if (value != null)
		{
			boolean valuesChanged = true;
			// With an empty history the first value is always stored; e.g. setting 1, 1, 2 stores
			// only 1 and 2.
			if (getValuesCount() > 0)
			{
				valuesChanged = !value.equals(getValue(getValuesCount()-1).getValue());
			}
			if (valuesChanged)
				super.setValue(value, time);
		}
	}

}
