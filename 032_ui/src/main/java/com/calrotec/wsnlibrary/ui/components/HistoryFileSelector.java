package com.calrotec.wsnlibrary.ui.components;

/**
 * A file selector whose field is a combo box with a file history.
 */
public class HistoryFileSelector extends FileSelector {

	private static final long serialVersionUID = -3374106084131283124L;

	/**
	 * This file selector control is with history.
	 * 
	 * @param fileHistory
	 */
	public HistoryFileSelector(FileHistory fileHistory) {
		// Empty path and no extension, so no filter is applied and nothing is appended.
		this("", null, false, fileHistory);
	}

	/**
	 * Creates a file selector with history for the given path and extension.
	 * 
	 * @param path
	 * @param extension
	 * @param folderMode
	 * @param fileHistory
	 */
	public HistoryFileSelector(String path, String extension,
			boolean folderMode, FileHistory fileHistory) {
		// The history combo box replaces the default text field.
		super(path, extension, folderMode, new ComboBoxFileField(fileHistory));
	}
}
