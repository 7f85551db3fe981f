/*
 * A horizontal status bar that shows the node count, the orphaned count and the connected count
 * from the network model's statistic. The constructor builds the labels, then tries to attach to
 * an already registered model service. It also installs a registration listener so that a model
 * registered later is picked up the same way. Once attached, each model change event calls
 * refreshState, which rereads the counts and rewrites all three labels.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.ServiceRegistrationListener;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNetModel;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class WSNDemoStatusBarComponent extends Box implements NetModelChangeListener {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 4418696646043500392L;
	
	/**
	 * Value labels show "0" until the first refreshState runs, which may be never if no model is
	 * ever registered.
	 */
	private final JLabel l_nodes;
	private final JLabel l_orphaned;
	private final JLabel l_connected;
	
	private WSNDemoNetModel netModel;
	
	public WSNDemoStatusBarComponent() {
		super(BoxLayout.X_AXIS);
		
		this.setPreferredSize(new Dimension(250, 20));
		
		this.add(new JLabel("Nodes:"));
		
		this.l_nodes = new JLabel("0");
		l_nodes.setHorizontalAlignment(JLabel.RIGHT);
		l_nodes.setPreferredSize(new Dimension(30, 20));
		this.add(l_nodes);
				
		this.add(new JLabel("  Orphaned:"));
		
		l_orphaned = new JLabel("0");
		l_orphaned.setHorizontalAlignment(JLabel.RIGHT);
		l_orphaned.setPreferredSize(new Dimension(30, 20));
		this.add(l_orphaned);
		
		this.add(new JLabel("  Connected:"));
		this.l_connected = new JLabel("0");
		l_connected.setHorizontalAlignment(JLabel.RIGHT);
		l_connected.setPreferredSize(new Dimension(30, 20));
		this.add(l_connected);
		
		// If no model is registered yet, or the lookup or cast fails, the exception is swallowed
		// and the labels keep "0"; the registration listener below attaches later.
		try {
			this.netModel = (WSNDemoNetModel)ServiceController.getService(Activator.context, NetModel.class);
			this.netModel.addModelChangeListener(this);
			this.refreshState();
		} catch(Exception e) {}
		
		ServiceController.addServiceRegListener(Activator.context, new ServiceRegistrationListener<NetModel>() {
			@Override
			public void serviceRegistered(NetModel service) {
				try {
					// A NetModel that is not a WSNDemoNetModel throws at this cast, so the field
					// and listener stay unchanged.
					WSNDemoStatusBarComponent.this.netModel = (WSNDemoNetModel)service;
					service.addModelChangeListener(WSNDemoStatusBarComponent.this);
					WSNDemoStatusBarComponent.this.refreshState();
				} catch(Exception e) {}
			}
			@Override
			public void serviceUnregistered(NetModel service) {
				// Only detaches this listener; the netModel field keeps its reference to the
				// unregistered service.
				service.removeModelChangeListener(WSNDemoStatusBarComponent.this);
			}
		}, NetModel.class);
		
	}
	
	@Override
	public void changeNetModelState(NetModelChangeEvent event) {
		this.refreshState();
	}
	
	/**
	 * Requires netModel to be set, which holds on every shown call path. Connected is derived as
	 * nodes minus orphaned, e.g. 12 nodes with 3 orphaned shows 9.
	 */
	private void refreshState() {
		int nodes = this.netModel.getStatistic().nodeCount;
		int orphaned = this.netModel.getStatistic().orphanedCount;
		
		this.l_nodes.setText(String.valueOf(nodes));
		this.l_orphaned.setText(String.valueOf(orphaned));
		this.l_connected.setText(String.valueOf(nodes - orphaned));
		
		repaint();
	}
}
