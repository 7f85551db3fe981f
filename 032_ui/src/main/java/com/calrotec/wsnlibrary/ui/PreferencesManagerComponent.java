/*
 * Builds the preferences panel: a tree on the left of the registered PreferencesPage services,
 * grouped by the slash-separated segments of each page's path, and the selected page's editor on
 * the right. Selecting a page node swaps the right panel to that page's component. Before the
 * swap, if the page shown before is dirty, the user is asked to save, discard or cancel. Each
 * page's change events refresh the selected tree row, where dirty pages carry a trailing star, and
 * are passed on to this component's own listeners. flush and refresh act only on the page last
 * shown, while isDirty checks every page.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Manages preferences. Known implementation issues: Root node never becomes
 * visible
 */
public class PreferencesManagerComponent extends JPanel {

	private static final long serialVersionUID = -2649336679900473313L;

	private SysLogger log = SysLogger.getLogger(PreferencesManagerComponent.class);

	/**
	 * Copy-on-write, so a listener may add or remove listeners while firePreferencesChanged
	 * iterates without causing a ConcurrentModificationException.
	 */
	private List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	private DefaultMutableTreeNode root;

	private List<PreferencesPage> controllers;

	private JSplitPane splitPane;
	private JPanel rightPanel;

	private final JTree tree;

	private String preferencesPageToShowAtStartUp = null;
	/**
	 * Tree path of the page whose path ends with the startup string; it is set while nodes are
	 * built and selected once all of them are added.
	 */
	private TreePath pathToShow = null;

	/**
	 * Page whose component is in the right panel; it stays null until a page node is first
	 * selected.
	 */
	private PreferencesPage currentPage;

	/**
	 * Set just before the selection is put back in code, so the nested selection event fired by
	 * that revert returns at once.
	 */
	private boolean cancellingSelectionChange = false;

