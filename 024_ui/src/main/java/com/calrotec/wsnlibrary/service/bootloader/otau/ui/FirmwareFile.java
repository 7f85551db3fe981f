/*
 * Wraps one firmware file on disk together with an OTAUFile holding its header fields. A .zigbee
 * file is loaded at construction and counts as ready for upload. Any other file is treated as
 * .srec and starts with a new OTAUFile whose fields the table may edit. prepareForUpload later
 * converts it into a temporary .zigbee file and loads that.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;

import java.io.File;
import java.io.IOException;

public class FirmwareFile {
	/**
	 * Public and mutable; prepareForUpload passes it as the EEPROM size.
	 */
	public static int DEFAULT_EEPROM_SIZE = 0;

	private OTAUFile	otauFile = null;
			
	private File	file;							// original file
	private boolean	isZigbee;						// is original file in zigbee format
	private boolean isPreparedForUpload = false;	// is file prepared for upload
	

	public FirmwareFile(File file) {
		this.file		= file;	
		this.isZigbee	= file.getName().endsWith(".zigbee");
		
		otauFile = new OTAUFile();
		if (isZigbee) {
			otauFile.load(file.getPath());
			isPreparedForUpload = true;
		}
	}

	public OTAUFile getOtauFile() {
		return otauFile;
	}

	public File getFile() {
		return file;
	}

	public boolean isZigbee() {
		return isZigbee;
	}
	
	public boolean isSrec() {
		return !isZigbee();
	}
	
	public String getDefaultZigbeeName() {
		// Replaces only the last extension: fw.v2.srec gives fw.v2.zigbee.
		return file.getName().substring(0, file.getName().lastIndexOf(".")) + ".zigbee";
	}
	
	// converts srec to zigbee in a temporary file deleted on exit and loads it
	public boolean prepareForUpload() throws IOException {
		// Converts at most once; later calls, and calls on .zigbee files, only return the flag.
		if (!isPreparedForUpload && isSrec()) {
			File tmpFile = File.createTempFile(file.getName() + "_", ".zigbee");
			tmpFile.deleteOnExit();
			
			otauFile.convertDataFromSrec(file.getAbsolutePath(), tmpFile.getAbsolutePath(), DEFAULT_EEPROM_SIZE);
			otauFile.load(tmpFile.getAbsolutePath());
			isPreparedForUpload = true;
		}
		return isPreparedForUpload;
	}
}
