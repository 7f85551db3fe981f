/*
 * A Swing panel that pairs a pluggable FileField editor with a small ".." button that opens a
 * JFileChooser. The editor is registered with this selector as its container, and `value` holds
 * the current path. A path picked in the chooser is adjusted for folder mode and the extension,
 * then passed to setFile. setFile updates the editor and notifies change listeners only when the
 * path actually differs.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The file selector allows to select files or folders with a file JChooser.
 * There is a choice between a combo box field with history or a single text
 * field.
 */
public class FileSelector extends JPanel implements FileContainer {
	private static final long serialVersionUID = -7577894073698957944L;
	/**
	 * A null array, or one holding a null element, disables the chooser filter. A single non-null
	 * extension is also appended to chosen paths.
	 */
	private String[] extensions = null;
	private String description;
	private boolean folderMode = false;
	/**
	 * Created lazily by the first addChangeListener; while null, notifyChanged does nothing.
	 */
	private LinkedList<ChangeListener> listeners = null;
	/**
	 * The path last stored. setFile compares against it, so storing the same path again fires no
	 * event.
	 */
	private String value = "";
	private String buttonText = "open";
	private boolean showAll = false;

	private FileField fieldEditor;
	private JButton button;

	public FileSelector() {
		this("", null, false);
	}

	public FileSelector(String path, String extension, boolean folderMode) {
		this(path, extension, folderMode, new DefaultFileField());
	}

	public FileSelector(String path, String description, String extension,
			boolean folderMode) {
		this(path, description, new String[] { extension }, folderMode);
	}

	public FileSelector(String path, String extension, boolean folderMode,
			FileField fileField) {
		// The description is derived from the extension, e.g. "csv" gives "csv file". The
		// no-argument constructor passes null, giving the array {null}, which turns off both the
		// filter and the suffix.
		this(path, extension + " file", new String[] { extension }, folderMode,
				fileField);
	}

	public FileSelector(String path, String description, String[] extensions,
			boolean folderMode) {
		this(path, description, extensions, folderMode, new DefaultFileField());
	}

	public FileSelector(String path, String description, String[] extensions,
			boolean folderMode, FileField fileField) {
		super(new BorderLayout());

		this.folderMode = folderMode;
		this.extensions = extensions;
		this.description = description;

		fieldEditor = fileField;
		fieldEditor.setFileContainer(this);
		fieldEditor.getFieldComponent().setBorder(
				BorderFactory.createEtchedBorder());
		// The editor and value are set directly rather than through setFile, so construction fires
		// no change event.
		fieldEditor.setFile(path);
		value = path;

		add(fieldEditor.getFieldComponent());

		button = new JButton("..");
		button.addActionListener(new FieldActionListener());
		button.setPreferredSize(new Dimension(20, 20));
		add(button, BorderLayout.EAST);
	}

	/**
	 * Add a change event listener to this control.
	 * 
	 * @param listener
	 */
	public void addChangeListener(ChangeListener listener) {
		if (listeners == null) {
			listeners = new LinkedList<ChangeListener>();
		}

		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a change listener.
	 * 
	 * @param listener
	 */
	public void removeChangeListener(ChangeListener listener) {
		if (listeners != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
	}

	public boolean isShowAll() {
		return showAll;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	/**
	 * Notify all listeners.
	 */
	protected void notifyChanged() {
		if (listeners != null) {
			synchronized (listeners) {
				// One event instance is shared by all listeners, and they are called while the
				// list is locked.
				ChangeEvent event = new ChangeEvent(this);
				for (ChangeListener listener : listeners) {
					listener.stateChanged(event);
				}
			}
		}
	}

	@Override
	public String getFile() {
		return value;
	}

	/**
	 * The action listener for the button.
	 */
	private class FieldActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			showFileSelector();
		}

	}

	@Override
	public void setFile(String filename) {
		if (!value.equals(filename)) {
			value = filename;
			fieldEditor.setFile(filename);
			notifyChanged();
		}
	}

	/**
	 * Show the filechooser
	 */
	public void showFileSelector() {

		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(value));
		chooser.setApproveButtonText(buttonText);
		// showAll overrides either mode below, letting files and directories both be picked.
		if (folderMode) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		if (showAll) {
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		if (extensions != null && extensions.length != 0) {

			// Any null element makes checkNotNull false and skips the filter.
			boolean checkNotNull = true;
			for (String ext : extensions) {
				if (ext == null) {
					checkNotNull = false;
				}
			}

			// Activate the extension filter only if no extension is null
			if (checkNotNull) {
				chooser.setFileFilter(new FileNameExtensionFilter(
						generateDescription(), extensions));
			}
		}
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String path = chooser.getSelectedFile().getAbsolutePath();

			// When both flags are set and a file was picked, its parent directory is used instead.
			if (folderMode && showAll) {
				if (chooser.getSelectedFile().isFile()) {
					path = chooser.getSelectedFile().getParent();
				}
			}

			// The suffix check is case-sensitive: "data" with extension "csv" becomes "data.csv",
			// but "data.CSV" becomes "data.CSV.csv". This also applies in folder mode.
			if (extensions != null && extensions.length == 1
					&& extensions[0] != null) {
				if (!path.endsWith("." + extensions[0])) {
					path = path + "." + extensions[0];
				}
			}

			setFile(path);
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		// The enabled state is passed to the button and the editor rather than to the panel
		// itself.
		button.setEnabled(enable);
		fieldEditor.setEnabled(enable);
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	/**
	 * Generate the string for the filter description string.
	 * 
	 * @return the description followed by the list of extensions
	 */
	private String generateDescription() {
		StringBuilder descriptionBuilder = new StringBuilder(description);

		descriptionBuilder.append(" (");
		// Tracks the position so no separator follows the last entry; description "Image" with
		// {"png", "jpg"} yields "Image (*.png, *.jpg)".
		int index = 1;
		for (String extension : extensions) {
			descriptionBuilder.append("*.").append(extension);
			if (index < extensions.length) {
				descriptionBuilder.append(", ");
			}
			index++;
		}

		descriptionBuilder.append(")");

		return descriptionBuilder.toString();
	}
}
