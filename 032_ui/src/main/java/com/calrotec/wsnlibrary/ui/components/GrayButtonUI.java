package com.calrotec.wsnlibrary.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * This class is used to get a gray button behavior instead of the blue default
 * one.
 * 
 */
public class GrayButtonUI extends BasicButtonUI {

	// The thickness of the border
	private int thickness = 10;

	public GrayButtonUI(int thickness) {
		this.thickness = thickness;
	}

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// Create a simple border for the button
		b.setBorder(new RoundedBorder(Color.darkGray, thickness));
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		super.paintButtonPressed(g, b);
		// If the button is pressed we paint the interior of the button in
		// another color
		g.setColor(Color.LIGHT_GRAY);
		// The rounded corner arc reuses the border thickness so the fill matches the border shape.
		g.fillRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, thickness,
				thickness);
	}
}
