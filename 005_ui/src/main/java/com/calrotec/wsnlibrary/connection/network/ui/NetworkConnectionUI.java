package com.calrotec.wsnlibrary.connection.network.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.network.NetworkConnection;
import com.calrotec.wsnlibrary.connection.network.NetworkConnectionFactory;
import com.calrotec.wsnlibrary.connection.network.NetworkDescriptor;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * User interface to create TCP/IP connections.
 */
public class NetworkConnectionUI implements ConnectionUI<NetworkDescriptor> {
	/**
	 * Preference key under which the last entered address is stored and read.
	 */
	private static final String CON_STRING = "address";

	private NetworkConnectionFactory connectionFactory = null;

	private JTextField addressText;

	private JPanel composite;

	public NetworkConnectionUI() {
		this(null);
	}

	public NetworkConnectionUI(Connection connection) {
		connectionFactory = new NetworkConnectionFactory();

		addressText = new JTextField();
		addressText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Nothing to do here.
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				// Inside this listener getClass() would give the anonymous listener class, so the
				// outer class is named explicitly.
				Preferences preferences = RunInfo.get().getUserPreferences(NetworkConnectionUI.class);
				preferences.put(CON_STRING, addressText.getText());
				try {
					// A failed flush is only logged, so losing focus never throws.
					preferences.flush();
				} catch (BackingStoreException ex) {
					SysLogger.getLogger(getClass()).warn("Can't save preferences", ex);
				}
			}
		});

		composite = new JPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				// JPanel does not pass its enabled state on to its children, so the field is
				// switched along with the panel.
				addressText.setEnabled(enabled);
			}
		};
		
		// Add components.
		composite.add(new JLabel("IP address:"), new GBC(0, 0).setInsetsR(10).setAnchor(GridBagConstraints.WEST));
		composite.add(addressText, new GBC(1, 0).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 0.0));

		Preferences preferences = RunInfo.get().getUserPreferences(this.getClass());
		addressText.setText(preferences.get(CON_STRING, "127.0.0.1"));
		
		// If an existing connection is passed we take the settings from that one and ignore the user preferences.
		if(connection != null && connection instanceof NetworkConnection) {
			addressText.setText(((NetworkConnection) connection).getDescriptor().getAddressAndPort());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#createConnection()
	 */
	public Connection createConnection() {
		if (connectionFactory != null) {
			// The descriptor step also saves the current text to the preferences before the
			// connection is made.
			return connectionFactory.createConnection(createDescriptor());
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#createDescriptor()
	 */
	@Override
	public NetworkDescriptor createDescriptor() {
		Preferences preferences = RunInfo.get().getUserPreferences(this.getClass());
		preferences.put(CON_STRING, addressText.getText());
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			SysLogger.getLogger(this.getClass()).warn("Can't save preferences", e);
		}
		
		if (connectionFactory != null) {
			return connectionFactory.createDescriptor(connectionFactory.getName() + ":" + addressText.getText());
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#getComponent()
	 */
	public JComponent getComponent() {
		return composite;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#validate()
	 */
	public boolean validate() {
		boolean ok = true;
		// Only an empty field fails; text of just spaces still passes, and the address format is
		// not checked.
		if (addressText.getText() == null || "".equals(addressText.getText())) {
			ok = false;
		}
		return ok;
	}

	public String getConnectionType() {
		// Same type string the UI factory reports when it is registered.
		return "TCP/IP";
	}
	
	/**
	 * Sets the address text according to the parameters specified in the given connection string.
	 * 
	 * @param connectionString	the connection string
	 */
	public void setParameters(String connectionString) {
		// Unlike the other methods, this one does not check connectionFactory for null, and the
		// field is left unchanged when no descriptor comes back.
		NetworkDescriptor d = connectionFactory.createDescriptor(connectionString);
		if (d != null) {
			// The address and port are copied back, so any port in the connection string is shown
			// in the field.
			addressText.setText(d.getAddressAndPort());
		}
	}

}
