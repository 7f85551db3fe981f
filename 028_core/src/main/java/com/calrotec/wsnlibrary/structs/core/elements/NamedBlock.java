/*
 * Block with a name; ElementUtils stops upward searches at one whose name is set.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface NamedBlock extends NamedElement, Block {

}
