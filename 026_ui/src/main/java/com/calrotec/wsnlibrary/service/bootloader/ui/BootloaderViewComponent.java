/*
 * Vertical panel with a connection chooser above a tab pane of programming tabs, which it supplies
 * with nodes. The connection part is a selector plus the UI of the chosen connection type.
 * createNode builds a connection from that UI, opens it and wraps it as a Node. Each tab receives
 * this object as its BootloaderNodeProducer, and the built-in serial tab also reports upload start
 * and stop so the tab pane is locked during an upload.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ui.ConnectionSelector;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.service.bootloader.NodeFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTabbedPane;

public class BootloaderViewComponent extends Box implements BootloaderNodeProducer, UploadProcessListener {
	private String PARAM_CONNECTION = "--connection";
	private ConnectionUIFactory<?> connectionUIFactory;
	private ConnectionUI<?> conUI;
	private ConnectionSelector conSelector;
	private Box conBox = Box.createVerticalBox();
	private JTabbedPane tabbedPane = null; 
	
	private static final long serialVersionUID = 5086332458235292031L;

	public BootloaderViewComponent() {
		super(BoxLayout.Y_AXIS);
		conSelector = new ConnectionSelector();
		conSelector.setPreferredSize(new Dimension(0, 30));
		conSelector.setMaximumSize(new Dimension(10000, 30));
		// A --connection value such as "a:b" selects connection type "a", and the whole "a:b" is
		// later passed to the created UI; without the parameter, the selector's current item is
		// kept.
		String paramValues = RunInfo.get().getParamValue(PARAM_CONNECTION);
		String selected = conSelector.getSelectedItem().toString();
		if (paramValues != null) {
			String[] params = paramValues.split(":");
			selected = params[0];
		}
		conSelector.selectConnection(selected);
		conUI = conSelector.getConnectionUI().createUI(null);
		if (paramValues != null) {
			conUI.setParameters(paramValues);
		}
		conBox.add(conSelector);
		conBox.add(conUI.getComponent());
		conSelector.addActionListener(new ConnectionSelectorActionListener());
		conBox.setBorder(BorderFactory.createTitledBorder("Connection"));
		// Caps the box height at its preferred height, so the vertical layout gives spare space to
		// the tabs below.
		conBox.setMaximumSize(new Dimension((int) conBox.getMaximumSize().getWidth(), (int) conBox.getPreferredSize().getHeight()));
		
		add(conBox);
		tabbedPane = new JTabbedPane();
		SerialProgrammingExtensionUI spui = new SerialProgrammingExtensionUI();
		spui.addListener(this);
		tabbedPane.add(spui.getComponent(this), spui.getName());
		Collection<BootloaderExtensionUI> extensions = ServiceController.getServices(Activator.context, BootloaderExtensionUI.class);
		// The tab pane, including the serial tab, is added only when the service lookup returns a
		// collection; an empty collection still adds it.
		if (extensions != null) {
			Iterator iterator = extensions.iterator();
			while (iterator.hasNext()) {
				BootloaderExtensionUI extension = (BootloaderExtensionUI) iterator.next();
				tabbedPane.add(extension.getName(), extension.getComponent(this));
			}			
			add(tabbedPane);
		}
	}
	
	public void setEnableNodeSelector(boolean enable) {
		conSelector.setEnabled(enable);
		conUI.getComponent().setEnabled(enable);
	}
	
	public Node createNode() throws IOException{
		// The connection is opened here, so a failure to open surfaces as an IOException before
		// any node exists.
		Connection con = conUI.createConnection();
		con.open();
		return NodeFactory.createNode(con);
	}
	
	class ConnectionSelectorActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Switching types replaces the connection UI with a new one that has no parameters, so
			// --connection values apply only to the first UI.
			conBox.remove(conUI.getComponent());
			connectionUIFactory = conSelector.getRegistry().getConnectionUI(conSelector.getSelectedItem().toString());
			conUI = connectionUIFactory.createUI(null);
			conBox.add(conUI.getComponent());
			revalidate();
		}
	}

	public ConnectionUI<?> getConnectionUi() {
		return conUI;
	}

	@Override
	public void uploadStarted() {
		tabbedPane.setEnabled(false);
	}

	@Override
	public void uploadStopped() {
		tabbedPane.setEnabled(true);
	}
}
