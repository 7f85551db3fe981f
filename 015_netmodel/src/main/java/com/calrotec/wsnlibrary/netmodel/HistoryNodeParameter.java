/*
 * Keeps a bounded list of timestamped values, newest last, and recomputes numeric min and max
 * after every set. setValue and getValue lock the list; the min and max getters return clones made
 * by the last recomputation.
 */
package com.calrotec.wsnlibrary.netmodel;

import com.calrotec.wsnlibrary.core.values.NumberValue;
import com.calrotec.wsnlibrary.core.values.Value;

import java.util.ArrayList;

/*
 * Node parameter with history values
 */
public class HistoryNodeParameter extends AbstractNodeParameter{
	
	private ArrayList<HistoryValue> values = null;
	
	private int historyLength = 10;
	
	private Value minValue = null;
	private Value maxValue = null;
	
	public HistoryNodeParameter(String name, int historyLength) {
		super(name);
		this.historyLength = historyLength;
		values = new ArrayList<HistoryValue>(historyLength);
	}

	@Override
	public Value getValue() {
		synchronized (values)
		{
			if (values.size() > 0)
				return values.get(values.size()-1).getValue();
			return null;
		}
	}

	@Override
	public void setValue(Value value, long time) {
		
		synchronized (values) {
			// Once full, the oldest entry is dropped first; with length 10 the eleventh set
			// removes index 0 so size stays 10.
			if (values.size() >= historyLength)
				values.remove(0);
			values.add(values.size(), new HistoryValue(value, time));
		
			// This runs inside the lock, so a concurrent setValue cannot change the list while min
			// and max are rescanned.
			calcMinMax();
		}
	}
	
	private void calcMinMax()
	{
		// Min and max are tracked only when the oldest entry is a NumberValue; otherwise both
		// become null.
		if (values.size() > 0 && values.get(0).getValue() instanceof NumberValue)
		{
			minValue = values.get(0).getValue();
			maxValue = values.get(0).getValue();
			// Null entries are skipped; e.g. values 3, 7, 1 start both at 3, then raise max to 7
			// and lower min to 1.
			for (int i = 0; i < values.size(); i++)
			{
				Value value = values.get(i).getValue();
				if (value == null)
					continue;
				if (value.compareTo(maxValue) > 0)
					maxValue = value;
				else if (value.compareTo(minValue) < 0)
					minValue = value;
			}
			
			minValue = (Value) minValue.clone();
			maxValue = (Value) maxValue.clone();
		}
		else
		{
			minValue = null;
			maxValue = null;
		}
	}
	
	public HistoryValue getValue(int index)
	{
		return values.get(index);
	}
	
	public int getValuesCount()
	{
		return values.size();
	}
	
	public Value getMinValue()
	{
		return minValue;
	}
	
	public Value getMaxValue()
	{
		return maxValue;
	}
	
	public HistoryValue getHistoryValue()
	{
		// Throws IndexOutOfBoundsException when the history is empty.
		return getValue(getValuesCount() - 1);
	}

}
