package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

/**
 * Mouse press or move at a point of the net container, passed to the selected node view.
 */
public class MouseAction extends AbstractAction
{
	/**
	 * Kind of mouse event.
	 */
	public static enum Type
	{
		PRESSED,
		OVER
	}

	private int x;

	private int y;

	private Type type;

	/**
	 * x, y and type are kept as given; the source goes to AbstractAction.
	 */
	public MouseAction(int x, int y, Type type, Object source)
	{
		super(source);
		this.x = x;
		this.y = y;
		this.type = type;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public Type getType()
	{
		return type;
	}
}
