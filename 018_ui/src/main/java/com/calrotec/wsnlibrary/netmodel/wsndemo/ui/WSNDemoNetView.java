/*
 * Builds the network view: constructView stores shared drawing resources (node formatter, images,
 * colors, strokes) in ResourceManager, wraps a new DefaultNetContainer in a scroll pane, then
 * finds or creates and registers a WSNDemoNetModel and passes it to setWSNDemoNetModel. That
 * method loads node timeouts from this class's user preferences, and parameter types and formats
 * from the node class's preferences. It also adds preference listeners that re-apply later edits
 * and registers the container as a model change listener. The container follows any
 * NodeSelectionManager service present now or registered later. setNodePreferencesClass only
 * matters if called before setWSNDemoNetModel.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.ServiceRegistrationListener;
import com.calrotec.wsnlibrary.netmodel.DefaultNodeParameterProducer;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.NodeParameterFormatter;
import com.calrotec.wsnlibrary.netmodel.NodeParameterType;
import com.calrotec.wsnlibrary.netmodel.ui.DefaultNetContainer;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionManager;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNetModel;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNode;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.AbstractView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * View for wsndemo net.
 * 
 * 
 */
public class WSNDemoNetView extends AbstractView  {

	/**
	 * Identifier returned by getID; WSNDemoNodeHistoryView looks this view up by it in
	 * PluginsViewRegistry.
	 */
	public static final String ID = "com.calrotec.wsnlibrary.netmodel.wsndemo.ui";

    /* Network model */
    private WSNDemoNetModel netModel = null;

    /* Net container manages displaying and building network topology */
    private DefaultNetContainer netContainer;

    /* Class which is used to obtain preferences for nodes */
    private Class<?> nodeClass = WSNDemoNode.class;

    /**
     * Registers two separate DisplayedParametersController instances, one under
     * nodeDisplayedParameters and one under linkDisplayedParameters; WSNDemoNodeConnector reads
     * the link one on every paint, so these keys must exist before connectors are drawn.
     */
    public WSNDemoNetView() {
        super();
        /*
         * Create displayed properties controller and register it in resource
         * manager
         */
        DisplayedParametersController displayedPropertiesController = new DisplayedParametersController();
        ResourceManager.getInstance().putProperty("nodeDisplayedParameters",
                displayedPropertiesController);
        DisplayedParametersController linkDisplayedParametersController = new DisplayedParametersController();
        ResourceManager.getInstance().putProperty("linkDisplayedParameters",
                linkDisplayedParametersController);
    }

    /*
     * Set class. Class object is going to be used to obtain Preferences object
     */
    public void setNodePreferencesClass(Class<?> clazz) {
        // Takes effect only for a later setWSNDemoNetModel call, which reads node parameter
        // preferences from this class; the default is WSNDemoNode.
        this.nodeClass = clazz;
    }

