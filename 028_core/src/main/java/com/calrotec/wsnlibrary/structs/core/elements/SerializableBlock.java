package com.calrotec.wsnlibrary.structs.core.elements;

/**
 * Interface for block elements, containing serializable elements.
 *
 */
public interface SerializableBlock extends SerializableElement, ModifiableBlock {
	/**
	 * Error-ignoring flag for this block; the tree variant takes a separate cause flag.
	 */
	public void setIgnoreErrors (boolean isIgnor);
	public boolean isIgnoreErrors ();
	public void setTreeIgnoreErrors(boolean ignoreCause);

}
