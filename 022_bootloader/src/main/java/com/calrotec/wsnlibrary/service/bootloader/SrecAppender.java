package com.calrotec.wsnlibrary.service.bootloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Merges consecutive records of one type and contiguous address into records of at most LENGTH
 * data bytes, and can replace the EEPROM region with 0xFF fill.
 */
public class SrecAppender implements SrecFactory 
{
	/**
	 * Addresses at or above this value count as EEPROM data in getRecord.
	 */
	private static final int EEPROM_ADDR = 0x810000;
	/**
	 * Each buffer holds MAX_LENGTH bytes, so LENGTH plus one input record's data must stay within
	 * it.
	 */
	private static final int MAX_LENGTH = 256;
	public static final int DEFAULT_LENGTH = 120;
	private int LENGTH = DEFAULT_LENGTH;
	private BufferedReader reader;
	private int dataLength = 0;
	private byte[] data; 
	private int size = 0; 
	private int address;	
	private short type = 0;
	private long progress = 0;
	
	protected int nextAddr = 0;
	private boolean eraseEeprom = false;
	private boolean eraseStarted = false;
	private int eepromSize = 4096;
	private int eepromCounter = 0;
	private SRecord afterEepromRecord = null;

	public SrecAppender(int length){
		this.LENGTH = length;
	}
	
	public SrecAppender(Reader reader){
		this(reader, DEFAULT_LENGTH);
	}
	
	public SrecAppender(Reader reader, int length){
		this(length);
		this.reader = new BufferedReader(reader);
	}
	
	/**
	 * Switching source closes the previous reader and clears merge state; EEPROM erase state is
	 * left as it was.
	 */
	public void setReader(Reader reader){
		if (this.reader != null){
			try {
				this.reader.close();
			} catch (IOException ignored) {
			}
		}
		this.reader = new BufferedReader(reader);
		restartInternalValues();
	}
	
	public SRecord getRecord() throws BootloaderException {
		SRecord retRecord = null;
		
		// During an erase, fill records are returned until eepromSize bytes are covered, then the
		// terminating record saved earlier is returned.
		if (this.eraseStarted){
			if (this.eepromCounter < this.eepromSize){
				retRecord = createEepromEraseRecord();
			} else {
				retRecord = this.afterEepromRecord;
				this.eraseStarted = false;
				this.eraseEeprom = false;
			}
		} else {
			retRecord = createNextFromSrec();
			
			// The first EEPROM or S8 record starts the erase; the rest of the input up to S8 is
			// skipped, so its EEPROM contents are never sent.
			if (this.eraseEeprom && retRecord != null && 
					(retRecord.getAddrValue() >= EEPROM_ADDR || retRecord.getType() == SRecord.S8)){
				// This loop assumes an S8 record follows; input that ends without one makes the
				// next call return null and the type check fail.
				while(retRecord.getType() != SRecord.S8){
					retRecord = createNextFromSrec();
				}
				this.afterEepromRecord = retRecord;
				this.eraseStarted = true;
				retRecord = createEepromEraseRecord();
			}
		}
		return retRecord;
	}

	public void close() throws IOException {
		this.reader.close();
	}
	
	protected SRecord createEepromEraseRecord(){
		// The last chunk is shortened to the bytes left, e.g. 4096 with LENGTH 120 ends with a
		// 16-byte record.
		int length = this.eepromSize - this.eepromCounter < this.LENGTH ? this.eepromSize - this.eepromCounter : this.LENGTH;
		byte[] eraseData = new byte[length];
		Arrays.fill(eraseData, (byte)0xFF);
		// The size counts data, the three address bytes and the checksum, as SRecord expects.
		SRecord retRecord = new SRecord(SRecord.S2, 
				length + SRecord.THREE_BYTE_ADDR + SRecord.CHECKSUM_HEX_SIZE, eraseData, this.eepromCounter + EEPROM_ADDR);
		
		this.eepromCounter = this.eepromCounter + length;
		this.progress += length;
		
		return retRecord;
	}
	
