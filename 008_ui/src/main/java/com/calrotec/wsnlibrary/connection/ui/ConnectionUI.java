package com.calrotec.wsnlibrary.connection.ui;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;

import javax.swing.JComponent;

/**
 * Interface to create a connection descriptor and a graphic element.
 * @param <T> the connection descriptor type
 */
public interface ConnectionUI<T extends ConnectionDescriptor> {
	/**
	 * @return The UI graphic element to configure a connection.
	 */
	JComponent getComponent();

	/**
	 * @return A connection descriptor based on the UI.
	 */
	T createDescriptor();

	/**
	 * Builds a connection from the current UI values.
	 */
	Connection createConnection();

	/**
	 * This value is shown as the item in ConnectionSelector.
	 */
	String getConnectionType();

	/**
	 * Validate the UI values
	 */
	boolean validate();
	
	/**
	 * Set the UI values based on the connection parameters string.
	 */
	void setParameters(String parameters);
}
