/*
 * Unchecked exception for over-the-air upgrade failures; convertDataFromSrec wraps each conversion
 * error in it, keeping the cause.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

public class OTAUException extends RuntimeException{

    public OTAUException() {
        super();
    }
    
    public OTAUException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public OTAUException(String message) {
        super(message);
    }

    public OTAUException(Throwable cause) {
        super(cause);
    }
    
}
