/*
 * Reads, edits and writes over-the-air upgrade image files: a little-endian header whose optional
 * fields are chosen by field control bits, then a tag and the image body. convertDataFromSrec
 * builds such a file from an S-record file, load parses the header of an existing file and keeps
 * it open read-only for getBlock, and save writes a fresh header from the current field values
 * ahead of the loaded body. All of them share the single raf handle: conversion closes it on exit,
 * so reading blocks needs a later load, and save swaps it only while it writes.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

import com.calrotec.wsnlibrary.service.bootloader.SRecord;
import com.calrotec.wsnlibrary.service.bootloader.SrecAppender;
import com.calrotec.wsnlibrary.service.bootloader.SrecFactory;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OTAUFile{
	
	SysLogger logger = SysLogger.getLogger(this.getClass());

	private static final int TAG_UPGRADE_IMAGE = 0x0000;
	
	public static final int MAGIC_NUMBER = 0x0BEEF11E;

	public static final short FIRMWARE_IMAGE_TYPE = 0x0000;
	
	public static final short CALROTEC_ID = 0x1014;
	
	public static final int HEADER_STRING_LENGTH = 32;
	
	public static final short ZIGBEE_PRO = 0x0002;

	
	private short headerVersion = 0x0100;
	
	/**
	 * Bit 0 adds the security version byte, bit 1 the 8-byte IEEE address and bit 2 the minimum
	 * and maximum hardware versions to the header; each bit changes getHeaderLength and what
	 * saveHeader and loadHeader read and write.
	 */
	protected short fieldControl = 0x0000;
	
	private short manufacturerID = CALROTEC_ID; 
	
	private short imageType = FIRMWARE_IMAGE_TYPE;
	
	private short appRelease = 0x0000;
	
	private short appBuild = 0x0000;
	
	private short stackRelease = 0x0000;
	
	private short stackBuild = 0x0000;
	
	private short stackVersion = ZIGBEE_PRO;
	
	private String loadedFileName = null;

	/**
	 * Written in full by saveHeader, so its length must stay 32 or the buffer sized by
	 * getHeaderLength overflows.
	 */
	private byte headerString[] = new byte[HEADER_STRING_LENGTH];
	
	/**
	 * Bytes after the 6-byte tag during conversion (block headers, data and the final CRC byte);
	 * feeds the tag length and getTotalSize.
	 */
	private int imageSize;
	
	private byte securityVersion = 0x00;
	
	/**
	 * Must hold 8 bytes, for the same buffer-size reason as headerString.
	 */
	private byte[] ieeeAddress = new byte[8];
	
	private short minimumHardwareVersion;
	
	private short maximumHardwareVersion;
	
	/**
	 * -1 makes getTotalSize compute the value; after a load it holds the size read from the
	 * header.
	 */
	private int totalSize = -1;
	
	private short tagID = 0x0000;
	
	private int flashSize = 0x1f000;
	
	
	
	/**
	 * Shared by load, save, convertDataFromSrec and getBlock, so only one file is open at a time.
	 */
	private RandomAccessFile raf;
	
	/**
	 * Bytes consumed by loadHeader; save copies the old file from this offset, so the body starts
	 * right after the old header.
	 */
	private long loadedHeaderSize = -1;

	
	/**
	 * Writes at raf's current position in the same field order loadHeader reads, so callers
	 * position raf first; I/O errors are only logged.
	 */
	private void saveHeader(){
		try{
			
			// Sized exactly from the field control bits; writing more throws
			// BufferOverflowException, which the IOException handler does not catch.
			ByteBuffer buf = ByteBuffer.allocate(getHeaderLength());
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Magic number
			buf.putInt(MAGIC_NUMBER);
			buf.putShort(getHeaderVersion());
			
			buf.putShort(getHeaderLength());
			
			buf.putShort(getFieldControl());
			
			// Manufacturer id
			buf.putShort(getManufacturerId());
			
			buf.putShort(getImageType());
			
			buf.put(getAppRelease());
			buf.put(getAppBuild());
			
			buf.put(getStackRelease());
			buf.put(getStackBuild());
			buf.putShort(getStackVersion());
			
			buf.put(headerString);
			
			buf.putInt(getTotalSize());
			
			if(hasSecurityVersion()){
				buf.put(getSecurityVersion());
			}
			
			if(hasIeeeAddress()){
				buf.put(getIeeeAddress());
			}
			
			if(hasHardwareVersions()){
				buf.putShort(getMinimumHardwareVersion());
				buf.putShort(getMaximumHardwareVersion());
			}
			raf.write(buf.array());
		}catch(IOException e){
			logger.error("Unable to write to data file", e);
		}
	}
	
	private boolean loadHeader(){
		boolean ok = false;
		try{
			// 100 bytes covers the largest header of 69 bytes; bytes past the end of a short file
			// stay zero.
			ByteBuffer buf = ByteBuffer.allocate(100);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			raf.read(buf.array());
			
			int magicNumber = buf.getInt();
			// On any other magic number nothing is parsed, false is returned and loadedHeaderSize
			// keeps its value.
			if(magicNumber == MAGIC_NUMBER){
				
				setHeaderVersion(buf.getShort());
				// The stored length is skipped; the optional fields are located from the field
				// control bits instead.
				buf.getShort();//Header size
				setFieldControl(buf.getShort());
				setManufacturerID(buf.getShort());
				setImageType(buf.getShort());
				setAppRelease(buf.get());
				setAppBuild(buf.get());
				setStackRelease(buf.get());
				setStackBuild(buf.get());
				setStackVersion(buf.getShort());
				buf.get(headerString);
				totalSize = buf.getInt();
				
				if(hasSecurityVersion()){
					setSecurityVersion(buf.get());
				}
				
				if(hasIeeeAddress()){
					buf.get(ieeeAddress);
				}
				
				if(hasHardwareVersions()){
					setMinimumHardwareVersion(buf.getShort());
					setMaximumHardwareVersion(buf.getShort());
				}
						
				// Position equals the bytes parsed, e.g. fieldControl 0x0002 gives 56 + 8 = 64.
				loadedHeaderSize = buf.position();
				ok = true;
				
			}
		}catch(IOException e){
			logger.error("Error occured while getting header from Data file", e);
		}
		return ok;
	}

	public boolean isSavable(){
		return loadedFileName != null;
	}
	
	
	/**
	 * Saving to another name deletes and replaces that file; saving to the loaded name goes
	 * through a temp file, since the loaded file is still being read. Afterwards raf points at the
	 * loaded file again and loadedFileName is unchanged; errors are logged, not thrown.
	 */
	public void save(String fName){
		if(loadedFileName != null){
			RandomAccessFile oldFile = raf;
			try{
				File f = null;
				if(!loadedFileName.equals(fName)){
					File fdelete = new File(fName);
					fdelete.delete();
					raf = new RandomAccessFile(fName, "rw");
				}else{
					f = File.createTempFile("otau", "zigbee");
					raf = new RandomAccessFile(f, "rw");
				}

				saveHeader();
				// Skips the old header so only the body is copied after the new one.
				oldFile.seek(loadedHeaderSize);
				
				//Copy file
				byte[] b = new byte[8196];
				int i = 0;
				while((i = oldFile.read(b)) > 0){
					raf.write(b, 0, i);
				}
				
				// Only in the same-name case: the temp file's content is copied back over the
				// loaded name, then the temp file is deleted.
				if(f != null){
					File fOld = new File(fName);
					fOld.delete();
					raf.seek(0);
					RandomAccessFile rafTmpFile = new RandomAccessFile(fName, "rw");
					while((i = raf.read(b)) > 0){
						rafTmpFile.write(b, 0, i);
					}
					raf.close();
					// Cleared so the finally block does not close it a second time.
					raf = null;
					rafTmpFile.close();
					f.delete();
				}
			}catch(FileNotFoundException e){
				logger.error("File " + fName + " was not found", e);
			}catch(Exception e){
				logger.error("Problems occured while saving Data file", e);
			}finally{
				if(raf != null){
					try{
						raf.close();
					}catch(IOException e){
						logger.error("Problems occured while closing Data file", e);
					}
				}
			}
			raf = oldFile;
		}
	
	}
	
	/**
	 * Builds a .zigbee file from an S-record file: header, tag, then blocks of address, size and
	 * data for each run of contiguous S2 records, and a CRC8 at the end. A failure is logged and
	 * thrown as OTAUException.
	 */
	public void convertDataFromSrec(String srecName, String targetZigbee, int eepromSize){
		
		// Forces getTotalSize to derive the size from imageSize instead of a stale loaded value.
		totalSize = -1;
		FileInputStream fis = null;
		try{
			
			raf = new RandomAccessFile(targetZigbee, "rw");
			
			// Placeholder reserving the header's length; rewritten at offset 0 once the sizes are
			// known.
			saveHeader();
			imageSize = 0;
			ByteBuffer buf = ByteBuffer.allocate(8);
			
			/* Write TAG_UPGRADE_IMAGE, Data size */
			long tagStart = raf.getFilePointer();
			
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putShort(tagID);
			buf.putInt(imageSize);
			// Only 6 of the 8 bytes: 2 for the tag id and 4 for a length placeholder patched at
			// the end.
			raf.write(buf.array(), 0, 6);
			
			boolean firstBlock = true;
			
			File zFile = (new File(srecName));
			// Offset of the current block header; its size field sits at colStart + 4.
			long colStart = raf.getFilePointer();
			// Next address that continues the current block; -1 before the first record.
			long previousAddress = -1;
			int currentSize = 0;
			// One record's data must fit in these 256 bytes.
			ByteBuffer dBuf = ByteBuffer.allocate(256);
			dBuf.order(ByteOrder.LITTLE_ENDIAN);
			fis = new FileInputStream(zFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			SrecFactory sf = new SrecAppender(br);
			
			if(eepromSize > 0){
				sf.setEraseEeprom(true);
				sf.setEepromSize(eepromSize);
			}
			
			
			SRecord r = null;
			boolean nextBlockGap_EmptySpace = true;

			byte crc8 = (byte)0xFF;
			
			int fillByteTarget = 0;
			
			while((r = sf.getRecord()) != null){
				// 0x5332 is the "S2" data record type
				if(r.getType() == 0x5332){

					dBuf.rewind();
					// A record not starting where the last one ended opens a new block. Example:
					// 16 bytes at 0x1000 leave previousAddress at 0x1010; a record at 0x1010
					// extends the block, one at 0x2000 starts a new one.
					if(r.getAddrValue() != previousAddress){

						if(r.getAddrValue() > 0x810000 && !nextBlockGap_EmptySpace){
							crc8 = CRC8.calcCRC(crc8, (byte)0xFF, flashSize - (int)previousAddress);
						}else{
							// Passes fill value 0xFF and the gap length to the CRC, e.g. 0x2000 -
							// 0x1010 = 0xFF0; for the first record previousAddress is -1, so the
							// length is its address plus one.
							crc8 = CRC8.calcCRC(crc8, (byte)0xFF, r.getAddrValue() - (int)previousAddress);
						}
						
						// End of the data written so far, where the next block header goes.
						long colpointer = raf.getFilePointer();
						// Closes the previous block by patching its size field, then adds its data
						// length to imageSize.
						if(!firstBlock){
							//Save collection size
							raf.seek(colStart + 4);
							currentSize -= fillByteTarget;
							colpointer -= fillByteTarget;
							fillByteTarget = 0;
							buf.rewind();
							buf.putInt(currentSize);
							raf.write(buf.array(), 0, 4);
							imageSize += currentSize;
							currentSize = 0;
						}else{
							firstBlock = false;
						}
						
						//Save address
						previousAddress = r.getAddrValue();
						raf.seek(colpointer);
						buf.rewind();
						buf.putInt(r.getAddrValue());
						// Size placeholder, filled when this block closes.
						buf.putInt(0);
						raf.write(buf.array(), 0, 8);
						imageSize += 8;
						colStart = colpointer;
					}
					
					dBuf.put(r.getData());
					
					for(byte c : r.getData()){
						crc8 = CRC8.calcCRC(crc8, (byte)0xff, fillByteTarget);
						fillByteTarget = 0;						
						crc8 = CRC8.calcCRC(c, crc8);
					}
					
					raf.write(dBuf.array(),0,r.getData().length);
					currentSize += r.getData().length;
					// Moves the expected address past this record's data.
					previousAddress += r.getData().length;
				}
				
			}
			
			/* Write image crc */
			raf.write((int)crc8);
			imageSize++;
			//Save collection size
			raf.seek(colStart + 4);
			currentSize -= fillByteTarget;
			buf.rewind();
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(currentSize);
			raf.write(buf.array(), 0, 4);
			imageSize += currentSize;
			
			//Save tag-collection size
			buf.rewind();
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(imageSize);
			// The tag's length field follows its 2-byte id.
			raf.seek(tagStart + 2);
			raf.write(buf.array(), 0, 4);
			
			
			// Final header pass, now carrying the computed total size.
			raf.seek(0);
			saveHeader();
			
		}catch(FileNotFoundException e){
			logger.error("file " + targetZigbee + " was not found", e);
			throw new OTAUException("File was not found: " + e.getMessage(), e);
		}catch(Exception e){
			logger.error("Problem occured while converting Data from Srec", e);
			throw new OTAUException("Problem occured while converting Data from Srec: " + e.getMessage(), e);
		}finally{
			if(raf != null){
				try{
					raf.close();
				}catch(IOException e){
					logger.error("Problem occured while closing stream to data file", e);
				}
			}
			if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
					logger.error("Problem occured while closing stream to source file", e);
				}
			}
		}
		
	}
	
	/**
	 * 56 bytes of fixed fields (4+2+2+2+2+2+4+2+32+4) plus the optional ones; e.g. fieldControl
	 * 0x0005 gives 56 + 1 + 4 = 61, at most 69.
	 */
	public short getHeaderLength(){
		short result = 0;
		
		result += 56;
		
		if(hasSecurityVersion()){
			result += 1;
		}
		if(hasIeeeAddress()){
			result += 8;
		}
		if(hasHardwareVersions()){
			result += 4;
		}

		return result;
	}
	
	public String getFilePath(){
		return loadedFileName;
	}
	
	/**
	 * Needs a successful load, since File rejects a null path.
	 */
	public String getFileName(){
		return (new File(loadedFileName)).getName();
	}

		
	/**
	 * loadedFileName is set once the file opens, whether or not loadHeader found the magic number.
	 */
	public void load(String name){
		try{
			raf = new RandomAccessFile(name,"r");
			loadHeader();
			loadedFileName = name;
		}catch(FileNotFoundException e){
			logger.error("Requested file " + name + " was not found", e);
			loadedFileName = null;
		}	
	}
	
	/**
	 * offset is absolute in the file, header included; returns the bytes read, or -1 at the end of
	 * the file.
	 */
	public int getBlock(byte[] buf, int offset, int size) throws IOException{
		raf.seek(offset);
		return raf.read(buf, 0, size);
	}
	
	
	
	/* Getters & Setters */
	
	public short getHeaderVersion() {
		return headerVersion;
	}

	public void setHeaderVersion(short headerVersion) {
		this.headerVersion = headerVersion;
	}

	public short getFieldControl() {
		return fieldControl;
	}

	public void setFieldControl(short fieldControl) {
		this.fieldControl = fieldControl;
	}

	public short getManufacturerId() {
		return manufacturerID;
	}

	public void setManufacturerID(short manufacturerID) {
		this.manufacturerID = manufacturerID;
	}

	public short getImageType() {
		return imageType;
	}

	public void setImageType(short imageType) {
		this.imageType = imageType;
	}

	/**
	 * Byte fields are kept as 0..255 in a short and cast back, so a stored 0xF0 reads back as -16.
	 */
	public byte getAppRelease() {
		return (byte)appRelease;
	}

	public void setAppRelease(byte appRelease) {
		this.appRelease = (short)((appRelease) & 0xff);
	}

	public byte getAppBuild() {
		return (byte)appBuild;
	}

	public void setAppBuild(byte appBuild) {
		this.appBuild = (short)((appBuild) & 0xff);
	}

	public byte getStackRelease() {
		return (byte)((stackRelease) & 0xff);
	}

	public void setStackRelease(byte stackRelease) {
		this.stackRelease = (short)((stackRelease) & 0xff);
	}

	public byte getStackBuild() {
		return (byte)((stackBuild) & 0xff);
	}

	public void setStackBuild(byte stackBuild) {
		this.stackBuild = (short)((stackBuild) & 0xff);
	}

	public short getStackVersion() {
		return stackVersion;
	}

	public void setStackVersion(short stackVersion) {
		this.stackVersion = stackVersion;
	}

	/**
	 * Returns the live array, so edits change the next saved header.
	 */
	public byte[] getHeaderString() {
		return headerString;
	}

	public void setHeaderString(byte[] headerString) {
		this.headerString = headerString;
	}
	
	/**
	 * Copies at most 32 bytes, counted by the string's character count; later bytes keep their
	 * earlier values.
	 */
	public void setHeaderString(String headerString) {
		System.arraycopy(headerString.getBytes(), 0, this.headerString, 0, Math.min(this.headerString.length, headerString.length()));
	}

	public byte getSecurityVersion() {
		return securityVersion;
	}
	
	/**
	 * Clears bit 0; the two other remove methods clear bits 1 and 2 the same way, shrinking the
	 * header.
	 */
	public void removeSecurityVersion(){
		this.fieldControl &= 0xfffe;
	}
	
	public boolean hasSecurityVersion(){
		return (fieldControl & 0x01) != 0;
	}

	public void setSecurityVersion(byte securityVersion) {
		this.securityVersion = securityVersion;
	}

	public byte[] getIeeeAddress() {
		return ieeeAddress;
	}	
	
	public void removeIeeeAddr(){
		this.fieldControl &= 0xfffd;
	}
	
	public boolean hasIeeeAddress(){
		return (fieldControl & 0x02) != 0;
	}

	public void setIeeeAddress(byte[] ieeeAddress) {
		this.ieeeAddress = ieeeAddress;
	}
	
	public void removeHardwareVersions(){
		this.fieldControl &= 0xfffb;
	}
	
	public boolean hasHardwareVersions(){
		return (fieldControl & 0x04) != 0;
	}

	public short getMinimumHardwareVersion() {
		return minimumHardwareVersion;
	}

	public void setMinimumHardwareVersion(short minimumHardwareVersion) {
		this.minimumHardwareVersion = minimumHardwareVersion;
	}

	public short getMaximumHardwareVersion() {
		return maximumHardwareVersion;
	}

	public void setMaximumHardwareVersion(short maximumHardwareVersion) {
		this.maximumHardwareVersion = maximumHardwareVersion;
	}

	/**
	 * Header plus imageSize plus 6 tag bytes, e.g. 56 + 1000 + 6 = 1062.
	 */
	public int getTotalSize() {
		if(totalSize > 0){
			return totalSize;
		}else{
			return getHeaderLength() + imageSize + 2 + 4;
		}
	}
	
	
	
}
