package com.calrotec.wsnlibrary.protocol.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;

public class ProtocolSelector extends JComboBox
{

	private static final long serialVersionUID = -472262785840455031L;

	private ProtocolUIRegistry registry;

	/**
	 * Constructor without parameters, create a {@link PluginsProtocolUIRegistry}
	 */
	public ProtocolSelector() {
		this(new PluginsProtocolUIRegistry());
	}

	/**
	 * Constructor with a specific registry
	 *
	 * @param registry the {@link ProtocolUIRegistry} registry to get the protocols
	 */
	public ProtocolSelector(final ProtocolUIRegistry registry) {
		this.registry = registry;

		// The combo box lists the connection type names, not the factories; getConnectionUI looks
		// the factory up again by name.
		for (@SuppressWarnings("hiding") PluginsUIFactory factory : registry.getProtocols()) {
			addItem(factory.getConnectionType());
		}
		// If the saved name is not among the listed items, a non-editable JComboBox ignores it and
		// keeps the current selection.
		setSelectedItem(RunInfo.get().getUserPreferences(getClass()).get("protocol", "WSNDemo"));
		// store the chosen protocol whenever the selection changes
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) {
				Preferences preferences = RunInfo.get().getUserPreferences(ProtocolSelector.class);
				preferences.put("protocol", getSelectedItem().toString());
				try {
					// Flushes at once so the choice is stored even if the application exits
					// without a clean shutdown.
					preferences.flush();
				} catch (BackingStoreException e) {
					SysLogger.getLogger(getClass()).warn("Can't save preferences", e);
				}
			}
		});
	}
	/**
	 * Return the {@link PluginsUIFactory} of the currently selected protocol
	 *
	 * @return the {@link PluginsUIFactory}
	 */
	@SuppressWarnings("javadoc")
	public PluginsUIFactory getConnectionUI() {
		return registry.getProtocolUI(getSelectedItem().toString());
	}
	/**
	 * Return the {@link ProtocolUIRegistry} that this {@link ProtocolSelector} depends on
	 *
	 * @return the {@link ProtocolUIRegistry}
	 */
	@SuppressWarnings("javadoc")
	public ProtocolUIRegistry getRegistry() {
		return registry;
	}

}
