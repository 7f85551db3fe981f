/*
 * Perspective named Image converter built around the ImageConverterView that the view registry
 * returns for this package's ID. initPerspective adds the view's load, save and save-as actions to
 * the File menu. loadDefaultViews puts the view in the main view block with dragging disabled,
 * hides the status bar, and places the main frame at (100, 100) with size 300 by 410. Workspace
 * persistence is switched off in both steps.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.ui.Perspective;
import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;
import com.calrotec.wsnlibrary.ui.ViewBlock;
import com.calrotec.wsnlibrary.ui.Workspace;
import com.calrotec.wsnlibrary.ui.WorkspaceLayout;

public class ImageConverterPerspective extends Perspective {

	@Override
	public String getName() {
		return "Image converter";
	}

	@Override
	public void initPerspective(WorkspaceLayout layout) {
		Workspace.get().setPersistanceEnabled(false);
		
		ImageConverterView view = (ImageConverterView) new PluginsViewRegistry().getView("com.calrotec.wsnlibrary.service.bootloader.otau.ui");
		
		layout.addMenuAction(view.new LoadAction(), "File");
		layout.addMenuAction(view.new SaveAction(), "File");
		layout.addMenuAction(view.new SaveAsAction(), "File");
	}

	@Override
	public void loadDefaultViews(WorkspaceLayout layout) {
		ImageConverterView view = (ImageConverterView) new PluginsViewRegistry().getView("com.calrotec.wsnlibrary.service.bootloader.otau.ui");
		ViewBlock viewBlock = layout.createMainViewBlock();
		viewBlock.putView(view, 0);
		viewBlock.setDisableViewDrag(true);
		
		Workspace.get().setEnableStatusBar(false);
		Workspace.get().setPersistanceEnabled(false);
		Workspace.get().getMainFrame().setBounds(100, 100, 300, 410);
	}

}
