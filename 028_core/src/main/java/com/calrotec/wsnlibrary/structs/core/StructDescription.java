/*
 * Pairs a name with a parsed NamedBlock, set once in the constructor and only read afterwards.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;

public class StructDescription
{
    private String name;
    private NamedBlock block;

    public StructDescription(String name, NamedBlock block)
    {
        this.name = name;
        this.block = block;
    }

    public String getName()
    {
        return name;
    }
    
    public NamedBlock getBlock()
    {
        return block;
    }
}
