/*
 * Carries a source object and a float scale, both fixed when created, to
 * ScaleChangeListener.scaleChanged.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

public class ScaleChangeEvent {
	private Object source;
	private float scale;
	
	public ScaleChangeEvent(Object source, float scale) {
		super();
		this.source = source;
		this.scale = scale;
	}
	
	public Object getSource() {
		return source;
	}
	
	public float getScale() {
		return scale;
	}

}
