/*
 * Holds the fixed name shared by node parameter implementations; value handling is left to
 * subclasses.
 */
package com.calrotec.wsnlibrary.netmodel;

/*
 * Abstract node parameter base class
 */
public abstract class AbstractNodeParameter implements NodeParameter {
	private String name = null;
	
	public AbstractNodeParameter( String name ) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
