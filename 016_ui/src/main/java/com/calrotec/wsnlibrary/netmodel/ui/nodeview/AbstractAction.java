/*
 * Base action that keeps the source object given to the constructor and returns it.
 */
package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

public abstract class AbstractAction implements Action
{
	private Object source;

	public AbstractAction(Object source)
	{
		this.source = source;
	}

	@Override
	public Object getSource()
	{
		return source;
	}
}
