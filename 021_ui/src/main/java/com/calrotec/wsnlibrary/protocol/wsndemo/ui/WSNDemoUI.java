/*
 * Builds a Swing panel for configuring a WSNDemo packet stream and turns the user's choices into
 * that stream. The panel stacks three parts vertically: a folder selector, a connection-type
 * dropdown, and the form for the selected connection type. The constructor fills in the folder and
 * connection type from saved user preferences. If it is given an existing stream that has a
 * connection, that connection's type is preselected instead. createPacketStream writes the current
 * choices back to preferences and builds the stream from the folder and a freshly created
 * connection.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ui.ConnectionSelector;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUIRegistry;
import com.calrotec.wsnlibrary.connection.ui.PluginsConnectionUIRegistry;
import com.calrotec.wsnlibrary.core.values.PluginsValueRegistry;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.protocol.PacketStream;
import com.calrotec.wsnlibrary.protocol.ui.ProtocolUI;
import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLFactory;
import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLStream;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.components.FileSelector;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public class WSNDemoUI implements ProtocolUI{
	public static final String ID = "com.calrotec.wsnplatform.protocol.wsndemo.ui";
	private DefaultWSNDemoXMLFactory factory = new DefaultWSNDemoXMLFactory();
	private ValueRegistry valueRegistry = new PluginsValueRegistry();
	private ConnectionUIRegistry conUIRegistry = new PluginsConnectionUIRegistry();
	private FileSelector fileSelector;
	/**
	 * The connection form currently shown in composite; the dropdown listener removes the old form
	 * through this reference, so it must always point at the displayed one.
	 */
	private ConnectionUI<?> conUI;
	private Box composite = Box.createVerticalBox();
	private ConnectionUIFactory<?> connectionUIFactory;
	
	public WSNDemoUI(PacketStream packetStream) {
		Preferences p = RunInfo.get().getUserPreferences(WSNDemoUI.class);
		String folder = p.get("folder", "protocol");
		String def = p.get("connection", "Serial");
		// Only a DefaultWSNDemoXMLStream with a non-null connection overrides the preference;
		// otherwise def stays as saved, or "Serial" when nothing is saved.
		if (packetStream != null) {
			if(packetStream instanceof DefaultWSNDemoXMLStream){
				Connection con = ((DefaultWSNDemoXMLStream)packetStream).getConnection();
				if (con != null) {
					def = con.getType();
				}
			}
		}
		
		
		fileSelector = new FileSelector(folder, null, true);
		fileSelector.setBorder(BorderFactory.createTitledBorder("Protocol configuration folder"));
		
		final ConnectionSelector conSelector = new ConnectionSelector(conUIRegistry);
		conSelector.setSelectedItem(def);
		//our max width is 1000
		conSelector.setPreferredSize(new Dimension(100,25));
		conSelector.setMaximumSize(new Dimension(1000,25));
		conSelector.setMinimumSize(new Dimension(100,25));
		conSelector.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				// The old form must be removed before conUI is reassigned; after reassignment
				// there is no reference left to remove it by.
				composite.remove(conUI.getComponent());
				connectionUIFactory = conSelector.getRegistry().getConnectionUI(conSelector.getSelectedItem().toString());
				// Each selection change builds a new form from null, so values typed into the
				// previous form are not carried over.
				conUI = connectionUIFactory.createUI(null);
				composite.repaint();
				composite.add(conUI.getComponent());
				// Re-lays out the box so the newly added form becomes visible.
				composite.validate();
			}
		});

		fileSelector.setPreferredSize(new Dimension(100,50));
		fileSelector.setMaximumSize(new Dimension(1000,50));
		fileSelector.setMinimumSize(new Dimension(100,50));
		

		composite.add(fileSelector);
		composite.add(conSelector);
		
		// The initial form is added after the dropdown, so it appears below it, in the same slot
		// the listener later refills.
		connectionUIFactory = conSelector.getRegistry().getConnectionUI(conSelector.getSelectedItem().toString());
		conUI = connectionUIFactory.createUI(null);
		composite.add(conUI.getComponent());
	}
	
	@Override
	public DefaultWSNDemoXMLStream createPacketStream() {
		Properties prop = new Properties();
		// The factory reads the folder under the key "XML folder".
		prop.put("XML folder", fileSelector.getFile());
		
		Preferences p = RunInfo.get().getUserPreferences(WSNDemoUI.class);
		p.put("folder", fileSelector.getFile());
		// Saving the type here lets the next constructor preselect the same connection.
		p.put("connection", conUI.getConnectionType());
		try {
			// A failed flush is only logged; the stream is still created and returned.
			p.flush();
		} catch (BackingStoreException e) {
			SysLogger.getLogger(this.getClass()).warn("Can't save preferences", e);
		}
		
		DefaultWSNDemoXMLStream protocol = factory.createProtocol(valueRegistry, prop);
		// Each call creates a new connection from the form's current contents.
		protocol.setConnection(conUI.createConnection());
		return protocol;
	}

	public JComponent getComponent() {
		return composite;
	}

	public boolean validate() {
		boolean ret = true;
		// Both checks always run, and the result is false if either fails. For example, an empty
		// folder together with a valid connection form still returns false.
		if(fileSelector.getFile() == null || "".equals(fileSelector.getFile())) {
			ret = false;
		}
		if(conUI.validate() == false) {
			ret = false;
		}
		return ret;
	}

	public String getProtocolType() {
		return "WSNDemo";
	}

}
