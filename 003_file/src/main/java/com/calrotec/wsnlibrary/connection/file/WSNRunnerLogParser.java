/*
 * Parses a space-separated log that mixes several connections, keeping only lines whose name field
 * ends with the connection name given to open. Lines starting with "Send" become Send records, and
 * lines with "RECV" in the second field become Receive records; both carry the decoded byte
 * tokens. Time is the distance in milliseconds from the HH:mm:ss.SSS stamp of the first Receive
 * record. Send records reuse the time of the latest Receive record.
 */
package com.calrotec.wsnlibrary.connection.file;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class WSNRunnerLogParser implements Parser {
	
	public static final String TYPE = "WSNRunner";
	
	public static final String PREFIX_SEND = "Send";
		
	public static final String PREFIX_RECV = "RECV";

	private transient RandomAccessFile file = null;
	
	private long time = 0;
	
	private long startTime = -1;
	
	private DateFormat dateFormatter;
	
	private String connectionName;
	
	private SysLogger logger = SysLogger.getLogger(getClass());
	
	protected WSNRunnerLogParser() {
		dateFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
	}

	public long getPosition() {
		try {
			return this.file.getFilePointer();
		} catch (Exception exp) {
			logger.error("", exp);
		}
		return 0;
	}

	public long length() {
		try {
			return this.file.length();
		} catch (Exception exp) {
			logger.error("", exp);
		}
		return 0;
	}
	
	public void setPosition(long position){
		try {
			this.file.seek(position);
		} catch (Exception exp) {
			logger.error("", exp);
		}
	}
	
	public FileRecord parse() {
		String line = null;
		FileRecord file_rec = null;
		try {
			while(file_rec == null && (line = this.file.readLine()) != null) {
				line = line.trim();
				String [] parts = line.split(" +");
				
				// Both formats need more than three tokens, so a Send line carries at least two
				// bytes and a RECV line at least one.
				if(parts.length > 3) {
					if(PREFIX_SEND.equals(parts[0])) {
						if(parts[1].endsWith(connectionName + ":")) {
							// Example: "Send node1: 0x01 0x02" with the name node1 gives the
							// tokens Send, node1:, 0x01 and 0x02, and the data {1, 2}. The name is
							// matched by suffix, so any name ending in node1 also matches.
							byte [] data = new byte[parts.length - 2];
							for(int idx = 0; idx < data.length; idx++) {
								data[idx] = (byte)Integer.decode(parts[idx + 2]).intValue();
							}
							file_rec = new FileRecord(time, FileRecord.FileRecordType.Send, getPosition(), data);
						}
					}
					else if(PREFIX_RECV.equals(parts[1])) {
						if(parts[2].endsWith(connectionName + ":")) {
							long tmp = dateFormatter.parse(parts[0]).getTime();
							// time is counted from the first received record
							if(startTime < 0) {
								startTime = tmp;
							}
							// Example: a first RECV at 12:00:01.000 sets startTime, and a later
							// one at 12:00:01.250 gets time 250. setPosition does not reset
							// startTime.
							this.time = tmp - this.startTime;
							byte [] data = new byte[parts.length - 3];
							for(int idx = 0; idx < data.length; idx++) {
								data[idx] = (byte)Integer.decode(parts[idx + 3]).intValue();
							}
							file_rec = new FileRecord(time, FileRecord.FileRecordType.Receive, getPosition(), data);
						}
					}
				}
			}
		}
		catch(IOException exp) {
			logger.error("", exp);
		} catch (ParseException exp) {
			logger.error("", exp);
		}
		if(file_rec != null) {
			System.out.println("parse " + file_rec.getType() + " " + this.connectionName + " " + line);
		}
		return file_rec;
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.file.Parser#close()
	 */
	@Override
	public void close() {
		try {
			this.file.close();
		} catch (Exception exp) {
			logger.error("", exp);
		}
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.file.Parser#open(java.lang.String, java.lang.String)
	 */
	@Override
	public void open(String fileName, String connName) throws IOException {
		try {
			this.file = new RandomAccessFile(fileName, "r");
			this.connectionName = connName;
		} catch (Exception exp) {
			this.file = null;
			throw new IOException(exp);
		}
	}

	/* (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.file.Parser#isOpened()
	 */
	@Override
	public boolean isOpened() {
		return this.file != null;
	}

}
