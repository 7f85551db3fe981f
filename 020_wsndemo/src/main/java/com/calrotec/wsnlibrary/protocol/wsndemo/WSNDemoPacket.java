/*
 * Wraps a parsed named block as a packet; its behaviour comes from StructPacket.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.protocol.structs.StructPacket;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;

public class WSNDemoPacket extends StructPacket {

	public WSNDemoPacket(NamedBlock packet) {
		super(packet);
	}

}
