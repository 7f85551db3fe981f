/*
 * Turns a log file into FileRecord objects one call at a time, with a seekable byte position.
 */
package com.calrotec.wsnlibrary.connection.file;

import java.io.IOException;

public interface Parser {

	public FileRecord parse();
	
	public void open(String fileName, String params) throws IOException;
	
	public boolean isOpened(); 
	
	public void close();
	
	public void setPosition(long position);

	public long getPosition();
	
	public long length();
}
