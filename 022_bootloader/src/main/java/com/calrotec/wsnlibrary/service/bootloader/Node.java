package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.connection.MonitoringConnection;

import java.io.IOException;

/**
 * Bootloader target reached over a connection; firmware updates run asynchronously and report
 * through NodeListener.
 */
public interface Node {

	public void setProperty(String name, String value);
	
	public String getProperty(String name);
	
	public void connect();
	
	public void close();
	
	public void send(byte[] data) throws IOException;
	
	public void send(byte[] data, int offset, int len) throws IOException;
	
	/**
	 * BootloaderRunner sets 1 try and 20 restarts before flashing.
	 */
	public void setMaxTryCount(int tryCount);
	
	public void setMaxRestartCount(int restartCount);
	
	/**
	 * Return true if this node has an EEPROM
	 */
	public boolean isHasEeprom();

	/**
	 * Erase EEPROM, synchronously
	 */
	public void eraseEeprom();

	/**
	 * Erase EEPROM, synchronously
	 * @param eepromSize - size in bytes of EEPROM
	 */
	public void eraseEeprom(int eepromSize);

	/**
	 * Update firmware asynchronously
	 * @param readableFirmware
	 */
	public void updateFirmware(ReadableFirmware readableFirmware);
	
	/**
	 * Wait until operation ends
	 */
	public boolean waitOperationComplete();
	
	/**
	 * Add a listener for bootloader update notifications
	 */
	public void addNodeListener(NodeListener listener);
	
	/**
	 * Remove a listener for bootloader update notifications
	 */
	public void removeNodeListener(NodeListener listener);

	/**
	 * Return amount of uploaded firmware
	 *	
	 * @return
	 */
	public long getProgress();
	
        /**
         * Return wrapped monitoring connection 
         * @return 
         */
        public MonitoringConnection getMonitoringConnection();        

	public String getType();

	public String getConnectionString();

	public void clear();
	
}
