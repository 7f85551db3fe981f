package com.calrotec.wsnlibrary.core.values;

/**
 * Marker for demo values.
 */
public interface DemoValue {
}
