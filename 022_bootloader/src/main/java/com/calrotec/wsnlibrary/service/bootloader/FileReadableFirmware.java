/*
 * Adapts a file on disk to ReadableFirmware. The size is fixed when the object is built, and reset
 * opens a new buffered stream from the start of the file. getInputStream returns whichever stream
 * the last reset created.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileReadableFirmware  implements ReadableFirmware {

	private SysLogger logger = SysLogger.getLogger(getClass()); 
	private long size;
	private String name;
	private InputStream stream;
	private File file;
	
	public FileReadableFirmware(File file) {
		this(file, file.getName());
	}
	public FileReadableFirmware(File file, String name) {
		
		this.name = name;
		this.file = file;
		// The length is taken once; File.length() returns 0 for a missing file, and later changes
		// to the file are not seen.
		this.size = file.length();
		
		// The stream is opened immediately; if the file is missing, the error is only logged and
		// the stream stays null.
		reset();
	}
	public String getName() {
		return name;
	}

	public InputStream getInputStream() {
		return stream;
	}

	public long getSize() {
		return size;
	}

	public boolean close(){
		boolean status = true;
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.error("Unable to close stream connected to FW file", e);
				status = false;
			}
		}
		return status;
	}

	public boolean isClosed() {
		return stream == null;
	}
	public void reset() {
		try {
			// Each call replaces the stream field with a fresh stream positioned at byte 0.
			stream = new BufferedInputStream(new FileInputStream(file)); 
		} catch (FileNotFoundException e) {
			logger.error("Unable to reset FW file", e);
		}
	}
	@Override
	public String toString() {
		return getName();
	}
}
