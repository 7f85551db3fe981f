package com.calrotec.wsnlibrary.protocol.structs;

import com.calrotec.wsnlibrary.protocol.BasicPacket;
import com.calrotec.wsnlibrary.structs.core.elements.ElementUtils;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;

/**
 * A packet made from a parsed structure block: its parameters are the block's fields in order,
 * named as ElementUtils.collectFields names them ("Block.Field" inside nested named blocks).
 */
public class StructPacket extends BasicPacket {

	public StructPacket(NamedBlock packet) {
		// The empty prefix gives top-level fields bare names; a repeated name keeps its first
		// position with the last value.
		ElementUtils.collectFields(packet, new ElementUtils.FieldCollector() {
			@Override
			public void putField(String name, Field field) {
				addParameter(name, field.getValue());
			}
		}, "");
	}

}
