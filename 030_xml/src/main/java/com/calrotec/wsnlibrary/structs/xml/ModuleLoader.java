/*
 * Supplies the block producer with a given name from a given module file.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.structs.xml.producers.BlockProducer;

public interface ModuleLoader {
	public BlockProducer getBlockProducer(String file, String name);
}
