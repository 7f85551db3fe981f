package com.calrotec.wsnlibrary.service.bootloader;

import java.io.IOException;

public interface SrecFactory{
	/**
     * Get next {@link SRecord} to write to the target device.
     * @return next {@link SRecord} or null if update is finished
     */
    public SRecord getRecord() throws BootloaderException;

    /**
     * Get the progress of this factory through its source
     * since the beginning of the session.
     * @return Current progress.
     */
    public long getProgress();

    /**
     * When enabled, EEPROM records from the source are replaced by 0xFF fill records of
     * getEepromSize bytes.
     */
    public void setEraseEeprom(boolean isEraseEeprom);

    public boolean isEraseEeprom();

    /**
     * Set the amount of bytes that need to be erased in case of EERPROM data erase.
     *
     * @param size erpom size, measured in bytes
     */
    public void setEepromSize(int size);

    public int getEepromSize();

    public void close() throws IOException;

    /**
     * Reset factory to use the same file source from begin, including its size.
     * If not supported - just do nothing.
     */
    public void reset();
}
