/*
 * Builds GridBagConstraints in one expression: the constructors set the grid cell and span, and
 * each setter changes one group of fields and returns the same object, so calls can be chained.
 */
package com.calrotec.wsnlibrary.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * <tt>GridBagConstraints</tt> with chainable setters.
 */
public class GBC extends GridBagConstraints {

	private static final long serialVersionUID = 1L;

	public GBC(int gridx, int gridy) {
		this.gridx = gridx;
		this.gridy = gridy;
	}

	public GBC(int gridx, int gridy, int gridwidth, int gridheight) {
		this(gridx, gridy);
		this.gridwidth = gridwidth;
		this.gridheight = gridheight;
	}

	public GBC setAnchor(int anchor) {
		this.anchor = anchor;
		return this;
	}

	public GBC setFill(int fill) {
		this.fill = fill;
		return this;
	}

	public GBC setWeight(double weightx, double weighty) {
		this.weightx = weightx;
		this.weighty = weighty;
		return this;
	}

	/** Sets the same inset on every side. */
	public GBC setInsets(int distance) {
		return setInsets(distance, distance, distance, distance);
	}

	public GBC setInsets(int top, int left, int bottom, int right) {
		this.insets = new Insets(top, left, bottom, right);
		return this;
	}

	/**
	 * The four single-side setters start from the current insets, so they work after setInsets or
	 * on the GridBagConstraints default of all zeros; for example new GBC(0,
	 * 0).setInsets(5).setInsetsL(10) gives top 5, left 10, bottom 5, right 5.
	 */
	public GBC setInsetsT(int top) {
		return setInsets(top, insets.left, insets.bottom, insets.right);
	}

	public GBC setInsetsL(int left) {
		return setInsets(insets.top, left, insets.bottom, insets.right);
	}

	public GBC setInsetsB(int bottom) {
		return setInsets(insets.top, insets.left, bottom, insets.right);
	}

	public GBC setInsetsR(int right) {
		return setInsets(insets.top, insets.left, insets.bottom, right);
	}
}
