/*
 * Default controller that records finished elements in order and ignores start and error events.
 * Subclasses call up to keep that record intact.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.Element;

import java.util.ArrayList;

public class ParseControllerImpl implements ParseController
{
    private ArrayList<Element> parsed;
    
    public ParseControllerImpl()
    {
        parsed = new ArrayList<Element>(200);
    }
    
    @Override
    public void parsingStarted(Element element)
    {
        // do nothing
    }
    
    @Override
    public int parsingFinished(Element element)
    {
        parsed.add(element);
        // The return value is the element's position in the record, for example 0 for the first
        // element finished after clear. isParsed takes that position back.
        return parsed.size() - 1;
    }

    @Override
    public boolean isParsed(int index, Element element)
    {
        // A negative index, or one taken before clear, fails this bounds check and gives false.
        if (index >= 0 && index < parsed.size())
        {
            // check the instance not to compare all internal variables
            return parsed.get(index) == element;
        }
        return false;
    }

    @Override
    public void clear()
    {
        parsed.clear();
    }
    
    @Override
    public void processError(Element element, String errorString, Exception e)
    {
        // do nothing
    }
}
