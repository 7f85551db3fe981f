/*
 * Holds an unsigned 64-bit number as eight bytes in big-endian order. Text input (setValue) and
 * output (toString) both work on this array. clone copies by printing dash-separated hex and
 * parsing it back. Buffer reads and writes reverse the bytes when the buffer is not big-endian,
 * and ordering, equality and hashing use the raw bytes.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unsigned 64 bit value. The 64 bit are saved in an byte array.
 *
 *
 */
public class ULongValue extends AbstractValue implements NumberValue {
	protected byte[] bytes = new byte[8];

	public ULongValue() {

	}

	@Override
	public void fireValue() {
		// not supported
	}

	@Override
	public Object clone() {
		ULongValue ret = new ULongValue();
		ret.setValue(toString());
		return ret;
	}

	@Override
	public String getType() {
		return "uint64";
	}

	@Override
	public int compareTo(Value arg0) throws ClassCastException {
		if (arg0 == null){
			return -1;
		}
		if (arg0 instanceof ULongValue) {
			ULongValue val = (ULongValue) arg0;
			byte[] cmpBytes = val.getBytes();
			if (bytes.length != cmpBytes.length) {
				return ((Integer) bytes.length).compareTo(cmpBytes.length);
			} else {
				int byteIndex = 0;
				while (byteIndex < bytes.length) {
					if (cmpBytes[byteIndex] != bytes[byteIndex]) {
						return ((Byte)bytes[byteIndex]).compareTo(cmpBytes[byteIndex]);
					}
					byteIndex++;
				}
				return 0;
			}
		} else {
			return -1;
		}

	}


	@Override
	public boolean equals(Object obj) {
		if (obj == null){
			return false;
		}
		if (obj instanceof ULongValue) {
			byte[] objValues = ((ULongValue) obj).getBytes();
			if (objValues.length == bytes.length) {
				int byteIndex = 0;
				while (byteIndex < bytes.length) {
					if (objValues[byteIndex] != bytes[byteIndex]) {
						return false;
					}
					byteIndex++;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
			result = result << 8;
			result = result | bytes[byteIndex];
		}
		return result;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getSize() {
		return 8;
	}

	public String toString() {
		return toString("%-X");
	}

	/**
	 * Text before the first % becomes a prefix. Whatever precedes the first X (else x, else d)
	 * becomes the separator, and each byte prints as two digits of that conversion. The default
	 * "%-X" applied to bytes all 0x0A gives "0A-0A-0A-0A-0A-0A-0A-0A".
	 */
	public String toString(String format) {
		String ret = "";
		int percentIndex = format.indexOf("%");
		if (percentIndex > 0)
			ret += format.substring(0, percentIndex);
		format = format.substring(percentIndex + 1);
		if (format.length() > 0) {
			int formatChar = 'X';
			int formatBeginIndex = format.indexOf("X");
			if (formatBeginIndex < 0) {
				formatBeginIndex = format.indexOf("x");
				formatChar = 'x';
				if (formatBeginIndex < 0) {
					formatBeginIndex = format.indexOf("d");
					formatChar = 'd';
				}
			}
			if (formatBeginIndex >= 0) {
				String separator = format.substring(0, formatBeginIndex);
				if (bytes != null) {
					for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
						ret += String.format("%02" + (char) formatChar, bytes[byteIndex]);
						if (byteIndex < bytes.length - 1) {
							ret += separator;
						}
					}
				}
			}
		}
		return ret;
	}

	public void setBytes(byte[] byteValue) {
		// The field ends up referring to the passed array itself, so later writes to either array
		// are seen by both.
		System.arraycopy(byteValue, 0, this.bytes, 0, byteValue.length < this.bytes.length ? byteValue.length : this.bytes.length);

		this.bytes = byteValue;
	}

	public void setBytes(byte[] byteValue, ByteOrder byteOrder) {
		// Any order other than big-endian is reversed before storing.
		if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
			setBytes(byteValue);
		} else {
			byte[] reverse = new byte[byteValue.length];
			for (int index = 0; index < byteValue.length; index++) {
				reverse[index] = byteValue[byteValue.length - 1 - index];
			}
			setBytes(reverse);
		}
	}

	public byte[] getBytes(ByteOrder byteOrder) {
		if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
			return getBytes();
		} else {
			byte[] reverse = new byte[this.getBytes().length];
			for (int index = 0; index < reverse.length; index++) {
				reverse[index] = getBytes()[reverse.length - 1 - index];
			}
			return reverse;
		}
	}


	/**
	 * Input shorter than two characters changes nothing, and bytes the input does not reach keep
	 * their previous values.
	 */
	public void setValue(String newValue) {
		if (newValue.length() > 1) {
			if (newValue.charAt(0) == '0' && newValue.charAt(1) == 'x') {
				// The hex digits fill the last _position bytes: "0x1234" gives _position 2, so
				// bytes[6] becomes 0x12 and bytes[7] becomes 0x34.
				int _position = (newValue.length() - 2) / 2;
				if (newValue.length() % 2 > 0) {
					_position++;
				}
				int _index = 2;
				// stops as soon as the hex string does not fit into the byte array
				while (_index < newValue.length() && bytes.length - _position + (_index - 2) / 2 >= 0) {
					String _newStringValue = "0x";
					if (newValue.length() > _index + 1) {
						_newStringValue += newValue.substring(_index, _index + 2);
					} else {
						_newStringValue += newValue.substring(_index, _index + 1);
					}
					Short _newValue = Short.decode(_newStringValue);
					// Masking signed bit
					bytes[bytes.length - _position + (_index - 2) / 2] = (byte) (_newValue & 0xff);
					_index += 2;
				}
			} else if (newValue.indexOf("-") > 0) {
				String[] byteStrings = newValue.split("-");
				int maxNumbers = bytes.length < byteStrings.length ? bytes.length : byteStrings.length;
				for (int index = 0; index < maxNumbers; index++) {
					Short _newValue = Short.decode("0x" + byteStrings[index]);
					bytes[index] = (byte) (_newValue & 0xff);
				}
			} else {
				// A negative number is stored in two's complement, so "-1" sets every byte to
				// 0xFF.
				Long intValue = Long.decode(newValue);
				ByteBuffer byteBuffer = ByteBuffer.allocate(8);
				byteBuffer.order(ByteOrder.BIG_ENDIAN);
				byteBuffer.putLong(intValue.longValue());
				byteBuffer.rewind();
				for (int index = 0; index < bytes.length; index++) {
					bytes[index] = byteBuffer.get();
				}
			}
		}
	}

	public int readFromByteBuffer(ByteBuffer bb) {
		// This local array hides the field. It fixes the read at eight bytes.
		byte[] bytes = new byte[getSize()];
		bb.get(bytes);
		setBytes(bytes, bb.order());
		return getSize();
	}

	public void writeToByteBuffer(ByteBuffer bb) {
		bb.put(getBytes(bb.order()));
	}

	@Override
	public float getPosition(NumberValue min, NumberValue max) {
		// not supported
		return 0;
	}

	@Override
	public void setPosition(NumberValue min, NumberValue max, float position) {
		// not supported
	}

}
