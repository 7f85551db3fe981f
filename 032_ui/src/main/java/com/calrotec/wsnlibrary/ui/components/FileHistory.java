package com.calrotec.wsnlibrary.ui.components;

/**
 * Source of recent file paths, read by index, that notifies one listener when it changes.
 */
public interface FileHistory {
	
	/**
	 * Returns history size.
	 */
	public int getSize();
	
	/**
	 * Returns file from history by index.
	 * 
	 * @param idx index of file in history.
	 */
	public String getFile(int idx);
	
	/**
	 * Sets history change listener.
	 */
	public void setHistoryChangeListener(
		HistoryChangeListener historyChangeListener);
	
	/**
	 * Interface for history change event listening.
	 */
	public static interface HistoryChangeListener {
		/** Is called on history change. */
		public void historyChanged();
	}

}
