/*
 * Feeds a firmware's byte stream to SrecAppender as a character reader; without a size argument,
 * the superclass gets 120.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import java.io.InputStreamReader;

public class FirmwareSrecAppender extends SrecAppender {

	private ReadableFirmware firmware;

	public FirmwareSrecAppender(ReadableFirmware firmware) {
		this(firmware, 120);
	}
	
	public FirmwareSrecAppender(ReadableFirmware firmware, int size) {
		super(size);
		this.firmware = firmware;
		setReader(new InputStreamReader(firmware.getInputStream()));
	}
	
	public void reset() {
		// The superclass is reset first, then the firmware is rewound. A new reader is then
		// wrapped around the new stream, because the old reader still wraps the replaced one.
		super.reset();
		firmware.reset();
		setReader(new InputStreamReader(firmware.getInputStream()));
	}


}
