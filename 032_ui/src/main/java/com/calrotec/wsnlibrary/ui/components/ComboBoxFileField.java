/*
 * Provides an editable combo box whose drop-down lists the entries of a FileHistory and whose
 * editor text is the current file path. Pressing Enter, picking an entry, or moving focus out of
 * the editor each push the editor text into the registered FileContainer, so setFileContainer must
 * be called before the user interacts with the field. When the history reports a change, the model
 * refreshes the list and then writes the typed path back into the container, the selection and the
 * editor.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ComboBoxFileField extends JComboBox implements FileField {

	private static final long serialVersionUID = -3638422616710689468L;

	private FileContainer container;

	/**
	 * Constructs a combobox-based file field.
	 * 
	 * @param history the history backend
	 */
	public ComboBoxFileField(FileHistory history) {
		setModel(new FileHistoryModel(history));
		setEditable(true);
		
		// The cast requires the editor component to be a JTextField. The popup trigger is checked
		// on both press and release because platforms differ on which event carries it.
		final EditPopupMenu popup = new EditPopupMenu((JTextField)getEditor().getEditorComponent());
		getEditor().getEditorComponent().addMouseListener(new MouseListener() {

			public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
			public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
			
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger())
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
			
			public void mouseExited(MouseEvent e) { }
			public void mouseEntered(MouseEvent e) { }
			public void mouseClicked(MouseEvent e) { }
		});
		
		getEditor().getEditorComponent().addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				getFileContainer().setFile(getFile());
			}

			public void focusGained(FocusEvent e) { /* Do Nothing */ }			
			
		});
		
		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				getFileContainer().setFile(getFile());
			}
			
		});
	}

	private class FileHistoryModel extends AbstractListModel implements 
		ComboBoxModel, FileHistory.HistoryChangeListener {

		private static final long serialVersionUID = -6493344347110571657L;
		
		private FileHistory history;
		private String selectedItem = null;
		
		public FileHistoryModel(FileHistory history) {
			this.history = history;
			history.setHistoryChangeListener(this);
		}
		
		public Object getSelectedItem() {
			return selectedItem;
		}

		public void setSelectedItem(Object anItem) {
			// Null-aware equality check, so an event fires only when the item really changes;
			// index -1 is the combo box model convention for a selection change.
			if ((selectedItem != null && !selectedItem.equals(anItem)) || (selectedItem == null && anItem != null)) {
				selectedItem = (String)anItem;
				fireContentsChanged(this, -1, -1);
			}
		}

		public Object getElementAt(int index) {
			return history.getFile(index);
		}

		public int getSize() {
			return history.getSize();
		}

		public void historyChanged() {
			// The editor text is read first so that the same typed path can be written back to the
			// container, the selection and the editor after the list refresh.
			String selected = (String)getEditor().getItem();
			
			fireContentsChanged(this, 0, history.getSize());
			
			getFileContainer().setFile(selected);
			setSelectedItem(selected);
			setFile(selected);
		}
		
	}

	public String getFile() {
		return (String)getEditor().getItem();
	}

	public void setFile(String path) {
		getEditor().setItem(path);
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
