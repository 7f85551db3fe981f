/*
 * Adds SysLogger output to the default parse bookkeeping. Each element is traced as its parsing
 * starts. Each Block calls incPrefix on start and decPrefix on finish, so log nesting follows
 * block depth. Errors go to the logger instead of being ignored. Both overrides still call the
 * base class, so finished elements are recorded as usual.
 */
package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

/**
 * This class generates information about parsing into SysLogger
 *
 */
public class DebugParseController extends ParseControllerImpl
{
    protected SysLogger logger;

    public DebugParseController(SysLogger logger)
    {
        this.logger = logger;
    }

    @Override
    public void parsingStarted(Element element)
    {
        logger.trace(element.toString());
        if (element instanceof Block)
            logger.incPrefix();
        super.parsingStarted(element);
    }

    @Override
    public int parsingFinished(Element element)
    {
        if (element instanceof Block)
            logger.decPrefix();
        return super.parsingFinished(element);
    }

    @Override
    public void processError(Element element, String message, Exception e)
    {
        logger.error(message, e);
    }
}
