/*
 * Event passed to NodeView.processAction, exposing only its source object.
 */
package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

public interface Action
{
	public Object getSource();
}
