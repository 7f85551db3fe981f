/*
 * Builds a scrollable NodeParametersComponent and keeps it wired to two services: as selection
 * listener of any NodeSelectionManager and as model change listener of any NetModel, both for
 * services present at construction and for those registered later, removing it on unregistration.
 * Only the scroll pane is returned; the component lives in a field, so the registration callbacks
 * reach the one created by the latest constructView call.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.ServiceRegistrationListener;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionManager;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeParametersComponent;
import com.calrotec.wsnlibrary.ui.AbstractView;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * View for wsndemo node parameters.
 * 
 */
public class WSNDemoNodeParametersView extends AbstractView {

    /* View ID */
    public static final String ID = "com.calrotec.wsnlibrary.netmodel.wsndemo.ui.nodeparams";

    /* Component with node parmeters */
    private NodeParametersComponent component;

    @Override
    public JComponent constructView() {
        // create component
        component = new NodeParametersComponent();
        // set scrolling
        JScrollPane scrollPane = new JScrollPane(component);
        // find NodeSelectionManager service
        NodeSelectionManager manager = ServiceController.getService(
                Activator.context, NodeSelectionManager.class);
        // Without a manager now, the registration listener below attaches the component once one
        // appears.
        if (manager != null) {
            manager.addNodeViewSelectionListener(component);
        }
        // and also listen for service changes
        ServiceController.addServiceRegListener(Activator.context,
                new ServiceRegistrationListener<NodeSelectionManager>() {

                    @Override
                    public void serviceRegistered(
                            NodeSelectionManager service) {
                        // Any exception while adding the listener is swallowed so it does not
                        // leave the registration callback.
                        try {
                            service.addNodeViewSelectionListener(component);
                        } catch (Exception e) {
                            // just ignore
                        }
                    }

                    @Override
                    public void serviceUnregistered(
                            NodeSelectionManager service) {
                        service.removeNodeViewSelectionListener(component);
                    }
                }, NodeSelectionManager.class);
        // add to net model if service exists
        try {
            // getService can return null when no NetModel is registered; the NullPointerException
            // on the next line is then caught and ignored, leaving the registration listener below
            // to attach the component later.
            NetModel netModel = ServiceController.getService(
                    Activator.context, NetModel.class);
            netModel.addModelChangeListener(component);
        } catch (Exception e) {
            // just ignore
        }
        // and also listen for service changes
        ServiceController.addServiceRegListener(Activator.context,
                new ServiceRegistrationListener<NetModel>() {

                    @Override
                    public void serviceRegistered(
                            NetModel service) {
                        try {
                            service.addModelChangeListener(component);
                        } catch (Exception e) {
                            // just ignore
                        }
                    }

                    @Override
                    public void serviceUnregistered(
                            NetModel service) {
                        service.removeModelChangeListener(component);
                    }
                }, NetModel.class);
        
        // The scroll pane, not the component itself, is the view's content.
        return scrollPane;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Node Parameters";
    }
}
