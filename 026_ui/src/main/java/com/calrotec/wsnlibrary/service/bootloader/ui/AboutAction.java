/*
 * Defines the menu action that shows a modal information dialog with the application version and
 * build number from RunInfo, followed by fixed contact and license text.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.RunInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AboutAction extends AbstractAction {
	private static final long serialVersionUID = 4179522887097726174L;

	public AboutAction() {
		// NAME is the label that menus show for this action.
		putValue(NAME, "About");
	}

	public void actionPerformed(ActionEvent e) {
		// With a null parent, JOptionPane uses its default frame as the dialog owner.
		JOptionPane.showMessageDialog(null,
				"Bootloader. Version " + RunInfo.get().getAppVersion() + "(build " + RunInfo.get().getAppBuildNumber() + ")" + "\n" +
				"Acme Widgets: http://www.acme-widgets.example\n" +
				"Support email: support@acme-widgets.example\n" + 
				"\n" +
				"Copyright (c) 2009 , Acme Widgets. All rights reserved.\n" +
				"Licensed under Acme Widgets' Limited License Agreement (BitCloudTM).", 
				"About",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
