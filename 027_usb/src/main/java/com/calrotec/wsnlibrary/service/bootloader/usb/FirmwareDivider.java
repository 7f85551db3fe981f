/*
 * Cuts a firmware input stream into blocks no larger than a fixed size and keeps a running total
 * of the bytes read as progress.
 */
package com.calrotec.wsnlibrary.service.bootloader.usb;

import com.calrotec.wsnlibrary.service.bootloader.ReadableFirmware;

import java.io.IOException;

public class FirmwareDivider {
	
	private long progress = 0;
	private int length = 0;
	private ReadableFirmware firmware;
	public FirmwareDivider(ReadableFirmware firmware, int dataLength){
		this.length = dataLength;
		this.firmware = firmware;
		this.progress = 0;
	}
	/**
	 * Block size is the smaller of the limit and available(). With 150 bytes available and a limit
	 * of 64, calls return 64, 64 and 22 bytes, then an empty array, which the caller takes as end
	 * of input.
	 */
	public byte[] getNextBytes() throws IOException{
		int len = firmware.getInputStream().available();
		byte[] result = new byte[ length < len ? length : len ];
		progress += firmware.getInputStream().read(result);
		return result;
	}
	public long getProgress(){
		return progress;
	}

}
