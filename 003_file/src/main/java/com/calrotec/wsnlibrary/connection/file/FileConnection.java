/*
 * Replays a recorded log file as if it were a live connection. A Parser turns lines into
 * FileRecord objects, receive records are served through read and available, and send records are
 * consumed by write. Records are pulled lazily into two one-record slots, readFileRecord and
 * writeFileRecord, and a new record is fetched only when both slots are empty. So with verifyWrite
 * set, a pending send record holds back further reads until write is called, which keeps the
 * recorded order. open must come before reading; close keeps the parser for a later open, while
 * disconnect drops it.
 */
package com.calrotec.wsnlibrary.connection.file;

import com.calrotec.wsnlibrary.connection.AbstractConnection;
import com.calrotec.wsnlibrary.connection.ConnectionStateEvent;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FileConnection extends AbstractConnection<FileDescriptor> {

	public static final String TYPE = "File";

	private boolean stop = false;

	private byte[] readBuffer;

	private FileRecord readFileRecord = null;

	private FileRecord writeFileRecord = null;

	private Parser parser;

	protected FileConnection(FileDescriptor cfg) {
		super(cfg);
		// The parser is chosen by protocolParams, not by fileType, and that same string is later
		// passed to Parser.open.
		if(WSNRunnerLogParser.TYPE.equals(cfg.getProtocolParams())) {
			parser = new WSNRunnerLogParser();
		}
		else {
			parser = new WSNDemoLogParser();
		}
	}

	public String toString() {
		return "Script file:" + getName();
	}

	public void disconnect() {
		if (state) {
			disconnectNoNotify();
			notifyConnectionStateChanged(ConnectionStateEvent.State.Disconnected, "Disconnected");
		}
	}

	private void disconnectNoNotify() {
		if (state) {
			state = false;
			try {
				parser.close();
			} catch (Exception excp) {
				SysLogger.getLogger(getClass()).error("Can't close file " + getDescriptor().getFileName());
			}
			// After this, open throws IOException because the parser is gone; close leaves the
			// parser in place instead.
			parser = null;
		}
	}
	
	public long getPosition() {
		return parser.getPosition();
	}
	
	public long length() {
		return parser.length();
	}

	public void write(byte[] data) throws IOException
	{
		write(ByteBuffer.wrap(data));
	}
	
	/**
	 * Send records are kept only when verifyWrite is set; otherwise they are skipped and this call
	 * fills neither slot.
	 */
	protected void readNextRecord() {
		if(this.readFileRecord == null && this.writeFileRecord == null) {
			FileRecord rec = this.parser.parse();
			if(rec != null) {
				if(rec.getType() == FileRecord.FileRecordType.Receive) {
					this.readFileRecord = rec;
				}
				else if(this.writeFileRecord == null && getDescriptor().isVerifyWrite()) {
					this.writeFileRecord = rec;
				}
			}
		} 
	}

	public String getType() {
		return TYPE;
	}

	public int available() {
		int data = 0;
		if (state) {
			if (readFileRecord == null && writeFileRecord == null) {
				readNextRecord();
			}
			// Counts only a whole pending receive record; bytes left in readBuffer by a partial
			// read are not included.
			if(readFileRecord != null) {
				data = readFileRecord.getData().length;
			}
		}
		else {
			throw new RuntimeException("End of file");
		}
		return data;
	}

	public void parse(FileStateListener listener) {
		FileRecord rec;
		stop = false;
		// Reads straight from the parser at its current position, bypassing the record slots used
		// by read and write; exceptions from the listener are swallowed so that one bad record
		// does not end the loop.
		while((rec = parser.parse()) != null && !stop) {
			try {
				listener.processRecord(new FileDataEvent(this, rec));
			}
			catch(Exception exp) {
				//Do nothing
			}
		}
	}
	
	public void stopParsing() {
		this.stop = true;
	}
	
	public void setPosition(long l)	{
		readFileRecord = null;
		writeFileRecord = null;
		parser.setPosition(l);
	}

	public int read(byte[] b) throws IOException {
		return read(ByteBuffer.wrap(b));
	}

	public void open() throws IOException {
		if(parser != null) {
			parser.open(getDescriptor().getFileName(), getDescriptor().getProtocolParams());
			notifyConnectionStateChanged(ConnectionStateEvent.State.Connected, "Connected to file: \"" + getDescriptor().getFileName() + "\"");
			state = parser.isOpened(); 
		}
		else {
			throw new IOException("Parser not initialized");
		}
	}

	public int read(ByteBuffer buffer) throws IOException {
		int bytesRead = 0;
		if (state) {
			if(readBuffer == null) {
				if(readFileRecord == null) {
					readNextRecord();
				}
				if(readFileRecord != null) {
					readBuffer = readFileRecord.getData();
					readFileRecord = null;
				}
			}
			
			if(readBuffer == null) {
				// Past the last record the replay ends, as it does on a closed connection.
				if(writeFileRecord == null && parser.getPosition() >= parser.length()) {
					throw new RuntimeException("End of file");
				}
				bytesRead = 0;
			}
			else if(readBuffer.length <= buffer.remaining()) {
				buffer.put(readBuffer, 0, readBuffer.length);
				bytesRead = readBuffer.length;
				readBuffer = null;
			}
			else {
				// For a 10-byte record and 4 bytes of room, 4 bytes go out now and the other 6
				// become the new readBuffer.
				bytesRead = buffer.remaining();
				
				// keep the part that does not fit for the next read
				byte[] tmp = readBuffer;
				buffer.put(readBuffer, 0, bytesRead);
				readBuffer = new byte[readBuffer.length - bytesRead];
				System.arraycopy(tmp, bytesRead, readBuffer, 0, readBuffer.length);
			}
		}
		else {
			throw new RuntimeException("End of file");
		}
		return bytesRead;
	}

	public void close() throws IOException {
		if (state) {
			try {
				parser.close();
			} catch (Exception excp) {
				SysLogger.getLogger(getClass()).error("Can't close file " + getDescriptor().getFileName());
			}
		}
		state = false;
	}

	public boolean isOpen() {
		return state;
	}

	public int write(ByteBuffer data) throws IOException {
		if (getDescriptor().isVerifyWrite()) {
			readNextRecord();
		}
		writeFileRecord = null;
		return data.remaining();
	}
}
