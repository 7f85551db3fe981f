/*
 * Swing panel base for the history views, joining JPanel with the ParameterHistoryView contract so
 * that ParameterHistoryComponent can hold a chart or a table as one type; each constructor only
 * forwards to JPanel.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components.history;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class AbstractParameterHistoryView extends JPanel implements
		ParameterHistoryView {

	private static final long serialVersionUID = 6835297575205666878L;

	public AbstractParameterHistoryView(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public AbstractParameterHistoryView(LayoutManager layout,
			boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public AbstractParameterHistoryView(LayoutManager layout) {
		super(layout);
	}

	public AbstractParameterHistoryView() {
		super();
	}

}
