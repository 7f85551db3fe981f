package com.calrotec.wsnlibrary.service.bootloader;

//The Download Controller is used to control the download of the File to Node
//It will accept and validate the ReadableFirmware
public interface UpdateController {
	
	/**
     * Get firmware size.
     * @return Firmware size.
     */
    public long getSize();	
    
    /**
     * Accept firmware to verify it and apply for downloading.
     * @param fw Firmware as {@link ReadableFirmware}
     * @return true if firmware was successfully verified and accepted for downloading.
     */
    public boolean start(ReadableFirmware fw);	
    
    /**
     * Close session with last node. This should be done once node is no longer needed.
     */
    public void close();
    
    /**
     * Get the number of bytes written to the node
     * @return Number of bytes written.
     */
    public long getProgress();


}
