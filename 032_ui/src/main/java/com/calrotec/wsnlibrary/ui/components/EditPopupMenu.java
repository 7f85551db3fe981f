/*
 * Popup of four actions, each calling the matching JTextComponent method on the given field; cut,
 * copy and paste go through the system clipboard.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Cut, copy, paste and select all for a text field.
 */
public class EditPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	/**
	 * Final so the anonymous actions can capture it; each menu serves this one field only.
	 */
	public EditPopupMenu(final JTextField field) {
		add(new AbstractAction("Cut") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				field.cut();
			}
		});
		add(new AbstractAction("Copy") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				field.copy();
			}
		});
		add(new AbstractAction("Paste") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				field.paste();
			}
		});
		// The separator keeps Select All apart from the three clipboard actions.
		addSeparator();
		add(new AbstractAction("Select All") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				field.selectAll();
			}
		});
	}
}
