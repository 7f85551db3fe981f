package com.calrotec.wsnlibrary.netmodel.ui.components;

import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionEvent;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionListener;

import javax.swing.JTable;

/**
 * NodeParametersComponent is panel which represents node parameters in tabular form.
 * 
 */
public class NodeParametersComponent extends JTable implements NodeSelectionListener, NetModelChangeListener{

	private static final long serialVersionUID = -5006397802783794537L;

	/**
	 * The model must be set before column 0 can be looked up by its name to narrow it.
	 */
	public NodeParametersComponent() {
		super();
		setModel(new NodeParametersTableModel());
		getColumn(getColumnName(0)).setPreferredWidth(20);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	}

	/**
	 * Show node parameters in table form.
	 * 
	 * @param node <code>Node</code> which parameters will be shown
	 */
	public void setNode(Node node) {		
			((NodeParametersTableModel)getModel()).setNode(node);
			// The table model does not fire change events on setNode, so layout and painting are
			// requested here.
			this.revalidate();
			this.repaint();
	}

	public void nodeSelected(NodeSelectionEvent ne) {
		setNode(ne.getSelectedNode());
	}

	
	/**
	 * Parameter values are read on each paint, so repainting is enough to show updated values.
	 */
	public void changeNetModelState(NetModelChangeEvent e) {
		repaint();
	}

}
