/*
 * Text field whose text is the file path; losing focus or pressing Enter passes that text to the
 * attached FileContainer, and a right-click menu offers the edit actions.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The plain file field: a text field that hands the typed path to its container.
 */
public class DefaultFileField extends JTextField implements FileField {

	private static final long serialVersionUID = 1L;

	private FileContainer container;

	public DefaultFileField() {
		setComponentPopupMenu(new EditPopupMenu(this));
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Both handlers call the container directly, so setFileContainer must run before
				// the field can lose focus or fire its action; the text goes over as typed, with
				// no trimming or check.
				getFileContainer().setFile(getFile());
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getFileContainer().setFile(getFile());
			}
		});
	}

	public String getFile() {
		return getText();
	}

	public void setFile(String path) {
		setText(path);
	}

	public JComponent getFieldComponent() {
		return this;
	}

	public void setFileContainer(FileContainer container) {
		this.container = container;
	}

	public FileContainer getFileContainer() {
		return container;
	}
}
