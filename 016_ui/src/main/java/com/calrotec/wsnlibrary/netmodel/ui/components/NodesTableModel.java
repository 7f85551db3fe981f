/*
 * Holds all known nodes plus a derived list of row strings that the single-column table shows. In
 * normal mode the rows are the labels of nodes whose label starts with the filter. When a lost
 * list is set, the rows are instead the lost-list entries that no present node carries as its
 * label, and the filter is not applied. Setters that affect labels or mode rebuild the rows
 * through refreshRowList, while addNode and removeNode patch a single row and fire the matching
 * row event.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

import com.calrotec.wsnlibrary.netmodel.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * NodesTableModel is the model class of {@link NodesListComponent}
 * 
 * 
 */
public class NodesTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 4397653832034059996L;

	/**
	 * All nodes, whatever the filter or mode; rows hold only their labels, so mapping a row back
	 * to a node scans this list.
	 */
	private LinkedList<Node> nodes = null;

	private List<String> rows;

	private String[] colNames = new String[] { "Nodes" };

	private NodeNameProvider nodeNameProvider = null;
	private String idParameterName;
	private String displayedParameter;

	private String filter = "";
	private boolean showNames = true;
	private List<String> lostList = null;

	/**
	 * Creates NodesTableModel. Node parameter with identification name should be passed as idParameterName.
	 * 
	 * @param idParameterName
	 *            name of the node parameter, which will be used as identification for the node
	 */
	public NodesTableModel(String idParameterName) {
		super();
		this.idParameterName = idParameterName;
		displayedParameter = idParameterName;
		nodes = new LinkedList<Node>();
		rows = Collections.synchronizedList(new ArrayList<String>());
	}

	public void addAllNodes(Collection<Node> n) {
		synchronized (nodes) {
			nodes.addAll(n);
		}
		synchronized (n) {
			for (Node nd : n) {
				addNodeToTable(nd);
			}
		}
		this.fireTableDataChanged();

	}

	/**
	 * Returns the row it changed: the appended index in normal mode, the removed index in lost
	 * mode, or -1; addNode chooses the insert or delete event from the mode.
	 */
	private int addNodeToTable(Node nd) {
		int row = -1;
		if (lostList == null) {
			if (validateByFilter(getRowValueByNode(nd))) {
				synchronized (rows) {
					rows.add(getRowValueByNode(nd));
					row = rows.size() - 1;
				}
			}
		} else {
			// A present node hides its lost-list entry; for example, lost list [A, B] with node B
			// present leaves rows [A].
			if (lostList.contains(getRowValueByNode(nd))) {
				row = rows.indexOf(getRowValueByNode(nd));
				if (row >= 0) {
					rows.remove(row);
				}
			}
		}
		return row;

	}

	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
		refreshRowList();
	}

	public boolean isShowNames() {
		return showNames;
	}

	public void setNodes(Collection<Node> n) {
		synchronized (nodes) {
			nodes.clear();
			if (n != null) {

				nodes.addAll(n);
			}
		}
		refreshRowList();

	}

	public void addNode(Node n) {
		synchronized (nodes) {
			nodes.add(n);

		}
		int row = addNodeToTable(n);
		if (row >= 0) {
			if (lostList == null) {
				this.fireTableRowsInserted(row, row);
			} else {
				this.fireTableRowsDeleted(row, row);
			}

		}
	}

	public void removeNode(Node n) {
		synchronized (nodes) {
			nodes.remove(n);
		}
		synchronized (rows) {
			if (lostList == null) {
				// Rows are matched by label, so with duplicate labels the first equal row is
				// removed.
				int row = rows.indexOf(getRowValueByNode(n));
				if (row >= 0) {
					rows.remove(row);
					this.fireTableRowsDeleted(row, row);
				}
			} else {
				// lostList != null
				if (lostList.contains(getRowValueByNode(n))) {
					// A removed node whose label is on the lost list counts as lost again and
					// reappears at the end of the rows.
					rows.add(getRowValueByNode(n));
					this.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
				}
			}
		}
	}

	public int getColumnCount() {
		return 1;
	}

	public int getRowCount() {
		return rows.size();
	}

	public void setFilter(String f) {
		filter = f;
		refreshRowList();
	}

	protected boolean validateByFilter(String value) {
		// Case-sensitive prefix test; an empty filter matches every label.
		return value.startsWith(filter);
	}

	public void setLostList(List<String> lostList) {
		this.lostList = lostList;
		refreshRowList();
	}

	private void refreshRowList() {
		synchronized (rows) {
			// Lost-list entries are copied in first; then each node either appends its label
			// (normal mode) or strips its entry (lost mode).
			rows.clear();
			if (lostList != null) {
				rows.addAll(lostList);
			}
			synchronized (nodes) {
				for (Node node : nodes) {
					addNodeToTable(node);
				}
			}
		}
		this.fireTableDataChanged();
	}

	private String getRowValueByNode(Node node) {
		String result = null;
		if (nodeNameProvider != null && isShowNames()) {
			// The name is looked up by the string form of the id parameter's value; for example,
			// id 12 mapped to Kitchen labels the node Kitchen. A missing or empty name falls back
			// to the displayed parameter's value.
			result = nodeNameProvider.getNodeName(node.getParameter(idParameterName).getValue().toString());
		}

		if ((result == null) || ("".equals(result))) {
			result = node.getParameter(displayedParameter).getValue().toString();
		}

		return result;

	}

	/**
	 * Gets the longest prefix, starting from the current filter, which all rows have in common.
	 * @return the common prefix of the rows
	 */
	public String getAutoCompleate() {
		boolean exists = true;
		String result = filter;
		synchronized (rows) {
			if (rows.size() > 0) {
				String test = rows.get(0);
				// Extends the candidate by one character of the first row at a time until some row
				// stops matching, then drops the last character; rows node10 and node11 with
				// filter n give node1.
				while (exists && result.length() < test.length()) {
					result = test.substring(0, result.length() + 1);
					for (String value : rows) {
						if (!value.startsWith(result)) {
							exists = false;
						}
					}
				}
				if (!exists) {
					result = result.substring(0, result.length() - 1);
				}
			}
		}
		return result;
	}

	public String getDisplayedParameter() {
		return displayedParameter;
	}

	public void setDisplayedParameter(String displayedParameter) {
		this.displayedParameter = displayedParameter;
		refreshRowList();
	}

	public Object getValueAt(int row, int col) {
		if (col == 0) {
			synchronized (rows) {
				if (row < rows.size()) {
					return rows.get(row);
				} else {
					// A row past the end means the rows shrank after the table read the count; the
					// full-change event makes the table read it again.
					this.fireTableDataChanged();
					return null;
				}
			}
		}
		return null;
	}

	public String getColumnName(int i) {
		return colNames[i];
	}

	public void setNodeNameProvider(NodeNameProvider nodeNameProvider) {
		this.nodeNameProvider = nodeNameProvider;
		refreshRowList();
	}

	public int getRowNumberByNode(Node node) {
		return rows.indexOf(getRowValueByNode(node));
	}

	public int getRowNumber(String rowValue) {
		return rows.indexOf(rowValue);
	}

	public Node getNodeByRowNumber(int rowNumber) {
		Node result = null;
		String rowValue = null;
		synchronized (rows) {
			if (rows.size() > rowNumber) {
				rowValue = rows.get(rowNumber);
			}
		}
		if (rowValue != null) {
			synchronized (nodes) {
				for (Node node : nodes) {
					// The first node whose label equals the row text wins; a lost-list row with no
					// node gives null.
					if (rowValue.equals(getRowValueByNode(node))) {
						result = node;
						break;
					}
				}
			}
		}

		return result;
	}
}
