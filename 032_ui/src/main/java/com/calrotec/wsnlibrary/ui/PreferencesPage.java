/*
 * Contract for one preferences page: a slash-separated tree path, an editor component, flush to
 * save, setDefaults to discard, and change listeners.
 */
package com.calrotec.wsnlibrary.ui;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Preference page
 */
public interface PreferencesPage {

	public String getPath();
	public JComponent createComponent();
	public void flush();
	public void setDefaults();
	public boolean isDirty();
	public void addChangeListener(ChangeListener changeListener);
	public void removeChangeListener(ChangeListener changeListener);	
}
