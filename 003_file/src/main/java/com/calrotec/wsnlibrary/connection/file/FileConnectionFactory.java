/*
 * Builds FileConnection objects from colon-separated connection strings of the form
 * type:fileName:fileType[:protocolParams], the same layout that FileDescriptor.getConnectionString
 * produces.
 */
package com.calrotec.wsnlibrary.connection.file;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;
import com.calrotec.wsnlibrary.connection.ConnectionFactory;

public class FileConnectionFactory implements ConnectionFactory {

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ConnectionFactory#getName()
	 */
	@Override
	public String getName() {
		return FileConnection.TYPE;
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ConnectionFactory#createConnection(java.lang.String)
	 */
	@Override
	public FileConnection createConnection(String connStr) {
		return this.createConnection(createDescriptor(connStr));
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ConnectionFactory#createConnection(com.calrotec.wsnlibrary.connection.ConnectionDescriptor)
	 */
	@Override
	public FileConnection createConnection(ConnectionDescriptor connDescriptor) {
		if(connDescriptor instanceof FileDescriptor) {
			return new FileConnection((FileDescriptor)connDescriptor);
		}
		// A descriptor of any other class gives null rather than an exception.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ConnectionFactory#createDescriptor(java.lang.String)
	 */
	@Override
	public ConnectionDescriptor createDescriptor(String connStr) {
		FileDescriptor config = null;
		String [] parts = connStr.split(":");
		if(verifyType(parts[0])) {
			String fileName = parts[1];
			int index = 2;
			// a drive letter splits the path, e.g. "C:\..."
			if(parts.length > 2 && parts[2].charAt(0) == '\\') {
				fileName = parts[1] + ":" + parts[2];
				index++;
			}
			// Example: "File:C:\logs\run.txt:log:node1" splits into File, C, \logs\run.txt, log
			// and node1. The path is rejoined as C:\logs\run.txt, index becomes 3, fileType is log
			// and protocolParams is node1.
			if(parts.length > index) {
				config = new FileDescriptor(fileName, parts[index]);
				if(parts.length > index + 1) {
					config.setProtocolParams(parts[index + 1]);
				}
			}
		}
		// The result is null when the type is not "File" or when no fileType follows the file
		// name; a string without any colon throws ArrayIndexOutOfBoundsException at parts[1].
		return config;
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ConnectionFactory#isValidType(java.lang.String)
	 */
	@Override
	public boolean isValidType(String type) {
		return verifyType(type);
	}
	
	protected boolean verifyType(String type) {
		return FileConnection.TYPE.equals(type);
	}

}
