package com.calrotec.wsnlibrary.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A border whose top corners are rounded, drawn around view blocks.
 */
public class TopRoundedBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	/** Thickness of the border, also the radius of the top corners. */
	public static final int THICKNESS = 5;

	/** Creates the border of a view block. */
	public static Border createViewBlockBorder() {
		return new TopRoundedBorder();
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Falls back to gray when the look and feel has no controlShadow.
		Color color = UIManager.getColor("controlShadow");
		g.setColor(color != null ? color : Color.gray);
		// The rectangle reaches 2 * THICKNESS below the component, so its lower corners fall
		// outside and only the top corners show; an arc of 10 gives radius 5.
		g.drawRoundRect(x, y, width - 1, height + 2 * THICKNESS, 2 * THICKNESS, 2 * THICKNESS);
		// A straight line closes the bottom.
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// 5 / 2 = 2 on top, 1 on the other sides.
		return new Insets(THICKNESS / 2, 1, 1, 1);
	}
}
