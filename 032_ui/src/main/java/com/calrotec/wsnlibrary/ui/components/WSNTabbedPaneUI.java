package com.calrotec.wsnlibrary.ui.components;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A tabbed pane UI manager for WSN plugins. This ui allow to change the color
 * scheme for the tabbed pane.
 */
public class WSNTabbedPaneUI extends BasicTabbedPaneUI {

	/**
	 * Installs the defaults and sets the highlight and shadow colors to light
	 * gray.
	 */
	protected void installDefaults() {
		super.installDefaults();
		lightHighlight = Color.lightGray;
		shadow = Color.lightGray;
		darkShadow = Color.lightGray;
	}

	/**
	 * Returns the amount by which the tab label should be shifted, depending on
	 * the placement and whether or not the tab is selected.
	 * 
	 * @param tabPlacement
	 * @param tabIndex
	 * @param isSelected
	 * @return the amount by which the tab label should be shifted
	 */
	protected int getTabLabelShiftY(int tabPlacement, int tabIndex,
			boolean isSelected) {
		Rectangle tabRect = rects[tabIndex];
		int nudge = 0;
		switch (tabPlacement) {
		case LEFT:
		case RIGHT:
			// Side tabs shift by the parity of the tab height, 1 for odd and 0 for even.
			nudge = tabRect.height % 2;
			break;
		case BOTTOM:
			nudge = isSelected ? 1 : -1;
			break;
		case TOP:
		default:
			// Top tabs shift up by one whether or not they are selected.
			nudge = isSelected ? -1 : -1;
		}
		return nudge;
	}
}