	protected SRecord createNextFromSrec() throws BootloaderException{
		// Algorithm is based on the next scenario:
		// - add actual line to record
		// - if there are still too short and we have lines in file - continue
		// - if there is no more lines in file - create array from the data and send SRecord
		// - if there are too long data - split it into two records: send first one and wait for second.
		String line = null;
		SRecord record = new SRecord();
		SRecord retRecord = null;
		SRecordErrorCodes error;
		try {
			// A buffer already holding LENGTH or more bytes is split before reading more lines.
			if (this.dataLength < this.LENGTH){
				while(dataLength < this.LENGTH &&  retRecord == null && (line = reader.readLine()) != null){
					progress += line.length();
					if ((error = record.fillFromString(line)) != SRecordErrorCodes.NO_ERROR){
						throw new BootloaderException("Incorrect srec file: " + error);
					}
					// A new type or an address gap ends the current run; the held bytes are
					// returned and the new line starts the next run.
					if (record.getType() != type || this.nextAddr != record.getAddrValue()){
						//create new SRecord
						if (type != 0){
							retRecord = new SRecord(type, size, Arrays.copyOfRange(data, 0, dataLength), address);
						}
						//move to next sequence
						type = record.getType();
						data = new byte[MAX_LENGTH];
						System.arraycopy(record.getData(), 0, data, 0, record.getData().length);
						size = record.getSize();
						address = record.getAddrValue();
						dataLength = record.getData().length;
						nextAddr = address + dataLength;
					} else {
						// Size tracks the record count field, so it grows by the same data length
						// as dataLength.
						if (dataLength + record.getData().length < LENGTH){
							//fully add new data
							System.arraycopy(record.getData(), 0, data, dataLength, record.getData().length);
							dataLength += record.getData().length;
							size += record.getData().length;
						} else if (dataLength + record.getData().length == LENGTH) {
							System.arraycopy(record.getData(), 0, data, dataLength, record.getData().length);
							size += record.getData().length;
							retRecord = new SRecord(type, size, Arrays.copyOfRange(data, 0, LENGTH), address);
							// With type reset to 0, the next line always starts a fresh run rather
							// than being appended.
							type = 0;
						} else {
							// if too big:
							// add new data to full size		
							int estimate = LENGTH - dataLength;
							System.arraycopy(record.getData(), 0, data, dataLength, estimate);
							size += estimate;
							// create new record and return (unfinished) 
							retRecord = new SRecord(type, size, Arrays.copyOfRange(data, 0, LENGTH), address);
							//move to next sequence
							type = record.getType();
							data = new byte[MAX_LENGTH];
							System.arraycopy(record.getData(), estimate, data, 0, record.getData().length - estimate);
							size = record.getSize() - estimate;
							address += LENGTH;
							dataLength = record.getData().length - estimate;
						}
						// nextAddr advances by the whole line in each branch so the next line is
						// checked for contiguity against the input address.
						this.nextAddr += record.getData().length;
					}
				}
				if (retRecord == null && dataLength >= this.LENGTH){
					// if collected data reached LENGTH, split first LENGTH symbols to record,
					// move other data to position 0 of data array
					int estimate = dataLength - LENGTH;

					//create new SRecord
					size -= estimate;
					retRecord = new SRecord(type, size, Arrays.copyOfRange(data, 0, LENGTH), address);
					
					byte[] oldData = data;
					data = new byte[MAX_LENGTH];
					System.arraycopy(oldData, LENGTH, data, 0, estimate);
					dataLength = estimate;
					size += estimate - LENGTH;
					address += LENGTH;
				}
				// At end of input any held bytes are sent once, and type 0 makes later calls
				// return null.
				if (line == null && type != 0){
					//send last non-used data to new SRecord
					retRecord = new SRecord(type, size, Arrays.copyOfRange(data, 0, dataLength), address);
					type = 0;	
				}
			} else {
				// if too big:
				// split first LENGTH symbols to record,
				// move other data to position 0 of data array
				int estimate = dataLength - LENGTH;
	
				//create new SRecord
				size -= estimate;
				retRecord = new SRecord(type, size, Arrays.copyOfRange(data, 0, LENGTH), address);
				
				byte[] oldData = data;
				data = new byte[MAX_LENGTH];
				System.arraycopy(oldData, LENGTH, data, 0, estimate);
				dataLength = estimate;
				size += estimate - LENGTH;
				address += LENGTH;
			}
		} catch (IOException e) {
			throw new BootloaderException("Srec file IO error", e);
		}
		
		return retRecord;
	}
	
	public long getProgress(){
		return progress;
	}

	public int getEepromSize() {
		return this.eepromSize;
	}

	public void setEepromSize(int size) {
		this.eepromSize = size;
	}
	
	public boolean isEraseEeprom() {
		return eraseEeprom;
	}

	public void setEraseEeprom(boolean eraseEeprom) {
		this.eraseEeprom = eraseEeprom;
	}

	/**
	 * Rewinding relies on the reader supporting reset; otherwise only the counters are cleared.
	 * An EEPROM erase under way starts again from its first fill record.
	 */
	public void reset() {
		restartInternalValues();
		this.eraseStarted = false;
		this.eepromCounter = 0;
		try {
			reader.reset();
		} catch (IOException ignored) {
		}
	}

	private void restartInternalValues(){
		this.nextAddr = 0;
		this.dataLength = 0;
		this.size = 0; 
		this.type = 0;
		this.progress = 0;
	}
}
