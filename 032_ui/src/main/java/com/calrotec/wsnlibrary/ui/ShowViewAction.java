/*
 * Action that puts its view into the active layout's default view block at position 0 unless the
 * layout already holds it; without an active layout it does nothing.
 */
package com.calrotec.wsnlibrary.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowViewAction extends AbstractAction {

	private View view;
	
	public ShowViewAction(View view) {
		super();
		
		this.view = view;
		
		putValue(NAME, view.getName());
		putValue(SHORT_DESCRIPTION, "Show View " + view.getName());
	}
	
	
	public void actionPerformed(ActionEvent e) {
		WorkspaceLayout layout = Workspace.get().getActiveLayout();
		if (layout != null) {
			if (!layout.containsView(view)) {
				layout.getDefaultViewBlock().putView(view, 0);
			}
		}
	}
}
