/*
 * Plain mutable holder of EEPROM parameter values; it has no methods, so callers read and write
 * its public fields directly.
 */
package com.calrotec.wsnlibrary.service.bootloader;

public class EEPROMparam_t
{
    public int dwChanMask; 
    public short wPanID;
    public byte bCleanE2P;
    public byte fMacAddr; 
    public byte fChanMask;
    public byte fPanID;
    public byte fCleanE2P; 
    
    public long dw64MacAddr;
}
