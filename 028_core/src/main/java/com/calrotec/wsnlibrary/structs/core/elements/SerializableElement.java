package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.structs.core.ParseController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Element that reads and writes itself as bytes.
 */
public interface SerializableElement extends Element {

	/** 
	 * Boolean data type showing if the data was successfully parsed
	 * for element
	 */
	boolean isParsed(ParseController controller);

    /**
     * Read data from specified byte buffer
     *
     * @param byteBuffer byte buffer
     */
    int readFromByteBuffer(ByteBuffer byteBuffer, ParseController controller);

    /**
     * Serialize data to specified byte buffer
     *
     * @param byteBuffer byte buffer
     */
    void writeToByteBuffer(ByteBuffer byteBuffer);

    /**
     * return binary data only size
     */
    public int size();
    
    /**
     * Byte order used when reading and writing.
     */
    public void order(ByteOrder order);

    public ByteOrder order();
}
