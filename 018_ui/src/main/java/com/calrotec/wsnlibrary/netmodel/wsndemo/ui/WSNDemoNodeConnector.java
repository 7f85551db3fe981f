package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.netmodel.NodeParameter;
import com.calrotec.wsnlibrary.netmodel.NodeParameterFormatter;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.DefaultNodeConnector;

import java.awt.Graphics;
import java.util.List;

/**
 * Node connector displays virtual connection between some node and coordinator.
 * Aside from base connector displays choosen parameters on the line
 * 
 */
public class WSNDemoNodeConnector extends DefaultNodeConnector {

	private NodeParameterFormatter formatter;

	public WSNDemoNodeConnector() {
		formatter = (NodeParameterFormatter) ResourceManager.getInstance()
				.getProperty("nodeFormatter");
		if (formatter == null) {
			formatter = new NodeParameterFormatter();
		}
	}

	@Override
	public void paint(Graphics g) {
		// Construct text from the parameters of the node start node
		StringBuffer strBuffer = new StringBuffer("");
		// This is the controller stored under "linkDisplayedParameters" by the WSNDemoNetView
		// constructor, so that view must be created before any connector paints.
		DisplayedParametersController linkDisplarametersController = (DisplayedParametersController) ResourceManager
				.getInstance().getProperty("linkDisplayedParameters");
		List parameters = linkDisplarametersController.getParameters();
		int counter = 0;
		// The list is locked while it is read so it can't change during the loop.
		synchronized (parameters) {
			for (String parName : (List<String>) parameters) {
				NodeParameter par = getSource().getNode()
						.getParameter(parName);
				if (par != null) {
					// counter counts every name, including ones the node lacks, so a "/" is added
					// before each later value found. If the first name is absent, the text begins
					// with "/".
					if (counter != 0) {
						strBuffer.append("/");
					}
					strBuffer.append(formatter.formatValue(parName, par
							.getValue()));
				}
				counter++;
			}
		}

		// Put constructed text
		setText(strBuffer.toString());
		// Call base class paint method
		super.paint(g);
	}
}
