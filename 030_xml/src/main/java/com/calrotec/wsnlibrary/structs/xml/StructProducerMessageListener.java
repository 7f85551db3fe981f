/*
 * Callback that receives StructProducerMessageEvent notices about fields.
 */
package com.calrotec.wsnlibrary.structs.xml;

public interface StructProducerMessageListener {
	public void fieldMessageOccurred(StructProducerMessageEvent e);
}
