/*
 * Holds one parsed log entry: its direction, a timestamp relative to the start of the replay, the
 * file offset just after its line, and its payload bytes.
 */
package com.calrotec.wsnlibrary.connection.file;

public class FileRecord {

	public enum FileRecordType {Send, Receive, Wait}
	
	private FileRecordType type;
	
	private long time;
	
	private long position;
	
	private byte[] data;
	
	public FileRecord(long time, FileRecordType type, long pos, byte[] data) {
		this.time = time;
		this.type = type;
		this.position = pos;
		this.data = data;
	}

	public long getPosition() {
		return this.position;
	}

	public FileRecordType getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public byte [] getData() {
		return data;
	}
}
