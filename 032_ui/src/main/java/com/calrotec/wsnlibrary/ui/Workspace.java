package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.ServiceController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * Workspace class defines what is the aplication workspace, 
 * main frame and help interfaces to manage layout for application modules, 
 * which are called perspectives. Perspectives are defined by Perspective 
 * interface. Only one layout is active at single time.
 * Workspace also manages menu, statusbar and toolbar contents.
 */
public class Workspace {
	
	private static Workspace workspace;
	
	/**
	 * Create the Workspace instance for the given frame
	 * @param parent
	 */
	public static void init(JFrame parent) {		
			// Replaces any previous instance; get() returns null before the first call.
			workspace = new Workspace (parent);					
	}
	
	/**
	 * @return active Workspace instance
	 */
	public static Workspace get() {
		return workspace;
	}
	
	private boolean persistanceEnabled = true;
	
	private boolean viewClosable = true;
			
	private JFrame frame;	
	
	private List<WorkspaceStateListener> listeners;
	private List<WorkspaceLayout> layouts;
	private WorkspaceLayout activeLayout;
		
	private JMenuBar menuBar;	
	private JToolBar toolBar;
	private Box statusBar;
	private JPanel mainPanel;
	
	private Workspace(JFrame parent) {
		this.frame =  parent;
		// Copy-on-write lets a listener add or remove listeners while notifyInit iterates over
		// them without a ConcurrentModificationException.
		listeners = new CopyOnWriteArrayList<WorkspaceStateListener>();
		layouts = new LinkedList<WorkspaceLayout>();
		menuBar = new JMenuBar();
		parent.setJMenuBar(menuBar);
		parent.setLayout(new BorderLayout());
		mainPanel = new JPanel(new GridLayout(1, 1));
		mainPanel.setBorder(new EmptyBorder(2, 0, 2, 0));
	    toolBar = new JToolBar();
	    toolBar.setFloatable(false);
	    toolBar.setBorder(new EmptyBorder(2, 0, 0, 0));
	    toolBar.setOpaque(false);
	    statusBar = Box.createHorizontalBox();
	    statusBar.setPreferredSize(new Dimension(0, 20));
	    JPanel contentPanel = new JPanel(new BorderLayout());
	    contentPanel.setBorder(new EmptyBorder(0, 4, 0, 4));
	    contentPanel.add(toolBar, BorderLayout.NORTH);
	    contentPanel.add(mainPanel, BorderLayout.CENTER);
	    contentPanel.add(statusBar, BorderLayout.SOUTH);		
	    parent.setContentPane(contentPanel);
	}

	/**
	 * @return the viewClosable
	 */
	public boolean isViewClosable() {
		return viewClosable;
	}

	/**
	 * @param viewClosable set viewClosable status
	 */
	public void setViewClosable(boolean viewClosable) {
		this.viewClosable = viewClosable;
	}

