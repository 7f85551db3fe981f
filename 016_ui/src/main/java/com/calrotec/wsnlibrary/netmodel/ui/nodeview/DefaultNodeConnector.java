/*
 * Draws a straight line between the centres of two node views, shortened at each end by half the
 * box size, with a text label at the midpoint turned to follow the line's slope. layout, refresh
 * and setScale do nothing. Both source and target must be set before paint.
 */
package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class DefaultNodeConnector implements NodeConnector
{
	private NodeView source;

	private NodeView target;

	/**
	 * The label text is an empty string until setText is called.
	 */
	private String text = "";

	public DefaultNodeConnector()
	{
		super();
	}

	/**
	 * @param source
	 * @param target
	 */
	public DefaultNodeConnector(NodeView source, NodeView target)
	{
		this();
		setSource(source);
		setTarget(target);
	}

	@Override
	public void layout()
	{

	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}

	@Override
	public void refresh()
	{
		
	}

	@Override
	public void setScale(float scale)
	{
	}

	@Override
	public NodeView getSource()
	{
		return source;
	}

	@Override
	public void setSource(NodeView source)
	{
		this.source = source;
	}

	@Override
	public NodeView getTarget()
	{
		return target;
	}

	@Override
	public void setTarget(NodeView target)
	{
		this.target = target;
	}

	@Override
	public void paint(Graphics graphics)
	{
		// Centre points of the source and target boxes.
		float x1 = source.getBounds().x + source.getBounds().width / 2;
		float y1 = source.getBounds().y + source.getBounds().height / 2;

		float x2 = target.getBounds().x + target.getBounds().width / 2;
		float y2 = target.getBounds().y + target.getBounds().height / 2;

		float x = 1;
		float y;
		float z = 0;
		double a = 0;
		// The dominant axis gets step 1 and the other axis the slope. z is the direction along the
		// dominant axis, and a is the label angle. Example: centres (0,0) and (10,40) give y 1, x
		// 0.25, z 1 and a atan(4).
		if ((Math.abs(y2 - y1) > Math.abs(x2 - x1)))
		{
			y = 1;
			x = (x2 - x1) / (y2 - y1);
			z = Math.signum(y2 - y1);
			a = Math.atan(1 / x);
		}
		else if ((Math.abs(y2 - y1) < Math.abs(x2 - x1)))
		{
			x = 1;
			y = (y2 - y1) / (x2 - x1);
			z = Math.signum(x2 - x1);
			a = Math.atan(y);
		}
		else
		{
			// Equal spans, including the same centre, use the signs of both axes, giving ±45
			// degrees or 0.
			z = 1;
			x = Math.signum(x2 - x1);
			y = Math.signum(y2 - y1);
			a = Math.atan(x * y);
		}

		// Draw link
		graphics.setColor((Color) ResourceManager.getInstance().getProperty("ConnectorColor"));
		// Each end is moved toward the other by (x * z * height / 2, y * z * width / 2) of its own
		// box. The label is drawn in the same colour.
		graphics.drawLine((int) (x1 + x * z * source.getBounds().height / 2.0F), (int) (y1 + y * z
				* source.getBounds().width / 2.0F), (int) (x2 - x * z
				* target.getBounds().height / 2.0F), (int) (y2 - y * z
				* (target.getBounds().width / 2)));
		// Draw label
		Graphics2D g = (Graphics2D) graphics;
		// Moves to the midpoint and rotates, draws the text centred 2 pixels above the line, then
		// undoes both in reverse order.
		g.translate((int) (x1 + x2) / 2, (int) (y1 + y2) / 2);
		g.rotate(a);
		g.drawString(text, -g.getFontMetrics().stringWidth(text) / 2, -2);
		g.rotate(-a);
		g.translate(-(int)(x1 + x2) / 2, -(int)(y1 + y2) / 2);
	}
}
