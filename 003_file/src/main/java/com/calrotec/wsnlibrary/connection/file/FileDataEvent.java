/*
 * Pairs a FileConnection with one record it parsed, handed to a FileStateListener by
 * FileConnection.parse.
 */
package com.calrotec.wsnlibrary.connection.file;

public class FileDataEvent {

	private FileConnection source;
	
	private FileRecord record;
	
	public FileDataEvent(FileConnection source, FileRecord record) {
		this.source = source;
		this.record = record;
	}

	public FileConnection getSource() {
		return source;
	}

	public FileRecord getRecord() {
		return record;
	}
}
