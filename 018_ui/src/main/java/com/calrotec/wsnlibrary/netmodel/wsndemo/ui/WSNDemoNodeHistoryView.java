/*
 * Builds a ParameterHistoryComponent that follows node selection and model changes. It is added as
 * a selection listener to the NodeSelectionManager service present now and to any registered
 * later, and removed when one is unregistered. It is also attached to the model of the
 * WSNDemoNetView found in PluginsViewRegistry, but only if that view already has a model when this
 * view is constructed.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.ServiceRegistrationListener;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionManager;
import com.calrotec.wsnlibrary.netmodel.ui.components.ParameterHistoryComponent;
import com.calrotec.wsnlibrary.ui.AbstractView;
import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;

import javax.swing.JComponent;

/**
 * View for wsndemo node history.
 * 
 */
public class WSNDemoNodeHistoryView extends AbstractView {

    /* View ID */
    public static final String ID = "com.calrotec.wsnlibrary.netmodel.wsndemo.ui.history";

    @Override
    public JComponent constructView() {
        // create component
        final ParameterHistoryComponent comp = new ParameterHistoryComponent();
        // find NodeSelectionManager service
        NodeSelectionManager manager = ServiceController.getService(
                Activator.context, NodeSelectionManager.class);
        // Without a manager now, the component waits for the registration listener below to attach
        // it.
        if (manager != null) {
            manager.addNodeViewSelectionListener(comp);
        }
        // and also listen for service changes
        ServiceController.addServiceRegListener(Activator.context,
                new ServiceRegistrationListener<NodeSelectionManager>() {

                    @Override
                    public void serviceRegistered(
                            NodeSelectionManager service) {
                        service.addNodeViewSelectionListener(comp);
                    }

                    @Override
                    public void serviceUnregistered(
                            NodeSelectionManager service) {
                        service.removeNodeViewSelectionListener(comp);
                    }
                }, NodeSelectionManager.class);
        // get net view
        WSNDemoNetView netView = (WSNDemoNetView) new PluginsViewRegistry()
                .getView(WSNDemoNetView.ID);
        // add model change listener to the net model
        if (netView != null && netView.getWSNDemoNetModel() != null) {
            // No listener is added afterwards, so the net view must have set its model before this
            // view is built; otherwise the component gets no model change events.
            netView.getWSNDemoNetModel().addModelChangeListener(comp);
        }
        
        return comp;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Node History";
    }

}