	/**
	 * @param listener add listener to Workspace
	 */
	public void addStateListener(WorkspaceStateListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener remove listener from Workspace
	 */
	public void removeStateListener(WorkspaceStateListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notify listener of workspace init finished
	 */
	protected void notifyInit() {
		for (WorkspaceStateListener listener : listeners) {
			listener.workspaceInited(this);
		}
	}
	
	/**
	 * Shows or hides status bar
	 * @param showStatusBar is status bar visible
	 */
	public void setEnableStatusBar(boolean showStatusBar) {
		if (!showStatusBar) {
			frame.remove(statusBar);			
		} else {
			// Avoids adding the status bar twice when it is already shown.
			if (!frame.isAncestorOf(statusBar)) {
				frame.add(statusBar, BorderLayout.SOUTH);
			}
		}
	}

	/**
	 * @return is perspective persistance is enabled
	 */
	public boolean isPersistanceEnabled() {
		return persistanceEnabled;
	}  

	/**
	 * @param enabled is perspective persistance enabled
	 */
	public void setPersistanceEnabled(boolean enabled) {
		this.persistanceEnabled = enabled;
	}

	/**
	 * Add "Show view" menu to workspace to "Window//Show View"
	 * If you want to have menu at multiple locations use layout to do it
	 */
	public void createShowViewMenu(WorkspaceLayout layout) {
		createShowViewMenu(layout, "Window//Show View");
	}
	
	/**
	 * Add "Preferences" menu to workspace to "Window//Preferences"
	 * If you want to have preferences menu at multiple locations use layout to do it
	 */
	public void createPreferencesMenu(WorkspaceLayout layout) {
		createPreferencesMenu(layout, "Window", "Preferences");
	}
	
	/**
	 * Add "Show view" menu to workspace
	 * @param path menu path
	 * If you want to have menu at multiple locations use layout to do it
	 */
	public void createShowViewMenu(WorkspaceLayout layout, String path) {
		Collection<View> views = new PluginsViewRegistry().getViews();
		for (View view : views){
			layout.addMenuAction(new ShowViewAction(view), path);
		}				
	}
	
	/**
	 * Add "Reset perspective" menu item to workspace
	 */
	public void createResetPerspectiveMenu(WorkspaceLayout layout) {
		createResetPerspectiveMenu(layout, "Window", "Reset Perspective");			
	}
	/**
	 * Add "Reset perspective" menu item to workspace
	 */
	public void createResetPerspectiveMenu(WorkspaceLayout layout, String path, 
				String name) {
		layout.addMenuAction(new AbstractAction(name) {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Persistence is switched off while the perspective is reapplied, so the reset
				// layout is not saved over the stored one. The previous setting is restored
				// afterwards.
				boolean persistance = Workspace.this.isPersistanceEnabled();
				Workspace.this.setPersistanceEnabled(false);
				Workspace.this.getActiveLayout().setPerspective(
						Workspace.this.getActiveLayout().getPerspective());
				Workspace.this.setPersistanceEnabled(persistance);
				// Reapplies the layout so the rebuilt components and menus replace the ones on
				// screen.
				workspace.setActiveLayout(workspace.getActiveLayout());
			}
		}, path);			
	}
	
	/**
	 * Tell workspace to refresh layout. Layout can edit it
	 * self, no need for that, if only creating many menu items
	 * @param layout
	 */
	public void notifyLayoutChanged(WorkspaceLayout layout) {
		// Only the active layout is rebuilt; changes to inactive layouts show when they are next
		// activated.
		if (layout == activeLayout) {
			setActiveLayout(activeLayout);
		}
	}
	
	/**
	 * Create "Preferences" menu to workspace
	 * @param path
	 */
	public void createPreferencesMenu(WorkspaceLayout layout, String path, String name) {
		// Adds no Preferences item when no preferences are registered.
		if (PreferencesManagerComponent.getPreferencesCount() > 0){
			layout.addMenuAction(new PreferencesAction(name, frame), path);						
		}		
	}

	/**
	 * Add "Set Theme" menu to workspace at "Window//Set Theme"
	 * @param layout
	 */
	public void createChangeUIMenu(WorkspaceLayout layout) {
		createChangeUIMenu(layout, "Window//Set Theme");
	}
	
	/**
	 * Add theme selection menu to workspace, sorted by look and feel name
	 * @param layout 
	 * @param path
	 */
	public void createChangeUIMenu(WorkspaceLayout layout, String path) {
		List<LafDescriptor> descriptors = new LinkedList<LafDescriptor>(ServiceController.getServices(
				Activator.context, LafDescriptor.class));
		// Orders theme entries alphabetically by look and feel name so the menu order does not
		// depend on service discovery order.
		Collections.sort(descriptors, new Comparator<LafDescriptor>() {
			public int compare(LafDescriptor o1, LafDescriptor o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		for (LafDescriptor lafDescr : descriptors) {
			layout.addMenuAction(new SetUIAction(lafDescr, getMainFrame()),
					path);
		}		
	}

	/**
	 * Closes every layout while holding the layouts list's lock.
	 */
	public void close() {
		synchronized (layouts) {
			for (WorkspaceLayout layout : layouts) {			
					layout.close();					
			}
		}	
	}

	/**
	 * Restart application
	 */
	public void restart() {
		getMainFrame().setVisible(false);
		// Clears the singleton so get() returns null until init is called again by the restart.
		workspace =  null;
		RunInfo.get().restart();
	}
	
	/**
	 * Remove component from toolbar
	 * @param component
	 */
	public void removeToolBarComponent(Component component) {
		toolBar.remove(component);
		// An empty toolbar is hidden; addToolBarComponent makes it visible again.
		if (toolBar.getComponentCount() == 0) {
			toolBar.setVisible(false);
		}
		toolBar.validate();
		toolBar.repaint();
	}
	
	/**
	 * Remove component from statusbar
	 * @param component
	 */
	public void removeStatusBarComponent(Component component) {
		statusBar.remove(component);
		if (statusBar.getComponentCount() == 0) {
			statusBar.setVisible(false);
		}
		statusBar.validate();
		statusBar.repaint();
	}
		
	/**
	 * Add menu action to the end of the menu structure, creating missing menus
	 * @param action
	 * @param path
	 */
	protected final void addMenuAction(Action action, String path) {		
		constructMenu(path, 0).add(action);
	}	
	
	/**
	 * Add menu action to menu structure at the given position, creating missing menus
	 * @param action
	 * @param path
	 */
	protected void addMenuAction(Action action, String path, int position) {		
		constructMenu(path, 0).insert(action, position);
	}
	
	/**
	 * Create menu path
	 * @param path
	 */
	public void createMenu(String path, int position) {
		constructMenu(path, position);
	}
	
	/**
	 * Create menu path and return last element
	 * @param path
	 * @param position position of the last created menu in its parent
	 */
	protected JMenu constructMenu(String path, int position) {		
		// Splits on "//" so "Window//Show View" gives ["Window", "Show View"]; the first element
		// is always a top-level menu bar entry.
		String[] menuPath = path.split("//");
		JMenu menu = null;		
		// Looks only at top-level menus; the first one whose text equals the first path element is
		// reused.
		for (int i = 0; (i < menuBar.getMenuCount()) && (menu == null); i++) {
			JMenu find = menuBar.getMenu(i);			
			if (menuPath[0].equals(find.getText())) {
				menu = find;
			}
		}		
		int level = 1;
		boolean finded = false;
		boolean incorrectElement = false;
		if (menuPath.length > 1) {
			if (menu != null) {  
				// Descends one level per pass while each element is found as a submenu; if a plain
				// item carries the same text, the walk stops and null is returned.
				do {
					finded = false;
					for (int i = 0; (i < menu.getItemCount()) && !finded; i++) {
						JMenuItem item  = menu.getItem(i);							
						if (menuPath[level].equals(item.getText())) {
							if (item instanceof JMenu) {
								menu = (JMenu)item;
							} else {
								incorrectElement  = true;
								menu = null;
							}
							finded = true;
						}
					}
					if (finded) {
						level++;
					}
				} while (level < menuPath.length && !incorrectElement && finded);  							
			} else {
				level = 1;
				menu = new JMenu(menuPath[0]);
				menuBar.add(menu);
				frame.validate();
			}
			// Whatever part of the path is still missing is created here. After a full match,
			// finded stays true, so nothing is created and the existing menu is returned.
			if (!incorrectElement && !finded && (level - 1) < menuPath.length) {
				for(int i = level; i < menuPath.length - 1; i++) {
					JMenu newMenu = new JMenu(menuPath[i]);
					menu.add(newMenu);
					menu = newMenu;
				}
				JMenu newMenu = new JMenu(menuPath[menuPath.length - 1]);
				// Only the last created menu is placed at position; intermediate menus are
				// appended to the end of their parent.
				menu.insert(newMenu, position);
				menu = newMenu;
			} 			
			
		} else if (menuPath.length == 1 && menu == null) {
			menu = new JMenu(menuPath[0]);
			menuBar.add(menu);
			frame.validate();
		}	
		return menu;
	}

	/**
	 * Remove menu action and any parent menus left empty
	 * @param path
	 */
	public void removeMenuAction(String path) {		
		String[] menuPath = path.split("//");
		JMenu menu = null;		
		for (int i = 0; i < this.menuBar.getMenuCount() && (menu == null); i++) {
			JMenu find = this.menuBar.getMenu(i);
			if (menuPath[0].equals(find.getText())) {
				menu = find;
			}
		}		
		boolean incorrectElement = false;
		if (menuPath.length > 1) {
			// Walks down to the parent of the final element. The first element must match an
			// existing top-level menu, because menu is dereferenced without a null check.
			for(int level = 1;level < menuPath.length - 1 && !incorrectElement;level++) {
				boolean finded = false;
				for(int i = 0; (i < menu.getItemCount()) && !finded;i++) {
					JMenuItem item  = menu.getItem(i);							
					if (menuPath [level].equals(item.getText())) {
						if (item instanceof JMenu) {
							menu = (JMenu)item;
						} else {
							incorrectElement  = true;
						}
						finded = true;
					}
				}
			}			
			if (!incorrectElement) {
				for (int i = 0; i < menu.getItemCount(); i++) {
					JMenuItem item = menu.getItem(i);
					if (menuPath[menuPath.length - 1].equals(item.getText())) {
						// After the item is removed, each menu left empty is removed from its
						// parent in turn, up to the menu bar, so no empty menu headers remain.
						menu.remove(i);
						boolean stop = false;
						int counter = menu.getItemCount();
						Object parent = menu.getParent();
						Object removed = menu;
						do {
							if (counter == 0) {	
								if (parent instanceof JMenu) {
									menu = (JMenu)parent;
									parent = menu.getParent();
									menu.remove((Component)removed);
									removed = menu;
									menu.validate();		
								} else if (parent instanceof JPopupMenu) {
									JPopupMenu popup = (JPopupMenu)parent;
									popup.remove((Component)removed);
									// A submenu's items sit in a popup whose parent is not the
									// owning JMenu, so the walk continues from the popup's
									// invoker.
									parent = popup.getInvoker();
									removed = popup;
									popup.validate();		
								} else if (parent instanceof JMenuBar) {
									JMenuBar menuBar = (JMenuBar)parent;
									menuBar.remove((Component)removed);
									stop = true;
									menuBar.validate();			
									menuBar.repaint();
								} else {
									stop = true;
								}							
								if (removed instanceof JMenu) {
									counter = ((JMenu)removed).getItemCount();
								} else if (removed instanceof JPopupMenu) {
									counter = ((JPopupMenu)removed).getComponentCount();
								} else if (removed instanceof JMenuBar) {									
									counter = ((JMenuBar)removed).getComponentCount();									
								} else {
									stop = true;
								}
							} else {
								stop = true;
							}
						} while (!stop);
						// Only the first item with a matching name is removed.
						break;
					}
				}
			}
		}					
		menuBar.validate();		
	}

	/**
	 * Add component to toolbar
	 * @param component
	 */
	protected void addToolBarComponent(Component component) {
		toolBar.setVisible(true);
		toolBar.add(component);		
	}

	/**
	 * Add component to statusbar
	 * @param component
	 */
	protected void addStatusBarComponent(Component component) {
		statusBar.setVisible(true);
		statusBar.add(component);		
	}

	public void addPerspective(Perspective perspective) {
		WorkspaceLayout layout = new WorkspaceLayout(this);
		layout.setPerspective(perspective);
		addLayout(layout);
		validate();
	}

	public void validate() {
		frame.validate();
		frame.repaint();
	}

	protected void addLayout(WorkspaceLayout layout) {
		layouts.add(layout);
		// The first layout added becomes active; later ones stay inactive until they are selected.
		if (activeLayout == null) {
			setActiveLayout(layout);
		}		
	}
	
	public void removeLayout(WorkspaceLayout layout) {
		layouts.remove(layout);		
		if (activeLayout == layout) {
			// When the active layout is removed, the first remaining layout takes its place, or
			// nothing when the list is empty.
			if (layouts.size() > 0) {				
				setActiveLayout(layouts.get(0));
			} else {
				setActiveLayout(null);
			}
		}	
	}

	protected void removeStatusBarComponents() {
		if (activeLayout != null) {
			for (Component component : activeLayout.getStatusBarComponents()) {
				statusBar.remove(component);
			}
		}
	}

	protected void addStatusBarComponents() {
		if (activeLayout != null) {
			for (Component component : activeLayout.getStatusBarComponents()) {
				statusBar.add(component);
			}
		}
		statusBar.repaint();		
	}

	protected void removeToolBarComponents() {
		if (activeLayout != null) {
			for (Component component : activeLayout.getToolBarComponents()) {
				removeToolBarComponent(component);
			}
		}
	}

	protected void addToolBarComponents() {
		if (activeLayout != null) {
			for (Component component : activeLayout.getToolBarComponents()) {
				addToolBarComponent(component);
			}
		}
		toolBar.validate();
	}

	protected void removeMenuActions() {
		if (activeLayout != null) {
			for (String path : activeLayout.getMenuActions().keySet()) {				
				removeMenuAction(path);
			}
		}	
	}

	protected void addMenuActions() {
		if (activeLayout != null) {
			for (String path : activeLayout.getMenuActions().keySet()) {				
				// Keys hold the full path including the action name; dropping the part after the
				// last "//" gives the menu to add to. For example, "Window//Show View//Console" is
				// added under "Window//Show View". A key without "//" makes lastIndexOf return -1
				// and substring throw.
				addMenuAction(activeLayout.getMenuActions().get(path), 
						path.substring(0, path.lastIndexOf("//")));
			}
		}	
	}

	protected void setMainComponent(JComponent newComponent) {
		// The component is swapped in only when it belongs to the active layout's main view. An
		// inactive layout cannot replace what is shown, and activeLayout must not be null here.
		if (activeLayout.getMainViewComponent().getComponent() ==  newComponent) {
			mainPanel.removeAll();
			mainPanel.add(newComponent);	
			mainPanel.validate();
		}
	}
	
	public void setActiveLayout(WorkspaceLayout layout) {		
		// Every container is emptied before the new layout is added, so components from the
		// previous layout never remain. Passing null leaves the workspace empty.
		mainPanel.removeAll();
		toolBar.removeAll();
		statusBar.removeAll();
		menuBar.removeAll();
		activeLayout = layout;
		if (activeLayout != null) {
			frame.setTitle(RunInfo.get().getAppName());
			if (activeLayout.getMainViewComponent() != null) {
				mainPanel.add(layout.getMainViewComponent().getComponent());
			}			
			addStatusBarComponents();
			addToolBarComponents();
			addMenuActions();
		}
		frame.validate();
		frame.repaint();		
	}	

	public JFrame getMainFrame() {
		return frame;
	}

	public WorkspaceLayout getActiveLayout() {
		return activeLayout;
	}
}
