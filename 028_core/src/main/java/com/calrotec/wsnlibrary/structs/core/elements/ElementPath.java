/*
 * Sequence of integer indices, kept in the array passed in without copying; BasicArray uses one to
 * find its size field.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import java.util.Arrays;

public class ElementPath {

	protected int path[];

	public ElementPath(int[] path) {
		super();
		this.path = path;
	}

	public int getIndex(int i) { 
		return path[i];
	}
	
	public int size() {
		return path.length;
	}

	@Override
	public String toString() {
		return Arrays.toString(path);
	}
	
}
