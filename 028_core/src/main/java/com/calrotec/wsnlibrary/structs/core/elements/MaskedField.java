/*
 * Field that also carries a settable integer mask size.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface MaskedField extends Field{

	public int getMaskSize ();
	
	public void setMaskSize (int size);
}
