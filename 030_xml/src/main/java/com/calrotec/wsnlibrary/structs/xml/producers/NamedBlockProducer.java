/*
 * Block producer with a name; path climbs and searches can stop at it.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

public interface NamedBlockProducer extends BlockProducer, NamedElementProducer {
}
