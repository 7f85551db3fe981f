/*
 * Packs the MaskedField children of a struct into one integer base value, an unsigned byte by
 * default, and unpacks them again. Fields occupy consecutive bit ranges from the least significant
 * bit, in list order, each maskSize bits wide. A read fills the base value and then splits it into
 * the fields; getValue and a write first rebuild it from the fields.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.UByteValue;
import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.ParseController;

import java.nio.ByteBuffer;

public class BitfieldStruct extends Struct implements Field, NamedSerializableElement {


	private Value baseValue = null;
	
	public BitfieldStruct() {
		super();
		baseValue = new UByteValue();
	}

	public BitfieldStruct(BitfieldStruct other) {
		super(other);
		this.baseValue = (Value) other.baseValue.clone();
	}

	private void fireFieldsFromBase(ParseController controller) {
		if (baseValue instanceof FixPointValue) {
			int bitsCount = 0;

			for (Element element : getElements()) {				
				if (element instanceof MaskedField) {
					// Fields whose value has size 0 or less are skipped and take no bits.
					if (((MaskedField)element).getValue().getSize() > 0) {
						if (controller != null) {
							controller.parsingStarted(element);
						}
						
						// Example: with bitsCount 2 and maskSize 3, mask is ((2 << 2) - 1) << 2 =
						// 28, and a base of 22 (binary 10110) gives (22 & 28) >> 2 = 5.
						long mask = ((2 << (((MaskedField)element).getMaskSize() - 1)) -1 ) << bitsCount;
						long newValue = (((FixPointValue)baseValue).getLongValue() & mask) >> bitsCount;
						if (((MaskedField)element).getValue() instanceof FixPointValue) {
							((FixPointValue)((MaskedField)element).getValue()).setLongValue(newValue);
						}
						bitsCount += ((MaskedField)element).getMaskSize();
						
						if (controller != null) {
							controller.parsingFinished(element);
						}
					}
				}
				
			}
		}
	}
	
	
	public int compareTo(Value other) {
		return baseValue.compareTo(other);
	}
	
	
	@Override
	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller) {
		controller.parsingStarted(this);
		baseValue.readFromByteBuffer(buffer);
		fireFieldsFromBase(controller);
		
		controller.parsingFinished(this);
		return baseValue.getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buffer) {
		fireValueFromFields();
		baseValue.writeToByteBuffer(buffer);
	}

	@Override
	public int size() {
		return baseValue.getSize();
	}	
	
	private void fireValueFromFields() {
		int bitsCount = 0;
		long value;
		// The base is reset to 0 so the fields' shifted bits can be added without mixing in old
		// content.
		baseValue.setValue("0");
		for (Element element : getElements()) {
			if (element instanceof MaskedField) {
				if (((MaskedField)element).getValue() instanceof FixPointValue) {
					// Same mask as on read; a field whose value is not a FixPointValue is skipped
					// here but still takes its bits on read.
					long mask = (1 << ((MaskedField)element).getMaskSize()) - 1;
					value = (((FixPointValue)((MaskedField)element).getValue()).getLongValue() & mask) << bitsCount;
					((FixPointValue)baseValue).setLongValue(((FixPointValue)baseValue).getLongValue() + value);
					bitsCount += ((MaskedField)element).getMaskSize();
				}
			}
		}
	}

	@Override
	public Object clone() {
		return new BitfieldStruct(this);
	}

	@Override
	public Value getValue() {
		fireValueFromFields();
		return baseValue;
	}

	@Override
	public void setValue(Value value) {
		// Replaces the base value and splits it into the fields without controller notifications.
		this.baseValue = value;
		fireFieldsFromBase(null);
	}
	
	@Override
	public void setValue(String value) {
		baseValue.setValue(value);
		fireFieldsFromBase(null);
	}

	@Override
	public boolean isChangeable() {
		return true;
	}

	
}
