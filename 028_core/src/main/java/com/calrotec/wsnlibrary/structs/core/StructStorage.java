/*
 * Looks up stored command structures by name, lists all of them, and parses a ByteBuffer into a
 * NamedBlock.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableBlock;

import java.nio.ByteBuffer;
import java.util.Collection;

public interface StructStorage
{
    Block getCommand(String name);
    Block getCommandWithoutClone(String name);
    Collection<? extends SerializableBlock> getCommandCollection();
    NamedBlock parseByteBuffer(ByteBuffer buffer);
}
