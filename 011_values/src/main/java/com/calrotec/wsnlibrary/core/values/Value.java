/*
 * Declares the common contract for typed values that parse text, format themselves, compare and
 * serialize to byte buffers.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public interface Value extends Cloneable {

	void fireValue();

	int compareTo(Value o);

	int readFromByteBuffer(ByteBuffer bb);

	void writeToByteBuffer(ByteBuffer bb);

	String toString();

	String toString(String format);

	String getType();

	int getSize();

	Object clone();

	void setValue(String newValue);

}
