/*
 * Holds one S-record, either built from a type, byte count, data and numeric address (which
 * derives the big-endian address bytes and the checksum) or parsed from a text line by
 * fillFromString, which returns a status code. getBytes and getStringBytes write out the same
 * fields as binary or as hex text. getAddrLength maps the packed type to the address width that
 * both construction paths use.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import java.nio.ByteBuffer;

// This class defines SRecord object
public class SRecord
{
	static final int FW_PS_MODULE_ID           	= 6;
	static final int FW_PARAM_LEN_HEX_SIZE		= 2;
	static final int PARAM_HEAD_AND_TAIL_SIZES 	= 4;
	static final int FW_FCS_HEX_SIZE           	= 2;
	static final int UNUSEFULL_PARAM           	= -1;
	
	/**
	 * Longest accepted line: 2 type characters plus 512 hex digits, which is 256 bytes at two
	 * digits each.
	 */
	static final int CHAR_SRECORD_SIZE         	= 514;
	static final int TYPE_SIZE                 	= 2;
	static final int HEX_SRECORD_SIZE          	= 256;
	static final int COUNT_HEX_SIZE            	= 1;
	static final int CHECKSUM_HEX_SIZE         	= 1;
	static final int EOL_CHAR                  	= 1;
	static final int EEPROM_DATA_SREC_HEX_SIZE 	= 128;
	
	static final int EEPROM_MAGIC_WORD_OFFSET  	= 2048;
	static final int EEPROM_MAGIC_WORD_SIZE    	= 30;
	
	/**
	 * Each constant packs the two ASCII type characters into a short, with 'S' (0x53) in the high
	 * byte.
	 */
	public static final short S0 = 0x5330; // S0
	public static final short S1 = 0x5331; // S1
	public static final short S2 = 0x5332; // S2
	public static final short S3 = 0x5333; // S3
	public static final short S5 = 0x5335; // S5
	public static final short S7 = 0x5337; // S7
	public static final short S8 = 0x5338; // S8
	public static final short S9 = 0x5339; // S9
			
	static final int TWO_BYTE_ADDR    = 2;   
	static final int THREE_BYTE_ADDR  = 3;   
	static final int FOUR_BYTE_ADDR   = 4;  	
	
	static final int BOOT_SIZE_4096     = 120*1024;
	static final int BOOT_SIZE_2048     = 124*1024;
	static final int BOOT_SIZE_1024     = 126*1024;
	static final int BOOT_SIZE_512      = 127*1024;	
	static final int DEFAULT_BOOT_SIZE  = BOOT_SIZE_1024;	
	
	static final int EEPROM_SIZE  =    0x810000;
    
    private short type; 
    
    private byte[] address;
    /**
     * Byte count field: the number of address, data and checksum bytes, not the data length.
     */
    private int  size;
    private byte[] data;
    private byte checkSum;
    
    private int addrValue;
    
	public SRecord()
	{
	}
	
	/**
	 * The size argument must already be data.length plus the address width plus one, because
	 * getBytes sizes its buffer from it. An unknown type gives width -1, so creating the address
	 * array throws NegativeArraySizeException.
	 */
	public SRecord(short type, int size, byte[] data, int addrValue)
	{
	   	int addr = addrValue;
	   	this.type = type;
	   	this.data = data;
	   	this.size = size;
	   	this.addrValue = addrValue;
	   	
	    byte length = getAddrLength(type); 
	   	this.address = new byte[length];
	   	int i;
	   	// Fills the address from its last byte backwards, so 0x810078 as S2 becomes 81 00 78. Bits
	   	// above the type's width are dropped.
	   	for( i = length-1; i>=0; i-- )
	   	{
	   		address[i] = (byte)(addr & 0x00FF);  
	   		addr = addr >> 8;
	   	}			
	   	
	   	calcCheckSum();
	}
	
	private void calcCheckSum()
	{
		this.checkSum = (byte) (0xFF & size);
	   	for (int i = 0; i<this.address.length; i++)
	   		this.checkSum = (byte) (0xFF & (this.checkSum + this.address[i]));
	   	
	   	for (int i = 0; i<this.data.length; i++)
	   		this.checkSum = (byte) (0xFF &(this.checkSum + this.data[i]));
	   	
	   	// Takes the ones' complement of the low byte of the sum: count 05, address 00 10 and data
	   	// 01 02 sum to 0x18, giving 0xE7.
	   	checkSum = (byte) (0xFF & (-this.checkSum - 1));		
	}
	
	public byte[] getBytes()
	{
		// Holds two type bytes, the count byte and size more bytes. If size exceeds the fields,
		// trailing zeros are left; if it falls short, ByteBuffer throws BufferOverflowException.
		byte[] buffer = new byte[size + 3]; 
		
		ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.rewind();
        bb.putShort(type);
        bb.put((byte) (0xFF & size));
        bb.put(address);
        bb.put(data);
        bb.put(checkSum);  
		
        return buffer;
	}
	
	public byte[] getStringBytes()
	{	
		// Two type characters, two hex digits for the count and two for each counted byte; no line
		// terminator is added.
		ByteBuffer bb = ByteBuffer.allocate(this.getSize()*2 + 2 + 2); 
		
		String shortFormatString = "%02X";
		
        bb.putShort(type);
        bb.put(String.format(shortFormatString, (0xFF & size)).getBytes());
        for (int i = 0; i<address.length; i++)
        	bb.put(String.format(shortFormatString, (0xFF & address[i])).getBytes());
        
        for (int i = 0; i<data.length; i++)
        	bb.put(String.format(shortFormatString, (0xFF & data[i])).getBytes());        
        
        bb.put(String.format(shortFormatString, (0xFF & checkSum)).getBytes());  
		  
        return bb.array();
	}
	
	/**
	 * Parses one text line; a longer or shorter line or an odd hex length is rejected before any
	 * character is read, so indexes below assume at least four characters.
	 */
	public SRecordErrorCodes fillFromString(String srecLine)
	{
		SRecordErrorCodes returnCode = SRecordErrorCodes.NO_ERROR;
		int srecSize = srecLine.length();
				
		
		if (srecSize > CHAR_SRECORD_SIZE || srecSize < TYPE_SIZE + 2*COUNT_HEX_SIZE)
		{
			returnCode = SRecordErrorCodes.LENGTH_SREC_ERROR;
		}
		else
		{
			srecSize = srecSize - TYPE_SIZE; // reference to count - address - data - checksum 
			if (srecSize % 2 != 0)
			{
				// wrong size at parser
				returnCode = SRecordErrorCodes.PARITY_SREC_ERROR;
			}
			else
			{
				// Now the number of bytes after the type, count included; a 42-character line
				// gives 20.
				srecSize = srecSize/2;
				
				
				type = (short) ((srecLine.charAt(0) << 8) | srecLine.charAt(1));
				byte hexAddressLength = getAddrLength(type);
				if (hexAddressLength > 0)
				{
					int dataSize = Short.decode("0x" + srecLine.charAt(2) + srecLine.charAt(3));
					// The count covers address, data and checksum, so for count 0x13 on S1 data
					// gets 19 - 1 - 2 = 16 bytes.
					data = new byte[dataSize - CHECKSUM_HEX_SIZE - hexAddressLength];
					address = new byte[hexAddressLength];
					
					addrValue = 0;
					
					for(int i = 0; i <hexAddressLength; i++)
					{
						address[i] = Short.decode("0x" + srecLine.charAt(4+2*i) + srecLine.charAt(5+2*i)).byteValue();
						addrValue = addrValue<<8; 
						addrValue = addrValue + (0xFF & address[i]);
					}
					
					for(int i = 0; i <data.length; i++)
						data[i] = Short.decode("0x" + srecLine.charAt(4+2*hexAddressLength + 2*i) + srecLine.charAt(5+2*hexAddressLength + 2*i)).byteValue();
					
					
					checkSum = Short.decode("0x" + srecLine.charAt(srecLine.length() - 2) + srecLine.charAt(srecLine.length() - 1)).byteValue();
				    
					// byte from short probably will have correct sign
					this.size = (0xFF & dataSize);					
					
		            // The bytes after the count must equal the count: 20 - 1 = 19 = 0x13 passes.
		            // The fields are already filled when a mismatch is reported.
		            if ((0xFF & size) != srecSize - CHECKSUM_HEX_SIZE)
		            {
		            	// wrong size of data, using size as data size
		            	returnCode = SRecordErrorCodes.BYTE_COUNT_SREC_ERROR;
		            }
				}
				else
				{
					returnCode = SRecordErrorCodes.TYPE_SREC_ERROR;
				}
			}
		}
		
		return returnCode;
	}
	
	/**
	 * Returns the address width in bytes, or -1 for any other type, which fillFromString reports
	 * as TYPE_SREC_ERROR.
	 */
	public byte getAddrLength(int type)
	{
		byte addrLength = UNUSEFULL_PARAM;
		switch (type)
		{
			case S0:
			case S1:
			case S5:
			case S9:
				addrLength = TWO_BYTE_ADDR;
				break;
			case S2:
			case S8:
				addrLength = THREE_BYTE_ADDR;
				break;
			case S3:
			case S7:
				addrLength = FOUR_BYTE_ADDR;
				break;
			default:
				addrLength = UNUSEFULL_PARAM; // error sequence -> incorrect type for SRecord
		}
		
		return addrLength;
	}
	
	public short getType()
	{
		return type;
	}
	
	public byte[] getAddress()
	{
		return address;
	}	

	public int getSize()
	{
		return size;
	}
	
	public int getAddrValue()
	{
		return addrValue;
	}
	
	public byte getCheckSum()
	{
		return checkSum;
	}
	
	public byte[] getData()
	{
		return data;
	}
}
