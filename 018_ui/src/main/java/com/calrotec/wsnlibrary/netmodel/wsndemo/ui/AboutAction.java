/*
 * Shows a modal information dialog with the application's version and build number, both read from
 * RunInfo each time the action fires.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.RunInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class AboutAction extends AbstractAction {
  private static final long serialVersionUID = 4179522887097726174L;

  public AboutAction() {
	  putValue(Action.NAME, "About");
  }

	@Override
	public void actionPerformed(ActionEvent e) {

		// The text is rebuilt on every invocation rather than cached, so it shows whatever RunInfo
		// reports at that moment.
		String message = 
				"WSN Monitor. Version "+RunInfo.get().getAppVersion()+"(build "+RunInfo.get().getAppBuildNumber()+")" + "\n" +
				"Sample Vendor: http://www.vendor.example\n"+
				"Support email: support@vendor.example\n"+
				"\n"+
				"Copyright (c) 2009 , Sample Vendor. All rights reserved.\n"+
				"Licensed under Sample Vendor's Limited License Agreement (BitCloudTM).";
		JOptionPane.showMessageDialog(null,message,"About",JOptionPane.INFORMATION_MESSAGE);
	}
}