	public PreferencesManagerComponent(String preferencesPageToShowAtStartUp) {
		super(new BorderLayout());
		this.preferencesPageToShowAtStartUp = preferencesPageToShowAtStartUp;

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		add(splitPane);

		splitPane.setBorder(null);
		controllers = new LinkedList<PreferencesPage>();

		root = new DefaultMutableTreeNode();
		tree = new JTree(root);
		tree.setBorder(new EmptyBorder(0, 2, 0, 0));

		final JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setBorder(null);
		splitPane.setLeftComponent(scrollPane);
		splitPane.getLeftComponent().setMinimumSize(new Dimension(150, 5));
		splitPane.setDividerLocation(150);
		splitPane.setDividerSize(2);

		rightPanel = new JPanel(new BorderLayout());
		rightPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		rightPanel.setPreferredSize(new Dimension(600, 400));

		splitPane.setRightComponent(rightPanel);

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath oldTreePath = e.getOldLeadSelectionPath();
				TreePath newTreePath = e.getNewLeadSelectionPath();

				// A cleared selection or the echo of a revert is ignored, and either way the flag
				// is reset.
				if (newTreePath == null || cancellingSelectionChange) {
					cancellingSelectionChange = false;
					return;
				}

				
				DefaultMutableTreeNode newTreeNode = (DefaultMutableTreeNode) newTreePath.getLastPathComponent();
				// Group nodes hold plain strings, so selecting one leaves the right panel as it
				// was.
				if (newTreeNode.getUserObject() instanceof PreferencesPage) {
					boolean changePage = true;
					if (oldTreePath != null) {
						Object o = ((DefaultMutableTreeNode) oldTreePath.getLastPathComponent()).getUserObject();
						if (o instanceof PreferencesPage) {
							PreferencesPage oldPage = (PreferencesPage) o;
							if (oldPage.isDirty()) {
								int result = JOptionPane.showConfirmDialog(PreferencesManagerComponent.this, "Preferences were changed, whould you like to save them?", "Preferences were changed", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

								// OK_OPTION has the same value, 0, as YES_OPTION, so this branch
								// is the Yes answer.
								if (result == JOptionPane.OK_OPTION)
									oldPage.flush();
								if (result == JOptionPane.NO_OPTION)
									oldPage.setDefaults();
								
								// Repaints so the star on the old page's row shows the flush or
								// reset.
								tree.repaint();
								changePage = result != JOptionPane.CANCEL_OPTION;
							}
						}
					}

					if (changePage) {
						currentPage = (PreferencesPage) newTreeNode.getUserObject();
						rightPanel.removeAll();
						// A new component is created on every switch, and validate lays it out
						// inside the panel that is already showing.
						rightPanel.add(currentPage.createComponent());
						rightPanel.validate();
						rightPanel.repaint();
					} else {
						cancellingSelectionChange = true;
						// Puts the selection back on the old page, with the flag set above
						// absorbing the event this fires.
						tree.setSelectionPath(oldTreePath);
					}
				}
			}
		});

		tree.setCellRenderer(new TreeCellRenderer() {
			private TreeCellRenderer renderer = new DefaultTreeCellRenderer();
                        @Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				if (o instanceof PreferencesPage) {
					PreferencesPage page = (PreferencesPage) o;
					// A dirty page renders as its toString plus " *", e.g. "Network *".
					value = page.toString() + (page.isDirty() ? " *" : "");
				}
				Component c = renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				c.validate();
				c.invalidate();
				return c;
			}
		});

		refreshControllerList();
	}

	private final void refreshControllerList() {
		root.removeAllChildren();
		// Pages are fetched from the registered services on each call; sorting by path lists them
		// in path order within each group.
		List<PreferencesPage> prefs = new LinkedList<PreferencesPage>(ServiceController.getServices(Activator.context, PreferencesPage.class));
		Collections.sort(prefs, new Comparator<PreferencesPage>() {
			public int compare(PreferencesPage o1, PreferencesPage o2) {
				return o1.getPath().compareTo(o2.getPath());
			}
		});

		for (PreferencesPage page : prefs)
			addController(page);

		// getRowCount is read again on each pass, so rows revealed by expanding row i are reached
		// and expanded as well, which opens the whole tree.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);

		// The root carries no user object and serves only as the common parent.
		tree.setRootVisible(false);

		// Selecting here, after every node exists, fires the selection listener with no old path,
		// so the startup page appears without a prompt.
		if (pathToShow != null)
			tree.setSelectionPath(pathToShow);
	}

	private void addController(final PreferencesPage controller) {
		synchronized (controllers) {
			controllers.add(controller);
		}

		// Every segment except the last names a group node; the page node itself goes under the
		// deepest group and shows the page's toString.
		String[] path = controller.getPath().split("/");

		boolean found = true;
		int level = 0;

		DefaultMutableTreeNode node = root;
		if (node != null) {
			// Descends while each segment equals a child's user-object string; level ends one past
			// the first unmatched segment, or at path.length when all of them match.
			while (level < path.length && found) {
				found = false;
				for (int i = 0; i < node.getChildCount(); i++) {
					if (found)
						break;
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node.getChildAt(i);
					if (path[level].equals(treeNode.getUserObject().toString())) {
						node = treeNode;
						found = true;
					}
				}

				level++;
			}

			// Creates the missing groups from the first unmatched segment up to the next-to-last
			// one. For "A/B" on an empty tree, level is 1, so node "A" is created and the page
			// goes beneath it; if "A" already exists, level is 2 and nothing is created.
			if (level - 1 < path.length - 1) {
				for (int i = level - 1; i < path.length - 1; i++) {
					DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(path[i]);
					node.add(treeNode);
					node = treeNode;
				}
			}

			DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(controller);
			node.add(treeNode);

			// A later page whose path also ends with the startup string replaces the earlier
			// match.
			if (preferencesPageToShowAtStartUp != null && controller.getPath().endsWith(preferencesPageToShowAtStartUp))
				pathToShow = new TreePath(treeNode.getPath());
		}

		// The same listener object is added to every page, so removeNotify can remove it again.
		controller.addChangeListener(pageListener);
	}

	private final ChangeListener pageListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Updates the selected row rather than the row of the event's source, then lets the
			// dialog check isDirty again.
			TreePath path = tree.getSelectionPath();
			((DefaultTreeModel) tree.getModel()).nodeChanged((DefaultMutableTreeNode) path.getLastPathComponent());
			firePreferencesChanged();
		}
	};

	/**
	 * The pages outlive the dialog, so its listener leaves them when the dialog is disposed.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		for (PreferencesPage controller : controllers)
			controller.removeChangeListener(pageListener);
	}

	public void refresh() {
		try {
			// setDefaults on the shown page discards its edits, and any exception it throws is
			// logged instead of propagated.
			currentPage.setDefaults();
		} catch (Exception e) {
			log.error("Failed to refresh settings in " + currentPage, e);
		}
	}

	public void flush() {
		try {
			currentPage.flush();
		} catch (Exception e) {
			log.error("Failed to flush settings in " + currentPage, e);
		}
		// Repaints so the tree drops the star from the saved page.
		repaint();
	}

	public boolean isDirty() {
		// Returns true as soon as any registered page is dirty, and false when there are no pages.
		for (PreferencesPage controller : controllers) {
			if (controller.isDirty())
				return true;
		}

		return false;
	}

	public static int getPreferencesCount() {
		// Counts the currently registered pages without building a component.
		return ServiceController.getServices(Activator.context, PreferencesPage.class).size();
	}

	public void addChangeListener(ChangeListener changeListener) {
		listeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		listeners.remove(changeListener);
	}

	protected void firePreferencesChanged() {
		// Each listener gets a fresh event, and an exception from one is logged so the rest are
		// still notified.
		for (ChangeListener listener : listeners) {
			try {
				listener.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				log.error("Failed to notify change listener", e);
			}
		}
	}
}
