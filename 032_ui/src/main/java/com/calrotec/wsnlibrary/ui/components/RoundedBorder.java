/*
 * Paints a one-pixel rounded outline in the given color, reserving half the thickness on every
 * side.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A line border with rounded corners; the thickness is also the corner arc.
 */
public class RoundedBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private final Color color;
	private final int thickness;

	public RoundedBorder(Color color, int thickness) {
		this.color = color;
		this.thickness = thickness;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.setColor(color);
		// Width and height less one keep the outline inside the component, since drawRoundRect
		// covers one pixel more than its size.
		g.drawRoundRect(x, y, width - 1, height - 1, thickness, thickness);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Integer division: a thickness of 7 gives insets of 3.
		int inset = thickness / 2;
		return new Insets(inset, inset, inset, inset);
	}
}
