/*
 * Shows a JTable over a ParameterHistoryTableModel inside a scroll pane that fills a BorderLayout
 * panel. setParameter hands the parameter to the model, which notifies the table, and then
 * revalidates the table so its layout follows the new row count.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components.history;

import com.calrotec.wsnlibrary.netmodel.HistoryNodeParameter;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ParameterHistoryTableView extends AbstractParameterHistoryView {

	private static final long serialVersionUID = -7870382766356207565L;
	private JTable table;
	private ParameterHistoryTableModel model;

	public ParameterHistoryTableView(Class<?> nodeClass) {
		super(new BorderLayout());
		setPreferredSize(new Dimension(270, 700));
		table = new JTable();
		model = new ParameterHistoryTableModel(nodeClass);
		table.setModel(model);
		add(new JScrollPane(table));
	}

	@Override
	public void setParameter(HistoryNodeParameter nodeParameter) {
		model.setParameter(nodeParameter);
		table.revalidate();
	}

}
