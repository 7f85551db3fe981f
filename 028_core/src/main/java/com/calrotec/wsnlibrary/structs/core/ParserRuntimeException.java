/*
 * Unchecked exception for parser failures. It offers the four usual RuntimeException constructors,
 * so a message, a cause, both or neither can be attached.
 */
package com.calrotec.wsnlibrary.structs.core;

public class ParserRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -8818711542609035009L;

    public ParserRuntimeException()
    {
        super();
    }

    public ParserRuntimeException(String message)
    {
        super(message);
    }

    public ParserRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public ParserRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
