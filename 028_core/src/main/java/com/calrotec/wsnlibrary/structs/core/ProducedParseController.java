/*
 * Builds a simplified copy of the structure while it is being parsed. Starting a visible
 * BitfieldStruct, Array or named NamedBlock pushes a TreeBlock that pairs the parser block with a
 * fresh simple block. Finishing that block pops back to its entry and attaches the simple block to
 * the new top if it has children. Finished Fields are copied into the current top. The first named
 * plain block becomes the root that getBlock returns, so clear must be called before each parse to
 * reset the stack and the root.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.elements.Array;
import com.calrotec.wsnlibrary.structs.core.elements.BitfieldStruct;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.simple.ProducedFieldWithAlias;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleArray;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleBlock;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleBlockField;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleField;

import java.util.LinkedList;

public class ProducedParseController extends ParseControllerImpl
{
    /**
     * Pairs a parser block with the simple block built for it; the constructor copies the parser
     * block's name onto the simple block.
     */
    private class TreeBlock
    {
        NamedBlock parserBlock;
        SimpleBlock simpleBlock;
    
        public TreeBlock(NamedBlock parserBlock, SimpleBlock simpleBlock)
        {
            this.parserBlock = parserBlock;
            this.simpleBlock = simpleBlock;
            this.simpleBlock.setName(parserBlock.getName());
        }
        
        public SimpleBlock getSimpleBlock()
        {
            return simpleBlock;
        }
        
        public NamedBlock getParserBlock()
        {
            return parserBlock;
        }
    }
    
    /**
     * Stack of open blocks, innermost last.
     */
    private LinkedList<TreeBlock> blockTree = new LinkedList<>();
    /**
     * First plain named block opened since clear; Arrays and bitfields never become the root.
     */
    private SimpleBlock rootBlock;
    
    // debug
    private boolean debug = false;
    /**
     * Used only when debug is set: tab gains one space per opened block and loses one per closed
     * block to indent standard output.
     */
    private String tab = "";
    
    @Override
    public void parsingStarted(Element element)
    {
        super.parsingStarted(element);
        
        // Hidden elements and everything under them are left out of the produced tree, but the
        // base class still records them.
        if (element.isHidden())
            return;
        
        if (element instanceof BitfieldStruct)
        {
            if (debug)
            {
                System.out.println(tab+"bit " + ((NamedBlock) element).getName());
                tab += " ";
            }
            blockTree.add(new TreeBlock((NamedBlock) element, new SimpleBlockField()));
        }
        else 
            if (element instanceof Array)
            {
                if (debug)
                {
                    System.out.println(tab+"arr");
                    tab += " ";
                }
                blockTree.add(new TreeBlock((NamedBlock) element, new SimpleArray()));
            }
            else
                if (element instanceof NamedBlock && ((NamedBlock) element).getName() != null)
                {
                    if (debug)
                    {
                        System.out.println(tab+"blk " + ((NamedBlock) element).getName());
                        tab += " ";
                    }
                    
                    SimpleBlock block = new SimpleBlock();
                    
                    if (rootBlock == null)
                        rootBlock = block;
                    
                    blockTree.add(new TreeBlock((NamedBlock) element, block));
                }
    }
    
    private TreeBlock getBlock(Element element)
    {
        TreeBlock block;
        
        do
        {
            // Pops until it reaches the entry for element, discarding any entries left open above
            // it unattached. For example, with stack A,B,C, finishing B pops C and then returns B,
            // leaving A.
            block = blockTree.removeLast();
        }
        while (blockTree.size() > 0 && element != block.getParserBlock());
        
        return block;
    }
    
    @Override
    public int parsingFinished(Element element)
    {
        if (element.isHidden())
            return super.parsingFinished(element);
        
        if (element instanceof NamedBlock 
                && ((NamedBlock) element).getName() != null)
        {
            if (debug)
            {
                tab = tab.substring(0, tab.length() - 1);
                System.out.println(tab+"---");
            }
            TreeBlock block = getBlock(element);

            // The outermost block has no parent left on the stack, so it is not attached anywhere
            // and stays reachable only as rootBlock. The test counts only child elements, so a
            // bitfield's own value does not make it attachable.
            if (block.getSimpleBlock().getElements().size() > 0 && blockTree.size() > 0)
            {
                // attach the non-empty finished block to its parent
                blockTree.getLast().getSimpleBlock().addElement(block.getSimpleBlock());
            }
            
            if (element instanceof BitfieldStruct)
                fillField((BitfieldStruct) element, (ProducedFieldWithAlias) block.getSimpleBlock());
        }
        else
            if (element instanceof Field)
            {
                if (debug)
                    System.out.println(tab+"field " + ((Field<?>) element).getName() + " " + ((Field<?>) element).getValue());
                
                // Requires an open block, because getLast on an empty stack throws
                // NoSuchElementException.
                SimpleField fasimpleField = new SimpleField(((Field<?>) element).getName());
                
                fillField((Field<?>) element, fasimpleField);
                
                blockTree.getLast().getSimpleBlock().addElement(fasimpleField);
            }
        
        return super.parsingFinished(element);
    }
    
    private void fillField(Field<?> element, ProducedFieldWithAlias field)
    {
        // A null value leaves the simple field unset. Otherwise a clone of the value is stored
        // instead of the parser's own instance, and alias text is copied only for a
        // FieldWithValueAlias.
        if (element.getValue() != null)
        {
            field.setValue((Value) element.getValue().clone());
            if (element instanceof FieldWithValueAlias)
                field.setStringValue(((FieldWithValueAlias) element).getStringValue());
        }
    }
    
    @Override
    public void clear()
    {
        // Reset before each parse; otherwise blocks left from an earlier run stay on the stack and
        // the old root is kept.
        blockTree.clear();
        rootBlock = null;
        super.clear();
    }
    
    public SimpleBlock getBlock()
    {
        return rootBlock;
    }
}
