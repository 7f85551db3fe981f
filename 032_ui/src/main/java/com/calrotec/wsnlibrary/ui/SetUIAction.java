/*
 * Menu action for one look and feel that takes its label from the descriptor's name. Running it
 * stores the descriptor's class name under "LookAndFeel" in the user preferences for the frame's
 * runtime class and writes them out at once with flush. It then asks the user to restart, since
 * the new theme is not applied now. Any exception is logged.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class SetUIAction extends AbstractAction {

	SysLogger logger = SysLogger.getLogger(getClass());
	private LafDescriptor lafDescr;
	private Component frame;
	
	public SetUIAction(LafDescriptor lafDescr, Component frame) {
		this.lafDescr = lafDescr;
		this.frame = frame;
		
		putValue(NAME, lafDescr.getName());
		putValue(SHORT_DESCRIPTION, "Set Look&Feel " + lafDescr.getName());
	}
	
	public void actionPerformed(ActionEvent event) {

		try {

			Preferences prefs = RunInfo.get().getUserPreferences(frame.getClass());
			prefs.put("LookAndFeel", lafDescr.getClassName());
			prefs.flush();
			
			JOptionPane.showMessageDialog(frame, "Please restart application to apply new theme.");
			
		} catch (Exception e) {
			logger.error("Failed to set selected look and feel - " + lafDescr.getClassName(), e);
		}
	}
}
