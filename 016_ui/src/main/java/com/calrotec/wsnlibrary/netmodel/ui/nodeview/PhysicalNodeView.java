package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import com.calrotec.wsnlibrary.netmodel.Node;

/**
 * Node view moved by the forces of the energy layout: it keeps its velocity, and a centre fixed
 * view stays in the middle of the container.
 */
public class PhysicalNodeView extends WeightedNodeView
{
	/**
	 * Off by default. It is only stored here.
	 */
	private boolean centerFixed = false;

	/**
	 * The velocity starts at zero, so a new view starts at rest.
	 */
	private float vx = 0;

	private float vy = 0;

	public PhysicalNodeView()
	{
		super();
	}

	public PhysicalNodeView(Node node)
	{
		super(node);
	}

	public boolean isCenterFixed()
	{
		return centerFixed;
	}

	public void setCenterFixed(boolean centerFixed)
	{
		this.centerFixed = centerFixed;
	}

	public float getVx()
	{
		return vx;
	}

	public void setVx(float vx)
	{
		this.vx = vx;
	}

	public float getVy()
	{
		return vy;
	}

	public void setVy(float vy)
	{
		this.vy = vy;
	}
}
