/*
 * Renders a NamedBlock tree as one line of text. A block becomes name{...}, an Array becomes
 * name[...], a field becomes name=value, and siblings are separated by commas. serialize replaces
 * a shared StringBuffer and the private helpers recurse into it, so the method is synchronized to
 * keep concurrent calls from mixing their output.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.Array;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.ListField;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;

import java.util.Collection;

public class NamedBlockStringSerializer 
{
    /**
     * Output under construction, replaced at the start of each serialize call and appended to by
     * every helper.
     */
    private StringBuffer stringBuffer;

    public synchronized String serialize(NamedBlock block)
    {
        stringBuffer = new StringBuffer();
        
        convertNamedBlock(block);
        
        return stringBuffer.toString();
    }
    
    private void convertNamedBlock(NamedBlock block)
    {
        stringBuffer.append(block.getName());
        // For example, an Array a holding fields with values 1 and 2 gives a[1,2], and a block b
        // with field x of value 3 gives b{x=3}.
        if (block instanceof Array)
        {
            stringBuffer.append("[");
            appendArrayElements(block.getElements());
            stringBuffer.append("]");
        }
        else
        {
            stringBuffer.append("{");
            appendElements(block.getElements());
            stringBuffer.append("}");
        }
    }
    
    /**
     * Array items are written without names: a NamedBlock item becomes {its fields} and a Field
     * item becomes just its value. The comma is written before the type check, so it is written
     * for every item after the first.
     */
    private void appendArrayElements(Collection<? extends Element> elements)
    {
        if (elements != null)
        {
            boolean isFirst = true;
            for (Element element : elements)
            { 
                if (isFirst)
                    isFirst = false;
                else
                    stringBuffer.append(",");
                    
                if (element instanceof NamedBlock)
                {
                    stringBuffer.append("{");
                    appendElements(((NamedBlock) element).getElements());
                    stringBuffer.append("}");
                    
                }
                else if (element instanceof Field)
                {
                    stringBuffer.append(String.valueOf(((Field<?>) element).getValue()));
                }
            }
        }
    }
    
    private void appendElements(Collection<? extends Element> elements)
    {
        // Commas are placed by buffer growth rather than a first flag. A comma goes before an
        // element only if text was added since the last comma or since this call began, and the
        // call begins after the opening brace. For example, fields a=1 and c=3 around an element
        // that writes nothing give a=1,c=3.
        int lastLen = stringBuffer.length();
        
        if (elements != null)
        {
            for (Element element : elements)
            {
                // if there is something new in the buffer - append coma
                if (lastLen != stringBuffer.length())
                {
                    stringBuffer.append(",");
                    lastLen = stringBuffer.length();
                }
                
                // An unnamed Block is flattened: its elements are written inline at this level
                // with no braces. For example, a=1 followed by an unnamed block holding b=2 gives
                // a=1,b=2.
                if (element instanceof Block && !(element instanceof NamedElement))
                {
                    appendElements(((Block) element).getElements());
                }
                else
                    if (element instanceof NamedBlock)
                    {
                        convertNamedBlock((NamedBlock) element);
                    }
                    else 
                        if (element instanceof Field)
                        {
                            stringBuffer.append(((Field<?>) element).getName());
                            stringBuffer.append("=");
                            stringBuffer.append(String.valueOf(((Field<?>) element).getValue()));
                        
                            // A ListField also writes its text form after the raw value, giving
                            // name=value(text).
                            if (element instanceof ListField)
                            {
                                stringBuffer.append("(");
                                stringBuffer.append(((ListField) element).getStringValue());
                                stringBuffer.append(")");
                            }
                        }
            }
        }
    }
}
