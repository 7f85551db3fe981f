/*
 * Builds a scrollable view of orphaned nodes. It reuses the registered name provider and demo
 * network model when present; otherwise it creates them and registers them, so later lookups by
 * other views find the same instances. The component takes the model's statistic and listens to
 * model changes.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNetModel;
import com.calrotec.wsnlibrary.ui.AbstractView;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class WSNDemoOrphanedNodesView extends AbstractView {
    public static final String ID = 
    	"com.calrotec.wsnlibrary.netmodel.wsndemo.ui.orphanedview";
    private OrphanedNodesComponent component;
    
    public JComponent constructView() {
    	component = new OrphanedNodesComponent();
    	JScrollPane pane = new JScrollPane(component);
    	NodeNameProvider provider = ServiceController.
								getService(Activator.context, NodeNameProvider.class);
    	if (provider == null) {
    		provider = new NodeNameProvider();
    		// Registering the new provider makes it the instance that the other views' lookups
    		// return.
    		Activator.context.registerService(NodeNameProvider.class, provider, null);
    	}
    	component.setNodeNameProvider(provider);
    	WSNDemoNetModel model = 
    			ServiceController.getService(Activator.context, WSNDemoNetModel.class);
    	if (model == null) {
    		model = new WSNDemoNetModel();
			// The model is registered under both NetModel and WSNDemoNetModel, so lookups by
			// either type find this one instance.
			Activator.context.registerService(NetModel.class, model, null);
			Activator.context.registerService(WSNDemoNetModel.class, model, null);
    	}
    	component.setNetStatistic(model.getStatistic());
    	model.addModelChangeListener(component);
    	// The scroll pane is returned, while the field keeps the inner component.
    	return pane;
    }
    
    public String getID() {
        return ID;
    }
    
    public String getName() {
        return "Orphaned Nodes";
    }
	

}
