/*
 * Holds the settings of one file connection and renders them back into the
 * File:fileName:fileType[:protocolParams] string that FileConnectionFactory parses.
 */
package com.calrotec.wsnlibrary.connection.file;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;

public class FileDescriptor implements ConnectionDescriptor {

	private String fileName;

	private String fileType;

	/**
	 * Null unless set. When it equals "WSNRunner", FileConnection picks the runner parser. The
	 * value is also passed to Parser.open, where the demo parser reads it as a fixed delay and the
	 * runner parser reads it as a connection name.
	 */
	private String protocolParams = null;
	
	/**
	 * When true, FileConnection holds recorded send records, so reads return nothing until write
	 * consumes them.
	 */
	private boolean verifyWrite = false;
	
	public FileDescriptor() {

	}

	public FileDescriptor(String name, String fileType) {
		this.fileName = name;
		this.fileType = fileType;
	}

	/**
	 * @return the verifyWrite
	 */
	public boolean isVerifyWrite() {
		return verifyWrite;
	}

	/**
	 * @param verifyWrite the verifyWrite to set
	 */
	public void setVerifyWrite(boolean verifyWrite) {
		this.verifyWrite = verifyWrite;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String type) {
		this.fileType = type;
	}

	public String getProtocolParams() {
		return protocolParams;
	}

	public void setProtocolParams(String params) {
		this.protocolParams = params;
	}

	public String toString() {
		return getFileName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calrotec.wsnlibrary.connection.ConnectionDescriptor#getConnectionString
	 * ()
	 */
	@Override
	public String getConnectionString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("File");
		buffer.append(":");
		buffer.append(fileName);
		buffer.append(":");
		buffer.append(fileType);
		if (protocolParams != null) {
			buffer.append(":");
			buffer.append(protocolParams);
		}
		return buffer.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calrotec.wsnlibrary.connection.ConnectionDescriptor#getConnectionType()
	 */
	@Override
	public String getConnectionType() {
		return "File";
	}
}
