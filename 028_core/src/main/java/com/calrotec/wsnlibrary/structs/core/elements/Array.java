/*
 * Named block whose entries can be counted with getCount.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface Array extends NamedBlock {
	
	public int getCount();

}
