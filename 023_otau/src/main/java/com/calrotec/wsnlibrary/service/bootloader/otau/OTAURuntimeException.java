package com.calrotec.wsnlibrary.service.bootloader.otau;

/**
 * Unchecked exception for OTAU failures, so callers are not made to declare it.
 */
public class OTAURuntimeException extends RuntimeException{

    public OTAURuntimeException() {
        super();
    }
    
    public OTAURuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public OTAURuntimeException(String message) {
        super(message);
    }

    public OTAURuntimeException(Throwable cause) {
        super(cause);
    }
    
}
