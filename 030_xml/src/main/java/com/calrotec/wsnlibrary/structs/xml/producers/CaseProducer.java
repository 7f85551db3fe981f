/*
 * Produces one case of a switch. The case's value attribute is kept as text and converted by the
 * parent producer, which is cast to SwitchProducer. Child elements come from the block base class.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.CaseBlock;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class CaseProducer extends AbstractBlockProducer<CaseBlock> {

	public static final String TYPE = "case";
	private String value;

	public CaseProducer(ValueRegistry registry, FactoryRegistry factory,
			Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	protected CaseBlock constructElement() {
		return new CaseBlock();
	}
	
	@Override
	public CaseBlock getElement(Block parent) {
		CaseBlock block = super.getElement(parent);
		// The parent must be a SwitchProducer or this cast throws ClassCastException; the parent
		// converts the text using the switch field's type.
		block.setValue(((SwitchProducer)getParent()).getFieldValue(value));
		// Children are added after the value is set.
		initChilds(block);
		return block;
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() == 1) {
			this.value = attributes.getValue("value");
		}
	}
	
	@Override
	public String getElementType() {
		return TYPE;
	}

}
