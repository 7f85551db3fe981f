/*
 * Checks the netmodel rules through their public calls. DefaultNodeParameterProducer turns each
 * stored kind into a parameter class, and the two history parameters keep bounded histories with
 * different rules for what gets stored. NodeParameterFormatter uses a per-name format or falls
 * back to the value's own text. Every number is built by value(), so all values are UShortValue.
 */
package com.calrotec.wsnlibrary.netmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.core.values.UShortValue;
import com.calrotec.wsnlibrary.core.values.Value;

import org.junit.Test;

/**
 * The parameter kinds the node preferences choose (Never, Each next, Each changed), their history
 * and the formatter the views paint values with.
 */
public class NetModelRulesTest {

	/**
	 * Each call gives a new object, so the assertions rest on equals and never on identity.
	 */
	private static Value value(long v) {
		UShortValue value = new UShortValue();
		value.setLongValue(v);
		return value;
	}

	@Test
	public void producerMapsStoreModesToParameterKinds() {
		DefaultNodeParameterProducer producer = new DefaultNodeParameterProducer();
		producer.setParameterType("LQI", NodeParameterType.AnalogHistory);
		producer.setParameterType("ShortAddress", NodeParameterType.DigitalHistory);
		producer.setParameterType("FullAddress", NodeParameterType.Analog);

		// AnalogHistory gives HistoryNodeParameter, DigitalHistory gives DiffHistoryNodeParameter,
		// and Analog gives BasicNodeParameter.
		assertEquals(HistoryNodeParameter.class, producer.createParameter("LQI").getClass());
		assertEquals(DiffHistoryNodeParameter.class, producer.createParameter("ShortAddress").getClass());
		assertEquals(BasicNodeParameter.class, producer.createParameter("FullAddress").getClass());
		// unknown names keep only the last value
		NodeParameter unknown = producer.createParameter("Other");
		assertEquals(BasicNodeParameter.class, unknown.getClass());
		assertEquals("Other", unknown.getName());
	}

	@Test
	public void eachNextKeepsTheLastTenValuesWithMinAndMax() {
		// The anonymous subclass's instance initializer sets the kind before createParameter runs
		// on it.
		HistoryNodeParameter parameter = (HistoryNodeParameter) new DefaultNodeParameterProducer() {
			{
				setParameterType("Light", NodeParameterType.AnalogHistory);
			}
		}.createParameter("Light");
		assertNull(parameter.getValue());
		// Twelve values at times 100 to 111 go into a history of ten. The first two (times 100 and
		// 101) drop out, leaving 9, 1, 7, 7, 7, 3, 8, 2, 6, 6, so the minimum is 1 and the maximum
		// 9.
		long[] values = { 5, 5, 9, 1, 7, 7, 7, 3, 8, 2, 6, 6 };
		for (int i = 0; i < values.length; i++)
			parameter.setValue(value(values[i]), 100 + i);

		assertEquals(10, parameter.getValuesCount());
		// the two oldest values are gone
		assertEquals(102, parameter.getValue(0).getTime());
		// getValue() is the newest value, 6, and getHistoryValue() carries its time, 111.
		assertEquals(value(6), parameter.getValue());
		assertEquals(111, parameter.getHistoryValue().getTime());
		assertEquals(value(1), parameter.getMinValue());
		assertEquals(value(9), parameter.getMaxValue());
		// min and max are copies, not the stored values
		assertTrue(parameter.getMinValue() != parameter.getValue(1).getValue());
	}

	@Test
	public void eachChangedStoresOnlyChangesAndIgnoresNull() {
		// Capacity 3. Trace: 1@10 is stored, 1@20 is equal and skipped, null@30 is ignored, 2@40
		// is stored, 2@50 is skipped, 1@60 and 3@70 are stored. Four entries exceed three, so 1@10
		// drops and times 40, 60, 70 remain.
		DiffHistoryNodeParameter parameter = new DiffHistoryNodeParameter("ShortAddress", 3);
		parameter.setValue(value(1), 10);
		parameter.setValue(value(1), 20);
		parameter.setValue(null, 30);
		parameter.setValue(value(2), 40);
		parameter.setValue(value(2), 50);
		parameter.setValue(value(1), 60);
		parameter.setValue(value(3), 70);

		assertEquals(3, parameter.getValuesCount());
		assertEquals(40, parameter.getValue(0).getTime());
		assertEquals(60, parameter.getValue(1).getTime());
		assertEquals(value(3), parameter.getValue());
	}

	@Test
	public void formatterUsesTheFormatOfTheParameterOrTheValueText() {
		NodeParameterFormatter formatter = new NodeParameterFormatter();
		// 513 is 0x0201. With "%d lx" it prints as decimal with a unit, and with no format it
		// falls back to the value's text. A second putFormat replaces the first, so "%X" gives
		// 201.
		formatter.putFormat("Light", "%d lx");
		assertEquals("513 lx", formatter.formatValue("Light", value(513)));
		assertEquals("0x0201", formatter.formatValue("ShortAddress", value(513)));
		assertNull(formatter.getFormat("ShortAddress"));
		formatter.putFormat("Light", "%X");
		assertEquals("201", formatter.formatValue("Light", value(513)));
	}
}