    /* Set network model */
    public void setWSNDemoNetModel(final WSNDemoNetModel netModel) {
        // Detaches the container from the previously set model so only the current model updates
        // it; netContainer is assigned only in constructView, so this method expects constructView
        // to have run first.
        if (this.netModel != null) {
            this.netModel.removeModelChangeListener(netContainer);
        }
        this.netModel = netModel;
        // Set timeout
        final Preferences netPrefs = RunInfo.get().getUserPreferences(
                getClass());
        // Every key of the form NodeTimeout_<n> sets the timeout of node n, e.g. key NodeTimeout_5
        // holding 30 calls setTimeout(5, 30); a value that is not an int falls back to 20, and a
        // suffix that is not an integer makes Integer.parseInt throw NumberFormatException, which
        // is not caught here.
        try {
            String[] keys = netPrefs.keys();
            for (String key : keys) {
                if (key.startsWith("NodeTimeout_")) {
                    netModel.setTimeout(Integer.parseInt(key
                            .substring("NodeTimeout_".length())), netPrefs
                            .getInt(key, 20));
                }
            }
        } catch (BackingStoreException e) {
            // A failure to list the keys only logs a warning; the model keeps its existing
            // timeouts and the listener below is still added.
            SysLogger.getLogger(getClass()).warn("Can't save preferences", e);
        }
        // Applies later timeout edits with the same key parsing and default of 20; it uses the
        // final parameter netModel, not the field, so each call adds a listener bound to that
        // call's model.
        netPrefs.addPreferenceChangeListener(new PreferenceChangeListener() {

            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                if (evt.getKey().startsWith("NodeTimeout_")
                        && netModel != null) {
                    netModel.setTimeout(Integer.parseInt(evt.getKey()
                            .substring("NodeTimeout_".length())), netPrefs
                            .getInt(evt.getKey(), 20));
                }
            }
        });
        // Preferences for nodes
        final Preferences nodePrefs = RunInfo.get()
                .getUserPreferences(nodeClass);
        // parCount is the number of indexed entries param_0 to param_(parCount-1), each naming a
        // parameter; with 0 or no entry the model keeps its current producer and no formats are
        // loaded.
        int c = nodePrefs.getInt("parCount", 0);
        if (c > 0) {
            // A fresh producer replaces the model's previous one only when parameters are
            // configured.
            DefaultNodeParameterProducer producer = new DefaultNodeParameterProducer();
            netModel.setNodeParameterProducer(producer);
            // constructView stores the formatter under nodeFormatter before calling this method;
            // if it is absent, formats are skipped.
            NodeParameterFormatter formatter = (NodeParameterFormatter) ResourceManager
                    .getInstance().getProperty("nodeFormatter");
            for (int i = 0; i < c; i++) {
                // A missing entry falls back to the key itself, so param_2 then names a parameter
                // called param_2.
                String value = nodePrefs.get("param_" + i, "param_" + i);
                // par_h_<name> picks the type: 0 or missing gives Analog, 1 AnalogHistory, 2
                // DigitalHistory; any other number sets no type for that name.
                int par_h = nodePrefs.getInt("par_h_" + value, 0);
                if (par_h == 0) {
                    // analog
                    producer.setParameterType(value, NodeParameterType.Analog);
                } else if (par_h == 1) {
                    // analog with history
                    producer.setParameterType(value,
                            NodeParameterType.AnalogHistory);
                } else if (par_h == 2) {
                    // digital with history
                    producer.setParameterType(value,
                            NodeParameterType.DigitalHistory);
                }
                if (formatter != null) {
                    // The format string comes from par_<name>, or an empty string when absent.
                    formatter.putFormat(value,
                            nodePrefs.get("par_" + value, ""));
                }
            }
        }
        // Re-applies parameter settings when node preferences change later; a par_h_ key also
        // starts with par_, so it runs both branches and its suffix after par_ (h_<name>) is
        // passed to putFormat as well.
        nodePrefs.addPreferenceChangeListener(new PreferenceChangeListener() {

            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                if (evt.getKey().startsWith("par_h_") && netModel != null) {
                    String paramName = evt.getKey().substring(
                            "par_h_".length());
                    int par_h = nodePrefs.getInt("par_h_" + paramName, 0);
                    // Relies on the model's producer being the DefaultNodeParameterProducer
                    // installed above when parCount was positive.
                    DefaultNodeParameterProducer producer = (DefaultNodeParameterProducer) netModel
                            .getNodeParameterProducer();
                    if (par_h == 0) {
                        // analog
                        producer.setParameterType(paramName,
                                NodeParameterType.Analog);
                    } else if (par_h == 1) {
                        // analog with history
                        producer.setParameterType(paramName,
                                NodeParameterType.AnalogHistory);
                    } else if (par_h == 2) {
                        // digital with history
                        producer.setParameterType(paramName,
                                NodeParameterType.DigitalHistory);
                    }
                }
                if (evt.getKey().startsWith("par_")) {
                    String paramName = evt.getKey().substring(
                            "par_".length());
                    NodeParameterFormatter formatter = (NodeParameterFormatter) ResourceManager
                            .getInstance().getProperty("nodeFormatter");
                    if (formatter != null) {
                        // The new value is the format string; when a key is removed,
                        // PreferenceChangeEvent reports a null new value, which is passed on
                        // unchanged.
                        formatter.putFormat(paramName, evt.getNewValue());
                    }
                }
            }
        });
        // Added last, after timeouts and parameter types are applied, so the container only hears
        // from an already configured model.
        netModel.addModelChangeListener(netContainer);
    }

    /* Return network model */
    public WSNDemoNetModel getWSNDemoNetModel() {
        return this.netModel;
    }

    /* Return provider which returns list of names of the current nodes */
    public NodeNameProvider getNodesNames() {
        // Delegates to the container, so constructView must have run first; constructView
        // registers this provider as the NodeNameProvider service.
        return netContainer.getNodesNames();
    }

    @Override
    public JComponent constructView() {
        // Reuses a formatter already shared under nodeFormatter or stores a new one, so
        // setWSNDemoNetModel and each WSNDemoNodeConnector created afterwards use the same
        // instance.
        NodeParameterFormatter formatter = (NodeParameterFormatter) ResourceManager
                .getInstance().getProperty("nodeFormatter");
        if (formatter == null) {
            formatter = new NodeParameterFormatter();
            ResourceManager.getInstance().putProperty("nodeFormatter",
                    formatter);
        }

        // Put node images
        ResourceManager.getInstance().putProperty(
                "coordImage",
                new ImageIcon(getClass().getClassLoader().getResource(
                        "images/coordinator.png")));
        ResourceManager.getInstance().putProperty(
                "routerImage",
                new ImageIcon(getClass().getClassLoader().getResource(
                        "images/router.png")));
        ResourceManager.getInstance().putProperty(
                "enddeviceImage",
                new ImageIcon(getClass().getClassLoader().getResource(
                        "images/enddevice.png")));

        // Put identy button images
        ResourceManager.getInstance().putProperty(
                "identityButtonImageOn",
                new ImageIcon(getClass().getClassLoader().getResource(
                        "images/identity.png")));
        ResourceManager.getInstance().putProperty(
                "identityButtonImageOff",
                new ImageIcon(getClass().getClassLoader().getResource(
                        "images/identity_off.png")));

        // Put connector color
        ResourceManager.getInstance().putProperty("ConnectorColor",
                Color.lightGray);
        // Put node select border color
        ResourceManager.getInstance().putProperty("NodeSelectBorderColor",
                Color.green);
        // Put color of the node text
        ResourceManager.getInstance().putProperty("NodeFontColor",
                Color.darkGray);
        // Create node select border stroke
        ResourceManager.getInstance().putProperty(
                "NodeSelectBorderStroke",
                new BasicStroke(1, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_BEVEL, 1, new float[] { 3, 3 }, 0));
        // Create node identy border stroke
        ResourceManager.getInstance().putProperty(
                "NodeIdentityBorderStroke",
                new BasicStroke(1, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_BEVEL, 2, new float[] { 5, 5 }, 0));

        // Build view storing GUI
        netContainer = new DefaultNetContainer();
        // Connectors are created from this class, which is how each line shows the link
        // parameters; node views are built from WSNDemoNodeView.
        netContainer.setNodeConnectorClass(WSNDemoNodeConnector.class);
        netContainer.getNodeLayout().setBaseNodeView(WSNDemoNodeView.class);

        // Create output component which displays net container
        JScrollPane comp = new JScrollPane(netContainer);

        // Find net model service and set it, if service exists
        WSNDemoNetModel netModel = ServiceController.getService(
                Activator.context, WSNDemoNetModel.class);
        // With no model service yet, one instance is created and registered under both NetModel
        // and WSNDemoNetModel, so WSNDemoNodeParametersView, which looks up NetModel, gets the
        // same model.
        if (netModel == null) {
            netModel = new WSNDemoNetModel();
            Activator.context.registerService(
                    NetModel.class, netModel, null);
            Activator.context.registerService(
                    WSNDemoNetModel.class, netModel, null);
        }
        // Must follow the creation of netContainer, because setWSNDemoNetModel adds the container
        // as the model's listener.
        setWSNDemoNetModel(netModel);

        // Provide node names
        Activator.context.registerService(
                NodeNameProvider.class, getNodesNames(), null);

        // Set selection manager if service exists
        NodeSelectionManager manager = ServiceController.getService(
                Activator.context, NodeSelectionManager.class);
        // A manager present now is applied at once; the listener below applies managers
        // registered later.
        if (manager != null) {
            // The container both keeps the manager and listens to its node view selection events.
            netContainer.setSelectionManager(manager);
            manager.addNodeViewSelectionListener(netContainer);
        }
        ServiceController.addServiceRegListener(Activator.context,
                new ServiceRegistrationListener<NodeSelectionManager>() {

                    @Override
                    public void serviceRegistered(NodeSelectionManager service) {
                        netContainer.setSelectionManager(service);
                        service.addNodeViewSelectionListener(netContainer);
                    }

                    @Override
                    public void serviceUnregistered(NodeSelectionManager service) {
                        // On unregistration the container stops listening, but the manager stays
                        // set through setSelectionManager.
                        service.removeNodeViewSelectionListener(netContainer);
                    }
                }, NodeSelectionManager.class);
        
        // Return comp
        return comp;
    }

	@Override
	public String getID() {
		return ID;
	}

    @Override
    public String getName() {
        return "Net view";
    }
}
