/*
 * Parses a line-based log in which "Data:" lines carry hex byte pairs and "Wait:" lines add to a
 * running time. Each parse call reads lines until one Data line yields a Receive record stamped
 * with the accumulated time, so Wait lines between records only advance the clock. open sets the
 * optional fixed delay and resets the clock, and setPosition resets the clock as well.
 */
package com.calrotec.wsnlibrary.connection.file;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

public class WSNDemoLogParser implements Parser {
	
	public static final String TYPE = "WSNDemo";
	
	public static final String PREFIX_DELAY = "Wait:";
		
	public static final String PREFIX_DATA = "Data:";

	private transient RandomAccessFile file = null;
	
	private transient long time;
	
	/**
	 * A negative value means each Wait line adds its own number; otherwise this value is added for
	 * every Wait line instead.
	 */
	private long delay = -1;
	
	private SysLogger logger = SysLogger.getLogger(getClass());
	
	protected WSNDemoLogParser() {
		
	}

	public long getPosition() {
		try {
			return this.file.getFilePointer();
		} catch (Exception exp) {
			logger.error("", exp);
		}
		// Also 0 when no file was opened, since the null reference fails inside the try.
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
	
	public synchronized void setPosition(long position){
		try {
			time = 0;
			this.file.seek(position);
		} catch (Exception exp) {
			logger.error("", exp);
		}
	}
	
	public synchronized FileRecord parse() {
		String line;
		FileRecord file_rec = null;
		try {
			while(file_rec == null && (line = this.file.readLine()) != null) {
				line = line.trim();
				if(line.startsWith(PREFIX_DATA)) {
					// Example: "Data:0A1B" gives (9 - 5) / 2 = 2 bytes, 0x0A and 0x1B. An odd
					// trailing character is ignored, and a pair that fails to decode leaves its
					// byte at zero.
					byte [] data = new byte [(line.length() - PREFIX_DATA.length()) / 2];
					for(int idx = 0; idx < data.length; idx++) {
						String tmp = "0x" + line.substring(idx * 2 + PREFIX_DATA.length(), idx * 2 + PREFIX_DATA.length() + 2); 
						try {
							data[idx] = (byte)Integer.decode(tmp).intValue();
						} catch (Exception exp) {
							System.out.println("--- " + tmp);
						}
					}
					file_rec = new FileRecord(time, FileRecord.FileRecordType.Receive, getPosition(), data);
				}
				else if(line.startsWith(PREFIX_DELAY)) {
					if(delay < 0) {
						// Integer.decode accepts decimal, 0x hex or leading-zero octal; a
						// malformed value throws NumberFormatException out of parse.
						time += Integer.decode(line.substring(PREFIX_DELAY.length())).intValue();
					}
					else {
						time += delay;
					}
				}
			}
		}
		catch(IOException exp) {
			//do nothing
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
			System.out.println(fileName);
			this.file = new RandomAccessFile(fileName, "r");
			if(connName != null) {
				this.delay = Integer.decode(connName).intValue();
			}
			else {
				this.delay = -1;
			}
			this.time = 0;
		} catch (Exception exp) {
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

	protected static void appendName(StringBuffer sb, Properties settings) {
	
	}

}
