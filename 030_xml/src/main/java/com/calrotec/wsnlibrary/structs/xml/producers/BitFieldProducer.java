/*
 * Produces bitfield structs: one value of the declared type (default "uint8") holds the bits, and
 * nested "value" and "list" children each become a masked field producer. The child producer is
 * chosen by name at depth 2, gets every deeper event, and is stored when depth returns to 1.
 * getElement creates the struct's value and then adds each stored child's element in order.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.BitfieldStruct;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class BitFieldProducer extends
		AbstractNamedElementProducer<BitfieldStruct> implements
		NamedBlockProducer {

	public static final String TYPE = "bitfield";
	private ElementProducer producer;
	private String type;

	/**
	 * Completed child producers in document order; their parent is never set here.
	 */
	private List<ElementProducer> complete = new LinkedList<ElementProducer>();

	public BitFieldProducer(ValueRegistry registry, FactoryRegistry factory,
			Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	public void endElement(String name) {
		super.endElement(name);
		if (getLevel() == 1) {
			complete.add(producer);
		} else if (getLevel() > 1) {
			producer.endElement(name);
		}
	}

	@Override
	protected BitfieldStruct constructElement() {
		return new BitfieldStruct();
	}
	
	@Override
	public BitfieldStruct getElement(Block parent) {
		BitfieldStruct struct = super.getElement(parent);
		struct.setValue(getRegistry().createValue(type));			
		for (ElementProducer prod : complete) {
			// Child elements are built with the struct's own parent block, not the struct, as
			// their parent.
			struct.addElement(prod.getElement(parent));
		}
		return struct;
	}

	@Override
	public void setValue(String value) {
		if (getLevel() > 1) {
			producer.setValue(value);
		}
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);

		if (getLevel() == 1) {
			if (attributes.getValue("type") != null) {
				type = attributes.getValue("type");
			} else {
				type = "uint8";
			}
		} else if (getLevel() == 2) {
			// Child producers are created directly rather than through the factory, so only these
			// two child names are given a producer.
			if (BasicFieldProducer.TYPE.equals(name)) {
				producer = new MaskBasicFieldProducer(getRegistry(),
						getFactory(), getProperties());
			} else if ("list".equals(name)) {
				producer = new MaskListFieldProducer(getRegistry(),
						getFactory(), getProperties());
			}
			producer.startElement(name, attributes);
		} else if (getLevel() > 2) {
			producer.startElement(name, attributes);
		}
	}

	@Override
	public String getElementType() {
		return TYPE;
	}

	@Override
	public List<ElementProducer> getChilds() {
		return complete;
	}
}
