/*
 * Swing panel that shows the node list from a NodesTableModel in a single-column table. Above the
 * table sit a lost-list toggle, a show-names toggle, an optional displayed-parameter selector and
 * a prefix filter field. Model changes arrive through setNetModel and changeNetModelState. Row
 * selections made by the user go to the NodeSelectionManager, and selections from elsewhere arrive
 * via nodeSelected. The disableSelectionListen flag keeps these two directions from echoing each
 * other.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionEvent;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionListener;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionManager;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * NodesListComponent is panel for visualization of the list of nodes.
 * 
 * 
 */
public class NodesListComponent extends JPanel implements NetModelChangeListener, NodeSelectionListener {
    private SysLogger logger = SysLogger.getLogger(this.getClass());

	private static final long serialVersionUID = -7053630840681989883L;
	private JTable nodesTable;
	private NodeSelectionManager selectionManager = null;
	/**
	 * True only while nodeSelected runs; the selection model notifies its listeners during the
	 * setSelectionInterval call, so the listener sees the flag set.
	 */
	private boolean disableSelectionListen = false;

	public NodesListComponent(final String idParameterName, String[] parameterNames) {
		super(new BorderLayout());
		// idParameterName becomes both the identifying parameter and the initially displayed
		// parameter in the model.
		nodesTable = new JTable(new NodesTableModel(idParameterName));

		// Create the scroll pane and add the table to it.
		JScrollPane scrollPane = new JScrollPane(nodesTable);
		nodesTable.getColumn(nodesTable.getColumnName(0)).setPreferredWidth(20);
		nodesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// In single-selection mode, setSelectionInterval in nodeSelected selects only its second
		// index.
		nodesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		nodesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				// Selections made programmatically in nodeSelected are not forwarded
				if (!disableSelectionListen) {
					Node n = null;
					int row = nodesTable.getSelectedRow();
					// An empty selection gives row -1, and a row with no matching node gives null,
					// so the manager can receive an event carrying a null node.
					if (row >= 0) {
						n = ((NodesTableModel) nodesTable.getModel()).getNodeByRowNumber(row);
					}
					// Without a selection manager, the user's selection stays local to this table.
					if (getSelectionManager() != null) {
						getSelectionManager().nodeSelected(new NodeSelectionEvent(n, NodesListComponent.this));
					}
				}
			}
		});

		// Add the scroll pane to this panel.
		add(scrollPane);

		JPanel buttonPanel = new JPanel(new GridLayout(2, 1));

		Box hbox = Box.createHorizontalBox();
		final JToggleButton enableLostList = new JToggleButton(new ImageIcon(getClass().getClassLoader()
				.getResource("images/clear.png")));

		enableLostList.setToolTipText("Toggle lost nodes list");
		enableLostList.setPreferredSize(new Dimension(22, 22));

		enableLostList.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Pressing the toggle loads a text file of row labels, one per line and trimmed,
				// as the lost list; the last directory used is kept in user Preferences under
				// lostDirPath, starting at c:/.
				if (enableLostList.isSelected()) {
					Preferences pref = Preferences.userNodeForPackage(NodesListComponent.class);
					String lostDirPath = pref.get("lostDirPath", "c:/");
					JFileChooser chooser = new JFileChooser(lostDirPath);
					if (chooser.showOpenDialog(NodesListComponent.this) == JFileChooser.APPROVE_OPTION) {
						try {
							LineNumberReader read = new LineNumberReader(new FileReader(chooser.getSelectedFile()));
							LinkedList<String> lostList = new LinkedList<String>();
							String line = null;

							while ((line = read.readLine()) != null) {
								lostList.add(line.trim());
							}
							((NodesTableModel) nodesTable.getModel()).setLostList(lostList);
						} catch (FileNotFoundException e1) {
						    logger.error("", e1);
						} catch (IOException e1) {
						    logger.error("", e1);
						}
						// The directory is stored even if reading the file failed; only a
						// cancelled dialog skips this step.
						pref.put("lostDirPath", chooser.getSelectedFile().getParent());
						try {
							pref.flush();
						} catch (BackingStoreException e1) {
							SysLogger.getLogger(getClass()).warn("Can't save preferences", e1);
						}
					} else {
						// A cancelled dialog releases the toggle again, so the button matches the
						// model, which keeps its previous lost list.
						enableLostList.setSelected(false);
					}
				} else {
					((NodesTableModel) nodesTable.getModel()).setLostList(null);
				}
			}
		});

		hbox.add(enableLostList);

		final JToggleButton enableNames = new JToggleButton(new ImageIcon(getClass().getClassLoader()
				.getResource("images/names.png")));

		enableNames.setToolTipText("Enable names");
		enableNames.setPreferredSize(new Dimension(22, 22));
		// The button starts in the model's current state, and the model shows names by default.
		enableNames.setSelected(((NodesTableModel) nodesTable.getModel()).isShowNames());
		enableNames.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((NodesTableModel) nodesTable.getModel()).setShowNames(enableNames.isSelected());
			}
		});

		hbox.add(enableNames);
		// The selector appears only when parameter names are supplied; choosing one changes which
		// parameter value labels the nodes that have no name.
		if (parameterNames != null) {
			final JComboBox parameterSelector = new JComboBox(parameterNames);
			parameterSelector.setSelectedItem(((NodesTableModel) nodesTable.getModel()).getDisplayedParameter());
			parameterSelector.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					((NodesTableModel) nodesTable.getModel()).setDisplayedParameter(parameterSelector.getSelectedItem()
							.toString());
				}
			});

			hbox.add(parameterSelector);
		}

		buttonPanel.add(hbox);

		hbox = Box.createHorizontalBox();
		hbox.add(new JLabel("Filter: "));

		final JTextField filterField = new JTextField();
		// Every caret move, including each keystroke, reapplies the filter, which rebuilds the
		// whole row list.
		filterField.addCaretListener(new CaretListener() {

			@Override
			public void caretUpdate(CaretEvent e) {
				((NodesTableModel) nodesTable.getModel()).setFilter(filterField.getText());

			}
		});

		// Focus traversal keys are disabled so that Tab reaches the key listener below instead of
		// moving focus.
		filterField.setFocusTraversalKeysEnabled(false);
		filterField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Tab replaces the filter text with the longest prefix that all visible rows
				// share.
				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					filterField.setText(((NodesTableModel) nodesTable.getModel()).getAutoCompleate());
				}
			}
		});
		hbox.add(filterField);

		buttonPanel.add(hbox);

		add(buttonPanel, BorderLayout.NORTH);
	}

	public void setNetModel(Set<Node> ns) {
		// Locking on the model orders this bulk load against the add and remove handling in
		// changeNetModelState, which locks the same object.
		synchronized (nodesTable.getModel()) {
			((NodesTableModel) nodesTable.getModel()).addAllNodes(ns);
		}

		this.revalidate();
		repaint();
	}

	/**
	 * Installing a name provider rebuilds every row, since row text depends on it.
	 */
	public void setNodesNames(NodeNameProvider nnp) {
		((NodesTableModel) nodesTable.getModel()).setNodeNameProvider(nnp);
		this.revalidate();
		repaint();
	}

	public void changeNetModelState(NetModelChangeEvent e) {
		synchronized (nodesTable.getModel()) {
			// Only NODE_ADDED and NODE_REMOVED touch the model, and the model fires its own row
			// events for each.
			if (e.getType() == NetModelChangeEvent.NetModelChangeEventType.NODE_ADDED) {
				((NodesTableModel) nodesTable.getModel()).addNode(e.getNode());
			} else if (e.getType() == NetModelChangeEvent.NetModelChangeEventType.NODE_REMOVED) {
				((NodesTableModel) nodesTable.getModel()).removeNode(e.getNode());
			} else {
				// Ignore other events
			}

		}
		this.revalidate();
		this.repaint();

	}

	@Override
	public void nodeSelected(NodeSelectionEvent ne) {
		disableSelectionListen = true;
		// A null selection selects the first row rather than clearing the selection.
		if (ne.getSelectedNode() == null) {
			nodesTable.getSelectionModel().setSelectionInterval(0, 0);
		} else {
			// Only the node's row, the second index, ends up selected; getRowNumberByNode matches
			// by label.
			nodesTable.getSelectionModel().setSelectionInterval(0,
					((NodesTableModel) nodesTable.getModel()).getRowNumberByNode(ne.getSelectedNode()));
		}
		// The flag is cleared right after the change, so later user clicks are forwarded again.
		disableSelectionListen = false;

	}

	public NodeSelectionManager getSelectionManager() {
		return selectionManager;
	}

	public void setSelectionManager(NodeSelectionManager selectionManager) {
		this.selectionManager = selectionManager;
	}

}
