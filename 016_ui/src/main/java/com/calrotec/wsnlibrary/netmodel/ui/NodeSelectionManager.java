/*
 * Shared selection hub: records the last selected node and relays each selection event to every
 * registered listener except the event's source. The listener list is created on first add and
 * locked on itself while changed or walked.
 */
package com.calrotec.wsnlibrary.netmodel.ui;

import com.calrotec.wsnlibrary.netmodel.Node;

import java.util.Iterator;
import java.util.LinkedList;

public class NodeSelectionManager implements NodeSelectionListener {
	
	private LinkedList<NodeSelectionListener> selectionListeners = null;

	private Node selectedNode = null;

	public Node getSelectedNode() {
		return selectedNode;
	}
	
	public void nodeSelected(NodeSelectionEvent event)
	{
		selectedNode = event.getSelectedNode();
		if (selectionListeners!=null) {
			synchronized (selectionListeners) {
				Iterator<NodeSelectionListener> iter = selectionListeners.iterator();
				while (iter.hasNext()) {
					NodeSelectionListener l = iter.next();
					// Identity check against the source prevents a loop where a container selects,
					// notifies the manager and is notified back.
					if (l!=event.getSource())
						l.nodeSelected(event);
				}
			}
		}
	}
	
	public void addNodeViewSelectionListener(NodeSelectionListener selectionListener)
	{
		if (selectionListeners==null)
			selectionListeners = new LinkedList<NodeSelectionListener>();
		synchronized (selectionListeners) {
			selectionListeners.add(selectionListener);
		}
	}
	
	public void removeNodeViewSelectionListener(NodeSelectionListener selectionListener)
	{
		if (selectionListeners!=null) {
			synchronized (selectionListeners) {
				selectionListeners.remove(selectionListener);
			}
		}
	}
}
