/*
 * Per-element parse callbacks: start, finish returning an index that isParsed later checks, reset,
 * and error reporting.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.Element;

public interface ParseController
{ 
    void parsingStarted(Element element);
    
    int parsingFinished(Element element);
    
    boolean isParsed(int index, Element element);
    
    void clear();
    
    void processError(Element element, String errorString, Exception e);
}
