/*
 * Shows one tab for each history-type parameter of a node: a table view for
 * DiffHistoryNodeParameter values and a chart view for other HistoryNodeParameter values. Node
 * selection events are passed to the Swing event thread with invokeLater, and setNode then decides
 * whether the tabs must be rebuilt by comparing the node's history parameter names, in order,
 * against tabMap. parameterName remembers the name of the selected tab so that a rebuild can
 * select the same parameter again. Model change events only trigger a repaint.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

import com.calrotec.wsnlibrary.netmodel.DiffHistoryNodeParameter;
import com.calrotec.wsnlibrary.netmodel.HistoryNodeParameter;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.NodeParameter;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionEvent;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionListener;
import com.calrotec.wsnlibrary.netmodel.ui.components.history.AbstractParameterHistoryView;
import com.calrotec.wsnlibrary.netmodel.ui.components.history.ParameterHistoryChartView;
import com.calrotec.wsnlibrary.netmodel.ui.components.history.ParameterHistoryTableView;

import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class ParameterHistoryComponent extends JTabbedPane implements
		NodeSelectionListener, NetModelChangeListener {

	private static final long serialVersionUID = -717075429374793942L;
	private String parameterName = null;

	/**
	 * Maps each tab index to its parameter name; it is used both to detect changed parameters and
	 * to turn a selected index back into a name.
	 */
	private HashMap<Integer, String> tabMap;
	private Node currentNode = null;

	public ParameterHistoryComponent() {
		setPreferredSize(new Dimension(270, 700));
		tabMap = new HashMap<Integer, String>();
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public void setNode(Node node) {
		boolean reinit = false;
		// For the same node, each history parameter name is compared with the name already shown
		// at that tab position, and the comparison stops at the first mismatch.
		if (node != null && node == currentNode) {
			// rebuild only if the set of history parameters has changed
			int tab = 0;
			for (Object o : (Collection<?>) node.getParameters()) {
				String name = (String) o;
				NodeParameter p = node.getParameter(name);
				AbstractParameterHistoryView view = null;

				// The Diff check comes first, so a parameter that matches both types gets the
				// table view.
				if (p instanceof DiffHistoryNodeParameter) {
					view = new ParameterHistoryTableView(node.getClass());
				} else if (p instanceof HistoryNodeParameter) {
					view = new ParameterHistoryChartView(node.getClass());
				}

				if (view != null) {
					// For example, if tabMap holds {0:"temp", 1:"rssi"} and the node's second
					// history parameter is now "battery", then tabMap.get(1) differs and the tabs
					// are rebuilt.
					if (!name.equals(tabMap.get(tab))) {
						reinit = true;
						break;
					}
					tab++;
				}

			}
		} else {
			reinit = true;
		}

		if (reinit) {
			currentNode = node;
			tabMap.clear();
			removeAll();

			if (node != null) {
				int selTab = 0;
				int tab = 0;

				// The remembered name is read before any tabs are added, because the overridden
				// setSelectedIndex overwrites parameterName whenever the selection changes.
				String param = parameterName;
				for (Object o : (Collection<?>) node.getParameters()) {
					String name = (String) o;
					if (name.equals(param)) {
						// The current tab count is the index that this parameter's view will take
						// if it becomes a tab.
						selTab = tab;
					}
					NodeParameter p = node.getParameter(name);
					AbstractParameterHistoryView view = null;
					if (p instanceof DiffHistoryNodeParameter) {
						view = new ParameterHistoryTableView(node.getClass());
					} else if (p instanceof HistoryNodeParameter) {
						view = new ParameterHistoryChartView(node.getClass());
					}

					if (view != null) {
						view.setParameter((HistoryNodeParameter) p);
						// Keys must follow the addTab order, because setSelectedIndex looks names
						// up by tab index.
						tabMap.put(tab, name);
						addTab(name, view);
						tab++;
					}
				}

				// When the node has no history parameters there are no tabs, and selecting index 0
				// would be out of range.
				if (tab > 0) {
					setSelectedIndex(selTab);
				}
			}
		}
	}

	@Override
	public void setSelectedIndex(int index) {
		super.setSelectedIndex(index);
		// Keeps the remembered name in step with the user's choice, so the next rebuild restores
		// it; an index with no entry gives null.
		parameterName = tabMap.get(index);
	}

	@Override
	public void changeNetModelState(NetModelChangeEvent e) {
		repaint();
	}

	@Override
	public void nodeSelected(final NodeSelectionEvent e) {
		// setNode removes and adds Swing components, so it runs on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setNode(e.getSelectedNode());
			}
		});
	}
}
