/*
 * Condition producer holding nested conditions, walked when field references are renamed.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import java.util.List;

public interface LogicBlockProducer extends LogicProducer {
    List<LogicProducer> getLogicProducers();
}
