/*
 * createDiff clones source and passes the clone, with sample, to calcDiff. calcDiff visits every
 * element of the clone and, for each one, every element of sample, testing whether both are
 * NamedElement.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableBlock;

import java.util.Iterator;

public class StructUtils
{
    public static Block createDiff(SerializableBlock source, Block sample) throws CloneNotSupportedException
    {
        // calcDiff is given the clone, not source, and the clone is what createDiff returns.
        Block result = (Block) source.clone();
        calcDiff(result, sample);
        return result;
    }
    
    // Not realized yet
    public static void calcDiff(Block result, Block sample)
    {
        // The number of pairs visited is the product of the two element counts, for example 3 and
        // 4 elements give 12 pairs.
        for (Iterator<? extends Element> iterCurNVP = result.getElements().iterator(); iterCurNVP.hasNext(); )
        {
            Element curNVP = iterCurNVP.next();
            
            for (Iterator<? extends Element> iterSamNVP = sample.getElements().iterator(); iterSamNVP.hasNext(); )
            {
                Element samNVP = iterSamNVP.next();
                if (curNVP instanceof NamedElement && samNVP instanceof NamedElement)
                {
                    
                }
            }
            
            
        }
    }
}
