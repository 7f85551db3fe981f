/*
 * Builds the nodes list view: a list component keyed by FullAddress that shows FullAddress and
 * ShortAddress. The component is wired to three services, the name provider, the network model and
 * the node selection manager. Each service is attached now if present and again whenever it is
 * registered later through a registration listener, and it is detached or cleared on
 * unregistration.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.ServiceRegistrationListener;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionManager;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodesListComponent;
import com.calrotec.wsnlibrary.ui.AbstractView;

import javax.swing.JComponent;

public class WSNDemoNodesListView extends AbstractView {
    public static final String ID = 
    	"com.calrotec.wsnlibrary.netmodel.wsndemo.ui.nodesview";
    
    public JComponent constructView() {
    	final NodesListComponent component = 
    		new NodesListComponent("FullAddress", 
    				new String[]{"FullAddress", "ShortAddress"});
    	// Lookup or attach failures are swallowed so the view is still built when a service is not
    	// yet available; the listener below attaches it later.
    	try {
    		component.setNodesNames(
			ServiceController.getService(Activator.context, NodeNameProvider.class));
    	}catch (Exception ex) {
    		
    	}
    	ServiceController.addServiceRegListener(Activator.context, 
    			new ServiceRegistrationListener<NodeNameProvider>() {

			@Override
			public void serviceRegistered(NodeNameProvider provider) {
				try {
					component.setNodesNames(provider);
				}catch (Exception ex) {
					
				}				
			}

			@Override
			public void serviceUnregistered(NodeNameProvider provider) {
				// On unregistration, names are cleared rather than kept from the departed
				// provider.
				component.setNodesNames(null);				
			}
    		
    	}, NodeNameProvider.class); 
    	try {
			NetModel model = ServiceController.
								getService(Activator.context, NetModel.class);
			// The component receives model change events to keep its rows in step with the network
			// model.
			model.addModelChangeListener(component);
    	}catch (Exception ex) {
    		
    	}
    	ServiceController.addServiceRegListener(Activator.context, 
    			new ServiceRegistrationListener<NetModel>() {

			@Override
			public void serviceRegistered(NetModel model) {
				try {
					model.addModelChangeListener(component);
				}catch (Exception ex) {
					
				}				
			}

			@Override
			public void serviceUnregistered(NetModel model) {
				model.removeModelChangeListener(component);
			}
    		
    	}, NetModel.class);
    	NodeSelectionManager sManager = 
							ServiceController.getService(Activator.context, 
								NodeSelectionManager.class);
		// A manager present now is attached at once; the listener below attaches managers
		// registered later.
		if (sManager != null) {
			sManager.addNodeViewSelectionListener(component);
			// The component is both a listener of the manager and given a reference to it, so
			// selection can flow in both directions.
			component.setSelectionManager(sManager);
		}
	    	ServiceController.addServiceRegListener(Activator.context, 
	    			new ServiceRegistrationListener<NodeSelectionManager>() {
	
				@Override
				public void serviceRegistered(NodeSelectionManager sManager) {
					sManager.addNodeViewSelectionListener(component);
					component.setSelectionManager(sManager);			
				}
	
				@Override
				public void serviceUnregistered(NodeSelectionManager sManager) {
					sManager.removeNodeViewSelectionListener(component);				
				}
	    		
	    	}, NodeSelectionManager.class);
    	return component;
    }
    
    public String getID() {
        return ID;
    }
    
    public String getName() {
        return "Nodes list";
    }
}
