package com.calrotec.wsnlibrary.netmodel;

/**
 * Network model change listener
 */
public interface NetModelChangeListener {
	/**
	 * Called with each model change event; the event carries the kind of change and the affected
	 * node.
	 */
	public void changeNetModelState(NetModelChangeEvent event);
}
