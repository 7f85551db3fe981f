/*
 * Swing panel that draws a network model as node views joined to their parents by connectors,
 * keeps those views in step with model change events, and lets the user select, drag and rename
 * nodes. Model events arrive through changeNetModelState and add, refresh or remove views. A
 * background thread started by the constructor wakes every 100 ms and either reruns the layout or
 * just repaints. The view list and connector map are guarded by modelLock, and the list is also
 * synchronized on itself for lookups done without that lock. Selections made here go to an
 * optional NodeSelectionManager; selections reported by the manager come back through nodeSelected
 * without being echoed.
 */
package com.calrotec.wsnlibrary.netmodel.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.NodeParameter;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeActionListener;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;
import com.calrotec.wsnlibrary.netmodel.ui.layouts.EnergyLayout;
import com.calrotec.wsnlibrary.netmodel.ui.layouts.NodeLayout;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.DefaultNodeConnector;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.MouseAction;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeConnector;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DefaultNetContainer extends JPanel implements NetContainer, Runnable, NetModelChangeListener, NodeSelectionListener
{
	private static final long serialVersionUID = -348939570870719735L;
	
	private NodeLayout nodeLayout;
	
	/**
	 * Views in insertion order; paint order and mouse hit-test order both follow it, so the
	 * earliest added view wins where bounds overlap.
	 */
	private LinkedList<NodeView> nodesList;
	/**
	 * At most one connector per child view, keyed by the child and drawn towards its parent view;
	 * root views have no entry.
	 */
	private HashMap<NodeView, NodeConnector> connectorsList;
	
	/**
	 * Maps id parameter values to user-given names; shared through the OSGi service registry and
	 * persisted to NODES_NAMES_FILE.
	 */
	private NodeNameProvider nodesNames;
	
	/**
	 * Sleep in milliseconds between refresh-loop passes; invalidate treats twice this (200 ms)
	 * without a finished pass as a stalled loop.
	 */
	private final int REFRESH_TIME = 100;
	
	private static final String NODES_NAMES_FILE = "nodesNames.nam"; 
	
	/**
	 * Guards nodesList, connectorsList and the layout against concurrent use by the event thread,
	 * the refresh thread and callers delivering model events.
	 */
	private ReentrantLock modelLock = new ReentrantLock();
	
	private LinkedList<NodeActionListener> actionListeners = new LinkedList<NodeActionListener>();
	
	private NodeViewSelection selection;
	
	private float scale = 1.0f;
	
	/**
	 * Node parameter whose string value identifies a node for stored names and for findNodeByName.
	 */
	private String idFieldName = "FullAddress";
	/**
	 * Parameter used as the label when it has a value; it takes precedence over the stored name.
	 */
	private String nameFieldName = "Name";
	private NodeSelectionManager selectionManager = null;
	
	/**
	 * Instantiated reflectively by createConnector, so it needs an accessible no-argument
	 * constructor.
	 */
	private Class<? extends NodeConnector> connectorClass = DefaultNodeConnector.class;
	
	/**
	 * Written by the refresh thread at the end of each pass and read by invalidate on other
	 * threads.
	 */
	private long lastRefreshTime = 0;
	private Thread refreshThread;
	
	@SuppressWarnings("unchecked")
	public DefaultNetContainer() {
		super();
		// Reuses the first NodeNameProvider already registered so containers share names,
		// otherwise registers a new one; Activator.context must already be set, meaning the bundle
		// has started.
		Collection<NodeNameProvider> colections = ServiceController.getServices(Activator.context, NodeNameProvider.class);
		if (colections!=null && !colections.isEmpty())
			nodesNames = colections.iterator().next();
		else {
			nodesNames = new NodeNameProvider();
			Activator.context.registerService(NodeNameProvider.class, nodesNames, null);
		}
			
		setDoubleBuffered(true);
		
		setBackground (Color.white);
		
		nodeLayout = new EnergyLayout();
		
		connectorsList = new HashMap<NodeView, NodeConnector>();
		
		selection = new NodeViewSelection();
		
		nodesList = new LinkedList<NodeView>();
		
		nodesNames.loadNames(NODES_NAMES_FILE);
		
		addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Selecting a view disables layout for it so dragging is not fought by the layout;
				// releasing hands it back.
				NodeView selectedNode = selection.getSelectedNode();
				if (selectedNode!=null)
					selectedNode.enableLayout(true);
			}
			
			@Override
			public void mousePressed(MouseEvent e)
			{
				modelLock.lock();
				try {
					boolean processResult = false;
					// The selected view gets the press first; only if it does not consume it is a
					// new view picked by hit-testing the list in order.
					if (selection.getSelectedNode()!=null)
						processResult = selection.getSelectedNode().processAction(new MouseAction(e.getX(), e.getY(), MouseAction.Type.PRESSED, this));
					
					if (!processResult) {
						Iterator<NodeView> iter = nodesList.iterator();
						while (iter.hasNext()) {
							NodeView node = iter.next();
							if (node.getBounds().contains(e.getPoint())) {
								selectNode(node);
								break;
							}
						}
					}
				} finally {
					modelLock.unlock();
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{}
			
			@Override
			public void mouseEntered(MouseEvent e)
			{}
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Double-click opens a dialog prefilled with the current label. Null means
				// cancelled; a changed non-empty name is stored under the node's id value, saved
				// and shown, while an empty name drops the stored name and clears the label.
				if (e.getClickCount()==2 && selection.getSelectedNode()!=null) {
					String newName = (String) JOptionPane.showInputDialog(
							DefaultNetContainer.this, 
							"Please input node name",
							"Enter node name",
							JOptionPane.INFORMATION_MESSAGE,
							null,
							null,
							selection.getSelectedNode().toString()
					);
					
					if (newName!=null) {
						if (!selection.getSelectedNode().toString().equals(newName)) {
							if (newName!=null && !"".equals(newName)) {
								nodesNames.setNodeName(selection.getSelectedNode().getNode().getParameter(idFieldName).getValue().toString(), newName);
								nodesNames.saveNames(NODES_NAMES_FILE);
								selection.getSelectedNode().setLabel(newName);
							} else {
								nodesNames.removeNodeName(selection.getSelectedNode().getNode().getParameter(idFieldName).getValue().toString());
								selection.getSelectedNode().setLabel(null);
							}
						}
						
						invalidate();
					}
				}
			}
		});
		
		addMouseMotionListener(new MouseMotionListener() {
			
			@Override
			public void mouseMoved(MouseEvent e)
			{
				 if (selection.getSelectedNode()!=null)
					 selection.getSelectedNode().processAction(new MouseAction(e.getX(), e.getY(), MouseAction.Type.OVER, this));
			}
			
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Moves the selected view by writing the pointer position into the rectangle
				// returned by getBounds; invalidate then asks the layout to refresh.
				modelLock.lock();
				try {
					if (selection.getSelectedNode()!=null) {
						Rectangle bounds = selection.getSelectedNode().getBounds();
						bounds.x = e.getX();
						bounds.y = e.getY();
					}
				} finally {
					modelLock.unlock();
				}
				
				invalidate();
			}
		});
		
		// Started last so the refresh thread runs only once every field above is initialised.
		startRefreshThread();
	}
	
	private void startRefreshThread()
	{
		refreshThread = new Thread(this);
		refreshThread.start();
	}
	
	private void restartRefreshThread()
	{
		// Interrupting only cuts the current sleep short; run swallows the exception and begins
		// its next pass at once, and no new thread is created.
		try {
			System.err.println("Restart refresh thread");
			refreshThread.interrupt();
		} catch (Exception e) {}
	}
	
	public void setSelectionManager(NodeSelectionManager selectionManager)
	{
		this.selectionManager = selectionManager;
	}

	public NodeNameProvider getNodesNames() {
		return nodesNames;
	}

	@SuppressWarnings("unchecked")
	private NodeConnector createConnector(NodeView source, NodeView target)
	{
		NodeConnector nodeConnector = null;
		try {
			nodeConnector = connectorClass.newInstance();
			nodeConnector.setSource(source);
			nodeConnector.setTarget(target);
		} catch (Exception e) {
			SysLogger.getLogger(getClass()).warn("Can't instanciate node from class '"+connectorClass+"'", e);
			nodeConnector = new DefaultNodeConnector(source, target);
		}
		
		return nodeConnector;
	}
	
	public void setNodeConnectorClass(Class<? extends NodeConnector> clazz) {
		this.connectorClass = clazz; 
	}
	
	/**
	 * Selects a view and reports it to the selection manager, which forwards it to its other
	 * listeners but not back to this container.
	 */
	public void selectNode(NodeView node)
	{
		setSelectedNodeView(node);
		if (selectionManager!=null)
			selectionManager.nodeSelected(new NodeSelectionEvent(selection.getSelectedNode().getNode(), this));
	}
	
	/**
	 * Updates the selection without notifying the manager: layout is re-enabled on the previous
	 * view and disabled on the new one, so the layout leaves the selected node where it is.
	 */
	protected void setSelectedNodeView(NodeView node) 
	{
		if (selection.getSelectedNode()!=null)
			selection.getSelectedNode().enableLayout(true);
		selection.setSelectedNode(node);
		if (node!=null)
			selection.getSelectedNode().enableLayout(false);
		repaint();
	}

	public NodeLayout getNodeLayout()
	{
		return nodeLayout;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		modelLock.lock();
		try {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Nodes are painted first and connectors after, so connector lines are drawn over node
			// shapes.
			Iterator<NodeView> iter = nodesList.iterator();
			while (iter.hasNext()) {
				NodeView node = iter.next();
				node.paint(g);
			}
			
			Iterator<NodeConnector> connectorsIter = connectorsList.values().iterator();
			while (connectorsIter.hasNext()) {
				NodeConnector connector = connectorsIter.next();
				connector.paint(g);
			}
			
		} finally {
			modelLock.unlock();
		}
	}
	
	public void addNodeView(Node node)
	{
		NodeView nodeView = null;

		modelLock.lock();
		try {
			nodeView = nodeLayout.createNode(node);
			nodeView.setScale(scale);
			
			synchronized (nodesList) {
				nodesList.add(nodeView);
			}
	
			// A parent that has no view yet yields null and no connector; one is only added later
			// if refreshNode runs for this node after its parent appears.
			NodeView parentNode = findNode(node.getParent());
			nodeView.setParentView(findNode(node.getParent()));
			
			String label = null;
			// Label rule: the name parameter when it has a value, otherwise the stored name for
			// the id value; a null result leaves the view's label untouched.
			NodeParameter parameter = node.getParameter(nameFieldName);
			if (parameter!=null && parameter.getValue()!=null)
				label = node.getParameter(nameFieldName).getValue().toString();
			else
				label = nodesNames.getNodeName(node.getParameter(idFieldName).getValue().toString());
			if (label!=null)
				nodeView.setLabel(label);
	
			if (parentNode!=null) {
				NodeConnector nodeConnector = createConnector(nodeView, parentNode);
				connectorsList.put(nodeView, nodeConnector);
			}
			
			nodeLayout.placeNode(nodeView, this);
		} finally {
			modelLock.unlock();
		}
		
		// Called after the lock is released; invalidate may wake the refresh thread, which then
		// needs modelLock itself.
		invalidate();
		repaint();
	}
	
	public String getNameFieldName() {
		return nameFieldName;
	}

	public void setNameFieldName(String nameFieldName) {
		this.nameFieldName = nameFieldName;
	}

	/**
	 * Overrides Swing's invalidate: marks the layout dirty and, if no refresh pass has finished
	 * for over 200 ms (lastRefreshTime 1000, now 1250 gives 250 > 200), interrupts the refresh
	 * thread's sleep.
	 */
	public void invalidate() {
		nodeLayout.refresh();
		if (System.currentTimeMillis()-lastRefreshTime>2*REFRESH_TIME)
			restartRefreshThread();
	}
	
	public void refreshNode(Node node)
	{
		modelLock.lock();
		try {
			// Nodes without a view are ignored here, though invalidate and repaint still run.
			NodeView nodeView = findNode(node);
			if (nodeView!=null) {
				String label = null;
				NodeParameter parameter = node.getParameter(nameFieldName);
				if (parameter!=null && parameter.getValue()!=null)
					label = node.getParameter(nameFieldName).getValue().toString();
				else
					label = nodesNames.getNodeName(node.getParameter(idFieldName).getValue().toString());
				if (label!=null)
					nodeView.setLabel(label);
				
				NodeView parentNode = findNode(node.getParent());
				// Parent view changed: the old connector is dropped and a new one made only if the
				// new parent is shown; otherwise the existing view and its connector are just
				// refreshed.
				if (parentNode!=nodeView.getParent()) {
					connectorsList.remove(nodeView);
					if (parentNode!=null) {
						NodeConnector nodeConnector = createConnector(nodeView, parentNode);
						connectorsList.put(nodeView, nodeConnector);
					}
					nodeView.setParentView(parentNode);
					nodeView.refresh();
				} else {
					nodeView.refresh();

					NodeConnector connector = connectorsList.get(nodeView);
					if (connector != null)
						connector.refresh();
				}
			}
		} finally {
			modelLock.unlock();
		}
		invalidate();
		repaint();
	}
	
	public NodeView removeNode(Node node) 
	{
		NodeView result = null;
		modelLock.lock();
		try {
			result = findNode(node);
			
			if (result!=null) {
				synchronized (nodesList) {
					nodesList.remove(result);
				}
				result.setParentView(null);
				
				// Iterates over a copy so the loop is unaffected if detaching a child alters the
				// child list; children stay listed but lose their connectors.
				Iterator<NodeView> iter = new LinkedList<NodeView>(result.getChildsView()).iterator();
				while (iter.hasNext()) {
					NodeView child = iter.next();
					child.setParentView(null);
					connectorsList.remove(child);
				}
				connectorsList.remove(result);
			}
		} finally {
			modelLock.unlock();
		}
		
		invalidate();
		repaint();
		
		return result;
	}
	
	/**
	 * Returns the live list, not a copy; iterate it while synchronized on it, as this class does.
	 */
	public List<NodeView> getNodesViews() {
		return nodesList;
	}

	/**
	 * Applies every stored name to the views whose id value matches it.
	 */
	public void setNodesNames(NodeNameProvider nodesNames)
	{
		this.nodesNames = nodesNames;
		if (nodesNames!=null) {
			Iterator<String> iter = nodesNames.getNodesNames().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				setNameToNodeView(key, nodesNames.getNodeName(key));
			}
		}
	}
	
	public void run()
	{
		// Loops without end: a dirty layout triggers a full refresh, otherwise only a repaint,
		// then the pass is time-stamped and the thread sleeps.
		for (;;) {
			if (nodeLayout.isNeedRefresh())
				refresh();
			else
				repaint();
			
			lastRefreshTime = System.currentTimeMillis();
			try { 
				Thread.sleep(REFRESH_TIME); 
			}
			catch (InterruptedException e) {}
		}
	}

	public void setNodeLayout(NodeLayout nodeLayout)
	{
		this.nodeLayout = nodeLayout;
	}
	
	private void refresh() 
	{
		modelLock.lock();
		try {
			// Runs under modelLock on the refresh thread: the layout positions views, connectors
			// follow their endpoints, then the preferred size is recomputed.
			nodeLayout.layout(this);
			
			Iterator<NodeConnector> iter = connectorsList.values().iterator();
			while (iter.hasNext()) {
				NodeConnector connector = iter.next();
				connector.layout();
			}

			Dimension prefferedSize = getPreferredSize();
			final Dimension newSize = nodeLayout.calculatePreferredSize(this, getWidth(), getHeight());
			// setPreferredSize and the parent relayout touch Swing state, so they are queued to
			// the event thread; newSize is final so the runnable can capture it.
			if (!prefferedSize.equals(newSize)) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setPreferredSize(newSize);
			            // Forces the parent to lay out again on the event thread so scroll panes
			            // pick up the new preferred size.
			            if (getParent()!=null && getParent().getLayout()!=null)
			                getParent().getLayout().layoutContainer(getParent());
					}
				});
			}
			
			repaint();
		} finally {
			modelLock.unlock();
		}
	}
	
	public void validate() 
	{
		// Every Swing validation also marks the layout dirty through the overridden invalidate.
		super.validate();
		invalidate();
	}

	private void setNameToNodeView(String keyForSearch, String label)
	{
		modelLock.lock();
		try {
		synchronized (nodesList) {
			Iterator<NodeView> iter = nodesList.iterator();
			while (iter.hasNext()) {
				NodeView nodeView = iter.next();

				// Compares the id value's string form; every matching view gets the label, not
				// just the first.
				if (nodeView.getNode().getParameter(idFieldName).getValue().toString().equals(keyForSearch)) {
					nodeView.setLabel(label);
				}
			}
		}
		} finally {
			modelLock.unlock();
		}
	}

	/**
	 * Matches by identity, not equals. Given a null parent it returns null unless some view holds
	 * a null node, which is how root nodes end up without a connector.
	 */
	protected NodeView findNode(Node n)
	{
		NodeView result = null;
		synchronized (nodesList) {
			Iterator<NodeView> iter = nodesList.iterator();
			while (iter.hasNext()) {
				NodeView node = iter.next();
				if (node.getNode()==n) {
					result = node;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first view in list order whose parameter string equals paramVale; views lacking
	 * the parameter or its value are skipped.
	 */
	public NodeView findNodeByParameter(String paramName, String paramVale)
	{
		NodeView result = null;
		synchronized (nodesList) {
			Iterator<NodeView> iter = nodesList.iterator();
			while (iter.hasNext()) {
				NodeView node = iter.next();
				NodeParameter param = node.getNode().getParameter(paramName);
				if (param!=null && param.getValue()!=null && paramVale.equals(param.getValue().toString())) {
					result = node;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reverse lookup: the name provider turns the name into an id value, which is then matched
	 * against idFieldName; unknown names give null.
	 */
	public NodeView findNodeByName(String name)
	{
		String id = nodesNames.getKeyByName(name);
		if (id!=null) {
			return findNodeByParameter(idFieldName, id);
		}
		else
			return null;
	}
	
	public void addNodeActionListener(NodeActionListener l)
	{
		synchronized (actionListeners) {
			actionListeners.add(l);
		}
	}
	
	public void removeNodeActionListener(NodeActionListener l)
	{
		synchronized (actionListeners) {
			actionListeners.remove(l);
		}
	}

	/**
	 * Dispatches model events by type; any other type is ignored.
	 */
	@Override
	public void changeNetModelState(NetModelChangeEvent event) {
		if (event.getType()==NetModelChangeEvent.NetModelChangeEventType.NODE_ADDED) {
			addNodeView(event.getNode());
		} else if (event.getType()==NetModelChangeEvent.NetModelChangeEventType.NODE_REMOVED) {
			removeNode(event.getNode());
		} else if (event.getType()==NetModelChangeEvent.NetModelChangeEventType.NODE_CHANGED) {
			refreshNode(event.getNode());
		}
	}

	/**
	 * Called by the selection manager for selections made elsewhere; uses setSelectedNodeView so
	 * the manager is not notified again, and a node with no view here clears the selection.
	 */
	@Override
	public void nodeSelected(NodeSelectionEvent event)
	{
		setSelectedNodeView(findNode(event.getSelectedNode()));	
	}
}
