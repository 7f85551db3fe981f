package com.calrotec.wsnlibrary.connection.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * A combo box that use the {@link ConnectionUIFactory} registry to list the available connections.
 */
public class ConnectionSelector extends JComboBox {
	private static final long serialVersionUID = -472262785840455031L;

	private ConnectionUIRegistry registry;

	/**
	 * Default constructor
	 */
	public ConnectionSelector() {
		// Uses the registry backed by the plugin service controller.
		this(new PluginsConnectionUIRegistry());
	}

	/**
	 * @param registry the registry providing the available connection factories
	 */
	public ConnectionSelector(ConnectionUIRegistry registry) {
		super();
		
		getAccessibleContext().setAccessibleName("CONNECTION TYPE");
		setBackground(Color.white);
		this.registry = registry;

		// Items are the connection type strings, not the factories, so getConnectionUI looks the
		// factory up again by the selected string.
		for (ConnectionUIFactory<?> conn : registry.getConnections()) {
			addItem(conn.getConnectionType());
		}		
		Preferences prefs = RunInfo.get().getUserPreferences(getClass());
		// setSelectedItem ignores a value that is not in the list, so a stale or missing
		// preference leaves the first added type selected.
		setSelectedItem(prefs.get("connection", "Serial"));
		
		// Remember the last selected connection type
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Preferences are written to the node the constructor reads from on startup.
				Preferences prefs = RunInfo.get().getUserPreferences(ConnectionSelector.class);
				// getSelectedItem() is null when the list is empty, so this throws instead of
				// saving.
				prefs.put("connection", getSelectedItem().toString());
				try {
					prefs.flush();
				} catch (BackingStoreException ex) {
					SysLogger.getLogger(getClass()).warn("Can't save preferences", ex);
				}
			}
		});
	}

	/**
	 * @return The selected connection factory
	 */
	public ConnectionUIFactory<?> getConnectionUI() {
		// Throws when nothing is selected; the lookup can still return null if the factory went
		// away after the list was built.
		return registry.getConnectionUI(getSelectedItem().toString());
	}
	
	public ConnectionUIRegistry getRegistry() {
		return registry;
	}
	
	
	public void selectConnection(String conType)
	{
		for(int i=0; i<getModel().getSize(); i++)
		{
			// Matching ignores case; a null conType throws, and an unknown one leaves the
			// selection unchanged.
			if(conType.toLowerCase().equals(getModel().getElementAt(i).toString().toLowerCase()))
			{
				setSelectedIndex(i);
				return;
			}
		}
	}

}
