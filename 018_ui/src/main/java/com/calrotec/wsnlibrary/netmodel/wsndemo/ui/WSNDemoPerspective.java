/*
 * Sets up the demo workspace: preference pages, status bar, toolbar, menus, and a default
 * arrangement of views. Two toolbar selectors, one for node parameters and one for link
 * parameters, are filled from user preferences and then kept in step with them by a preference
 * listener. Optional actions, Open and Check Updates, come from action factories looked up by
 * FactoryID and are added only when a factory is found.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.help.ui.HelpUtils;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNode;
import com.calrotec.wsnlibrary.ui.ActionFactory;
import com.calrotec.wsnlibrary.ui.Perspective;
import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;
import com.calrotec.wsnlibrary.ui.PreferencesPage;
import com.calrotec.wsnlibrary.ui.View;
import com.calrotec.wsnlibrary.ui.ViewBlock;
import com.calrotec.wsnlibrary.ui.ViewPanel;
import com.calrotec.wsnlibrary.ui.WorkspaceLayout;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

public class WSNDemoPerspective extends Perspective {
	private PreferencesPage prefs = new WSNDemoTimeoutsPreferences();
	private PreferencesPage nodePrefs = new WSNDemoNodePreferences();
	
	/**
	 * Both preference pages are registered when the perspective is created, before initPerspective
	 * runs.
	 */
	public WSNDemoPerspective() {
		Activator.context.registerService(PreferencesPage.class, prefs, null);
		Activator.context.registerService(PreferencesPage.class, nodePrefs, null);
	}
	
	public void initPerspective(WorkspaceLayout workspaceLayout) {
		workspaceLayout.addStatusBarComponent(new WSNDemoStatusBarComponent());
		workspaceLayout.addToolBarButton(new ConnectAction(""), 
				new ImageIcon(getClass().getClassLoader().
								getResource("images/connection.png")));
		workspaceLayout.addToolBarCheckBox(new LogAction("Log Packets"), null);		
		// Each selector edits a shared controller from the resource manager; the node selector's
		// controller is the same one node views read when painting parameter values.
		DisplayedParametersSelector parsSelector1 = 
				new DisplayedParametersSelector((DisplayedParametersController)
					ResourceManager.getInstance().
							getProperty("nodeDisplayedParameters"), 
										"Select node parameters");
		parsSelector1.setPreferredSize(new Dimension(140,22));
		parsSelector1.setMaximumSize(new Dimension(140,22));
		DisplayedParametersSelector parsSelector2 = 
				new DisplayedParametersSelector((DisplayedParametersController)
						ResourceManager.getInstance().
							getProperty("linkDisplayedParameters"), 
												"Select link parameters");
		parsSelector2.setPreferredSize(new Dimension(120,22));
		parsSelector2.setMaximumSize(new Dimension(120,22));
		workspaceLayout.addToolBarComponent(parsSelector1);
		workspaceLayout.addToolBarComponent(Box.createHorizontalStrut(5));
		workspaceLayout.addToolBarComponent(parsSelector2);
		Preferences preferences = 
			RunInfo.get().getUserPreferences(WSNDemoNode.class);
		// When parCount has never been stored, defaults are written first, so the loop below has
		// settings to read.
		if (preferences.get("parCount", null) == null) {
			WSNDemoNodePreferences.writeDefaultSettings();		
		}
		// Preferences hold parCount, then param_i for each parameter name, then boolean flags
		// par_n_<name> and par_l_<name> that choose whether the node or link selector shows it.
		// Example: parCount 2 with param_1 = X and par_l_X true puts X in the link selector only.
		int len = preferences.getInt("parCount", 0);
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				String par_name = "param_" + i;
				// If param_i is missing, the key itself is used as the parameter name.
				par_name = preferences.get(par_name, par_name);
				if (preferences.getBoolean("par_n_" + par_name, false)) {
					parsSelector1.putParameter(par_name);
				}
				if (preferences.getBoolean("par_l_" + par_name, false)) {
					parsSelector2.putParameter(par_name);
				}
			}
		}
		preferences.addPreferenceChangeListener(new PreferenceChangeListener() {			
			public void preferenceChange(PreferenceChangeEvent evt) {
			    // Example: key par_n_X gives name X; a removed key, meaning a null new value,
			    // removes X, and otherwise the stored boolean decides whether X is put or removed.
			    if (evt.getKey().startsWith("par_n_")) {
			    	String name = evt.getKey().substring("par_n_".length());
			    	if (evt.getNewValue() == null) {
			    		parsSelector1.removeParameter(name);
			    	} else {
			    		if (preferences.getBoolean("par_n_" + name, false)) {
			    			parsSelector1.putParameter(name);
			    		} else {
			    			parsSelector1.removeParameter(name);
			    		}
			    	}
			    }
			    if (evt.getKey().startsWith("par_l_")) {
			    	String name = evt.getKey().substring("par_l_".length());
			    	if (evt.getNewValue() == null) {
			    		parsSelector2.removeParameter(name);
			    	} else {
				    	if (preferences.getBoolean("par_l_" + name, false)) {
				    		parsSelector2.putParameter(name);
				    	} else {
				    		parsSelector2.removeParameter(name);
				    	}
			    	}
				}
			}
		});
		// The file-player Open action is optional; when its factory exists, it is added to the
		// File menu and bound to Ctrl+O for the whole main window.
		ActionFactory af = ServiceController.getService(
				Activator.context, 
				ActionFactory.class, 
				"(FactoryID=com.calrotec.wsnlibrary.netmodel.fileplayer.ui.open)");
		
		workspaceLayout.addMenuAction(new ConnectAction("Connect"), "File");
		if (af != null) {
			Action action = af.createAction("Open");
			workspaceLayout.addMenuAction(action, "File");
			// Ctrl+O is mapped through the root pane's focused-window input map to the key
			// OpenLog, and the action map binds that key to the action.
			workspaceLayout.getWorkspace().getMainFrame().getRootPane().
											getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
											put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), 
													"OpenLog");
			workspaceLayout.getWorkspace().getMainFrame().getRootPane().
											getActionMap().put("OpenLog", action);
		}
		workspaceLayout.getWorkspace().createChangeUIMenu(workspaceLayout);
		workspaceLayout.getWorkspace().createShowViewMenu(workspaceLayout);
		workspaceLayout.getWorkspace().createResetPerspectiveMenu(workspaceLayout);
		workspaceLayout.getWorkspace().createPreferencesMenu(workspaceLayout);
		HelpUtils.createHelpMenu(workspaceLayout, "Help", "Help");
		// The same variable is reused for the optional update factory.
		af = ServiceController.getService(
				Activator.context, 
				ActionFactory.class, 
				"(FactoryID=com.calrotec.wsnlibrary.autoupdate.ui.update)");
		if (af != null) {
			workspaceLayout.addMenuAction(af.createAction("Check Updates"), "Help");			
		}
		workspaceLayout.addMenuAction(new AboutAction(), "Help");		
	}
	
	/**
	 * Main horizontal split with its divider at 200: slot 1 holds the view with the base package
	 * id, and slot 0 is a vertical split. That split has the node parameters view in slot 0 and,
	 * in slot 1, another vertical split. The inner split holds the history view in slot 0 and, in
	 * slot 1, a shared block with the orphaned nodes and nodes list views.
	 */
	public void loadDefaultViews(WorkspaceLayout workspaceLayout) {
		View nodesTree = new PluginsViewRegistry().getView(
				"com.calrotec.wsnlibrary.netmodel.wsndemo.ui");
		ViewPanel mainPanel = workspaceLayout.createMainViewPanel(JSplitPane.HORIZONTAL_SPLIT);
		mainPanel.setDividerPosition(200);
		ViewPanel vPanel = workspaceLayout.createViewPanel(mainPanel, JSplitPane.VERTICAL_SPLIT, 
		0);
		ViewBlock block = workspaceLayout.createViewBlock(mainPanel, 1);
		block.putView(nodesTree, 0);
	
				
		View paramsView = new PluginsViewRegistry().getView("com.calrotec.wsnlibrary.netmodel.wsndemo.ui.nodeparams");
		block = workspaceLayout.createViewBlock(vPanel, 0);
		block.putView(paramsView, 0);
		View historyView = new PluginsViewRegistry().getView(
				"com.calrotec.wsnlibrary.netmodel.wsndemo.ui.history");
		ViewPanel dataPanel = workspaceLayout.createViewPanel(vPanel, 
				JSplitPane.VERTICAL_SPLIT, 1);
		// Both vertical dividers are placed at 100 after their panels are created.
		vPanel.setDividerPosition(100);
		block = workspaceLayout.createViewBlock(dataPanel, 0);
		block.putView(historyView, 0);

		View orphText = new PluginsViewRegistry().getView(
				"com.calrotec.wsnlibrary.netmodel.wsndemo.ui.orphanedview");
		block = workspaceLayout.createViewBlock(dataPanel, 1);
		block.putView(orphText, 0);
		block.putView(new PluginsViewRegistry().getView(
				"com.calrotec.wsnlibrary.netmodel.wsndemo.ui.nodesview"), 0);		
		dataPanel.setDividerPosition(100);	
	}
	
	public String getName() {
		return "WSNDemo";
	}
	
}
