/*
 * Perspective that builds the Help menu and places the Bootloader view alone in the main view
 * block, with view dragging disabled.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.help.ui.HelpUtils;
import com.calrotec.wsnlibrary.ui.ActionFactory;
import com.calrotec.wsnlibrary.ui.Perspective;
import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;
import com.calrotec.wsnlibrary.ui.View;
import com.calrotec.wsnlibrary.ui.ViewBlock;
import com.calrotec.wsnlibrary.ui.WorkspaceLayout;

public class BootloaderPerspective extends Perspective {
	@Override
	public String getName() {
		return "Bootloader";
	}
	
	public void initPerspective(WorkspaceLayout workspaceLayout) {
		HelpUtils.createHelpMenu(workspaceLayout, "Help", "Help");
		// The update action is added only when a service matching the FactoryID filter is found;
		// Activator.context must already be set for the lookup.
		ActionFactory updatesFactory = ServiceController.getService(Activator.context, ActionFactory.class, "(FactoryID=com.calrotec.wsnlibrary.autoupdate.ui.update)");
		if (updatesFactory != null) {
			workspaceLayout.addMenuAction(updatesFactory.createAction("Check Updates"), "Help");
		}
		workspaceLayout.getWorkspace().createChangeUIMenu(workspaceLayout);
		// About is added after the other Help entries.
		workspaceLayout.addMenuAction(new AboutAction(), "Help");
	}
	
	public void loadDefaultViews(WorkspaceLayout workspaceLayout) {
		// The identifier equals BootloaderView.ID, which Activator registers as the ViewID service
		// property.
		View view = new PluginsViewRegistry().getView("com.calrotec.wsnlibrary.service.bootloader.ui");
		ViewBlock viewBlock = workspaceLayout.createMainViewBlock();
		viewBlock.putView(view, 0);
		viewBlock.setDisableViewDrag(true);
	}
}
