/*
 * Table model that lists one node's parameters as name/value rows, with values rendered through a
 * NodeParameterFormatter shared through ResourceManager under the key "nodeFormatter". With no
 * node set, the table has no rows.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.NodeParameterFormatter;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;

import java.util.Collection;

import javax.swing.table.AbstractTableModel;

/**
 * NodeParametersTableModel is the model of {@link NodeParametersComponent} JTable component. NodeParametersTableModel
 * handle visualization of node parameters in JTable component.
 * 
 */
public class NodeParametersTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 5798120621575867784L;
	private Node node = null;
	private String[] colNames = new String[] { "Parameter", "Value" };
	private String[] keyArray;

	private NodeParameterFormatter formatter = (NodeParameterFormatter) ResourceManager.getInstance().getProperty("nodeFormatter");

	public NodeParametersTableModel() {
		super();
		// The first model created finds no registered formatter, so it creates one and registers
		// it; later instances pick up that same formatter in their field initializer.
		if (formatter == null) {
			formatter = new NodeParameterFormatter();
			ResourceManager.getInstance().putProperty("nodeFormatter", formatter);
		}
	}

	/**
	 * Set <code>Node</code> which parameters will be shown in <code>NodeParametersTableModel</code>
	 * 
	 * @param n
	 *            <code>Node</code> which parameters will be shown
	 */
	public void setNode(Node n) {
		node = n;
	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		if (node == null) {
			return 0;
		}
		// The key snapshot is rebuilt on every row-count query, and getValueAt indexes this array,
		// so cell reads depend on JTable asking for the row count first.
		keyArray = new String[node.getParameters().size()];
		int i = 0;
		for (String key : (Collection<String>) (Collection) node.getParameters()) {
			keyArray[i] = key;
			i++;
		}
		return keyArray.length;
	}

	public Object getValueAt(int row, int col) {
		if (node != null) {
			if (col == 0) {
				return keyArray[row];
			} else {
				// Column 1 passes both the parameter name and its raw value to the formatter.
				return formatter.formatValue(keyArray[row], node.getParameter(keyArray[row]).getValue());
			}
		} else {
			return null;
		}

	}

	public String getColumnName(int i) {
		return colNames[i];
	}

}
